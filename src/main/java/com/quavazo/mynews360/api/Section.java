package com.quavazo.mynews360.api;

import com.quavazo.mynews360.logic.ApiMyNews;
import com.quavazo.mynews360.logic.Device;
import com.quavazo.mynews360.logic.JsonArray;
import com.quavazo.mynews360.logic.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Section class.
 */
public class Section{
	private static final String PDF_URL = "publication/pdf/get/";
	
	/** A reference to the publication.*/
	protected Publication _publicationReference = null;
	
	/** The name of the section.*/
	protected String _name = "";
	/** The alternate name for the section.*/
	protected String _altName = "";
	
	/** The list of pages in the section.*/
	protected List<Page> _pages = new ArrayList<Page>();
	
	//Constructor
	public Section(){
	}
	
	//
	//Static Methods
	//
	/**
	 * Parse a Section from a single Json Object.
	 * @param json The json object to parse.
	 * @return A populated Section object.
	 */
	public static Section parse(JsonObject json, Publication parentReference){
		//Validate input
		if(json == null){ return null; }
		
		//Assign to a temporary object
		Section temp = new Section();
		// Set before the pages are parsed, because Page.parse receives this section.
		temp._publicationReference = parentReference;
		
		// Name and AltName are required. A read failure returns null for the section.
		try{
			String name = json.getString("Name");
			String altName = json.getString("AltName");
			
			// A null result from Page.parse is replaced with an empty list, so a parsed section
			// never holds null pages.
			List<Page> pages = Page.parse(json.optJSONArray("Pages"), temp);
			
			temp._name = name;
			temp._altName = altName;
			
			//Assign the pages
			temp._pages = (pages == null) ? new ArrayList<Page>() : pages;
		}catch(Exception ex){ return null; }
		
		//Return the section
		return temp;
	}
	
	/**
	 * Parse an ArrayList of Sections from a Json array of Section Json Objects.
	 * @param jsonArray The Json array of Section objects.
	 * @return The parsed ArrayList.
	 */
	public static List<Section> parse(JsonArray jsonArray, Publication parentReference){
		//Validate input
		if(jsonArray == null){ return null; }
		
		//Create the new ArrayList to return
		List<Section> sections = new ArrayList<Section>();
		
		//Parse all of the section data
		try{
			//Loop through all of the items in the list
			for(int i=0; i<jsonArray.length(); i++){
				//Get the next object
				JsonObject json = jsonArray.getJsonObject(i);
				// A null item aborts the whole list with null, while a section that fails to parse
				// is only skipped.
				if(json == null){ return null; }
				
				//Parse the section
				Section section = Section.parse(json, parentReference);
				
				//Check that the section is valid
				if(section != null){
					sections.add(section);
				}
			}
		}catch(Exception ex){ return null; }
		
		//Return the populated ArrayList
		return sections;
	}
	
	/**
	 * Download and return the PDF for the section.
	 * @param publicationId The publication id.
	 * @param pageId The page id.
	 * @param rundate The rundate.
	 * @return The downloaded PDF.
	 */
	public static byte[] downloadPdf(String publicationId, String pageId, String rundate){
		//Create an ApiMyNews object
		ApiMyNews api = new ApiMyNews(PDF_URL, true);
		// device_id is always sent, whatever the sign-in state.
		api.addParam("device_id", Device.getDeviceId());
		api.addParam("publication_id", publicationId);
		api.addParam("page_id", pageId);
		api.addParam("rundate", rundate);
		
		//Attempt to download the file
		return api.download();
	}
	
	
	//
	//Getters
	//
	/** @return The section name.*/
	public String getName(){ return _name; }
	/** @return The alternate name for the section.*/
	public String getAltName(){ return _altName; }
	/** @return The list of pages in the section.*/
	public List<Page> getPages(){ return _pages; }
	/** @return The parent publication reference.*/
	public Publication getPublicationReference(){ return _publicationReference; }
	
	/** @return Whether this section has any stories available (warning: this may take a long time to process).*/
	public boolean hasStories(){
		// Stops at the first page with stories.
		if(_pages == null){ return false; }

		for(Page page : _pages){
			if (page.hasStories()){
				return true;
			}
		}
		return false;
	}
	
}
