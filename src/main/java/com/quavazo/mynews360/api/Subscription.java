package com.quavazo.mynews360.api;

import com.quavazo.mynews360.MyNewsApp;
import com.quavazo.mynews360.logic.JsonArray;
import com.quavazo.mynews360.logic.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Subscription class.
 */
public class Subscription{

	/**
	 * Static, so rundates are cached per publication id across all Subscription instances for the
	 * life of the process.
	 */
	private static Map<String, Rundates> _rundates = new HashMap<String, Rundates>();

	private String _group = "";
	private String _publisher = "";
	private String _publicationId = "";
	private String _publication = "";
	private String _latestPublicationRundate = "";
	private String _expires = "";
	private boolean _neverExpires = false;
	private boolean _isActive = false;
	private boolean _isFreebie = false;
	private boolean _deviceAccess = false;
	private String _categoryName = "";
	private String _typeName = "";
	
	//Constructor
	public Subscription(){
	}
	
	//
	//Static Methods
	//
	/**
	 * Parse a Subscription from a single Json Object.
	 * @param json The json object to parse.
	 * @return A populated Subscription object.
	 */
	public static Subscription parse(JsonObject json){
		//Validate input
		if(json == null){ return null; }
		
		//Assign to a temporary object
		Subscription temp = new Subscription();
		
		// LatestPublicationRundate is not read here, so parsed subscriptions keep an empty value
		// for it.
		try{
			String group = json.getString("Group");
			String publisher = json.getString("Publisher");
			String publicationId = json.getString("PublicationId");
			String publication = json.getString("Publication");
			String expires = json.getString("Expires");
			boolean neverExpires = json.getBoolean("NeverExpires");
			boolean isActive = json.getBoolean("IsActive");
			boolean isFreebie = json.getBoolean("IsFreebie");
			boolean deviceAccess = json.getBoolean("DeviceAccess");
			String categoryName = json.getString("CategoryName");
			String typeName = json.getString("TypeName");
			
			
			temp._group = group;
			temp._publisher = publisher;
			temp._publicationId = publicationId;
			temp._publication = publication;
			temp._expires = expires;
			temp._neverExpires = neverExpires;
			temp._isActive = isActive;
			temp._isFreebie = isFreebie;
			temp._deviceAccess = deviceAccess;
			temp._categoryName = categoryName;
			temp._typeName = typeName;
			
		}catch(Exception ex){ return null; }
		
		//Return the Subscription
		return temp;
	}
	
	/**
	 * Parse an ArrayList of Subscriptions from a Json array of Subscription Json Objects.
	 * @param jsonArray The Json array of Subscription objects.
	 * @return The parsed ArrayList.
	 */
	public static ArrayList<Subscription> parse(JsonArray jsonArray){
		//Validate input
		if(jsonArray == null){ return null; }
		
		//Create the new ArrayList to return
		ArrayList<Subscription> subscriptions = new ArrayList<Subscription>();
		
		//Parse all of the subscription data
		try{
			//Loop through all of the Subscriptions
			for(int i=0; i<jsonArray.length(); i++){
				//Get the next json object
				JsonObject json = jsonArray.getJsonObject(i);
				// A null item aborts the whole list with null, while a subscription that fails to
				// parse is only skipped.
				if(json == null){ return null; }
				
				//Parse the subscription
				Subscription sub = Subscription.parse(json);
				
				//Add the current subscription if it is valid
				if(sub != null){ subscriptions.add(sub); }
			}
		}catch(Exception ex){ return null; }
		
		//Return the populated ArrayList
		return subscriptions;
	}
	
	/**
	 * Builds a subscription that never expires, is inactive and not a freebie, and has device
	 * access. It uses the given publication and the publisher name from MyNewsApp.
	 */
	public static Subscription createFake(Publication pub){
		return Subscription.create("", MyNewsApp.getPublisher(true).getPublisher(), pub.getId(), pub.getName(), "", "12-31-9999", true, false, false, true, "None", "None", pub.getRundates());
	}
	
	/**
	 * Create a new subscription for the user.
	 * @param group The group that the subscription belongs to.
	 * @param publisher The publisher name.
	 * @param publicationId The publication id.
	 * @param publication The publication name.
	 * @param latestPublicationRundate The latest rundate of the publication as a string.
	 * @param expires The expiration date of the subscription.
	 * @param neverExpires Whether the subscription will expire.
	 * @param isActive Whether the subscription is active.
	 * @param isFreebie Whether the subscription is a complimentary subscription.
	 * @param deviceAccess Whether the device has access with the subscription.
	 * @param categoryName The category name of the subscription.
	 * @param typeName The type name of the subscription.
	 * @return Returns the created Subscription.
	 */
	public static Subscription create(String group, String publisher, String publicationId, String publication, String latestPublicationRundate, String expires, boolean neverExpires, boolean isActive, boolean isFreebie, boolean deviceAccess, String categoryName, String typeName, Rundates rundates){
		// Arguments are stored exactly as given, with no validation.
		Subscription temp = new Subscription();
		
		temp._group = group;
		temp._publisher = publisher;
		temp._publicationId = publicationId;
		temp._publication = publication;
		temp._latestPublicationRundate = latestPublicationRundate;
		temp._expires = expires;
		temp._neverExpires = neverExpires;
		temp._isActive = isActive;
		temp._isFreebie = isFreebie;
		temp._deviceAccess = deviceAccess;
		temp._categoryName = categoryName;
		temp._typeName = typeName;
		
		return temp;
	}
	
	public Rundates downloadRundates(){
		// A null download result is stored but retried on the next call, so one failed download
		// does not stay cached.
		if(!_rundates.containsKey(_publicationId) || _rundates.get(_publicationId) == null){
			_rundates.put(_publicationId, Rundates.downloadAvailable(_publicationId, true));
		}

		// Returns null if the download failed.
		return _rundates.get(_publicationId);
	}

	//Getters
	public String getGroup(){ return _group; }
	public String getPublisher(){ return _publisher; }
	public String getPublicationId(){ return _publicationId; }
	public String getPublication(){ return _publication; }
	public String getExpires(){ return _expires; }
	public boolean NeverExpires(){ return _neverExpires; }
	public boolean IsActive(){ return _isActive; }
	public boolean IsFreebie(){ return _isFreebie; }
	public boolean DeviceAccess(){ return _deviceAccess; }
	public String getCategoryName(){ return _categoryName; }
	public String getTypeName(){ return _typeName; }
	public String getLatestPublicationRundate(){ return _latestPublicationRundate; }
	public Rundates getRundates(){
		// Reads the cache only and never downloads. Returns null until downloadRundates has
		// fetched rundates for this publication.
		return _rundates.get(_publicationId);
	}

}
