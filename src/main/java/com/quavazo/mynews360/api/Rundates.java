package com.quavazo.mynews360.api;

import com.quavazo.mynews360.logic.ApiMyNews;
import com.quavazo.mynews360.logic.Device;
import com.quavazo.mynews360.logic.JsonArray;
import com.quavazo.mynews360.logic.JsonObject;
import com.quavazo.mynews360.logic.User;
import com.quavazo.mynews360.logic.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Rundates class.
 */
public class Rundates extends ArrayList<String>{
	private static final String AVAILABLE_URL = "publication/rundate/list/";
	private static final String LATEST_URL = "publication/rundate/latest/";
	
	private String _analyticsId = null;
	private long _orderFlag = 0;
	
	//Constructor
	public Rundates(){
		super();
	}
	
	
	//
	//Static Methods
	//
	/**
	 * Parse a Rundates from a single Json Object.
	 * @param json The json object to parse.
	 * @return A populated Rundates object.
	 */
	public static Rundates parse(JsonObject json){
		
		//Assign to a temporary object
		Rundates temp = new Rundates();
		
		// A null json, a failure reading OrderFlag, or any exception outside the per-date loop
		// discards the whole object and returns null. AnalyticsId falls back to an empty string
		// instead.
		try{
			String analyticsId = json.getString("AnalyticsId", "");
			long orderFlag = json.getLong("OrderFlag");
			List<String> rundates = null;
			
			//If the rundates are not embedded, use the individual rundate tag
			String latest = json.optString("Latest", null);
			// A single Latest value takes precedence. The Rundates array is read only when Latest
			// is absent.
			if(latest != null){
				rundates = new ArrayList<String>();
				rundates.add(latest);
			}else{
				//Parse the rundates as an array of strings
				rundates = Utils.jsonArrayToStringList(json.optJsonArray("Rundates"), null);
			}
			
			temp._analyticsId = analyticsId;
			temp._orderFlag = orderFlag;
			
			//Eliminate all rundates that are in the future
			if(rundates != null && rundates.size() > 0){
				
				//Create the date format and now date
				SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy");
				// A date parsed as MM/dd/yyyy lands on local midnight, so today's rundate compares
				// at or before now and is kept.
				Date now = new Date();
				
				//Try to parse the rundates if this fails then just ignore the rundate as it is wrong
				for(int i=0; i<rundates.size(); i++){
					// Unparseable dates are dropped one by one without failing the rest. Kept
					// dates stay in the order the server sent them.
					try{
						//Parse the rundate
						Date rd = format.parse(rundates.get(i));
						
						//If the rundate is not in the future, add it to the list of valid rundates
						if(rd.compareTo(now) <= 0){ temp.add(rundates.get(i)); }
					}catch(Exception ex){}
				}
			}
		}catch(Exception ex){ return null; }
		
		//Return the rundates
		return temp;
	}
	
	/**
	 * Parse an ArrayList of Rundates from a Json array of Rundates Json Objects.
	 * @param jsonArray The Json array of Rundates objects.
	 * @return The parsed ArrayList.
	 */
	public static ArrayList<Rundates> parse(JsonArray jsonArray){
		//Validate input
		if(jsonArray == null){ return null; }
		
		//Create the new ArrayList to return
		ArrayList<Rundates> allRundates = new ArrayList<Rundates>();
		
		//Parse all of the rundates data
		try{
			//Loop through all of the Rundates
			for(int i=0; i<jsonArray.length(); i++){
				//Get the next json object
				JsonObject json = jsonArray.getJsonObject(i);
				// A null item aborts the whole array with null, while an item that fails to parse
				// is only skipped.
				if(json == null){ return null; }
				
				//Parse the rundates
				Rundates rundates = Rundates.parse(json);
				
				//Validate the rundates
				if(rundates != null){ allRundates.add(rundates); }
			}
		}catch(Exception ex){ return null; }
		
		//Return the populated ArrayList
		return allRundates;
	}
	
	/**
	 * Sends device_id only when the user is signed in.
	 */
	public static Rundates downloadLatest(String publicationId){
		//Create the download object
		ApiMyNews api = new ApiMyNews(LATEST_URL, 2, true, null);
		
		//Add the publication and device_id parameters
		api.addParam("publication_id", publicationId);
		if(User.isSignedIn()){ api.addParam("device_id", Device.getDeviceId()); }
		
		//Download the rundates
		JsonObject json = api.downloadAsJsonObject();
		if(json == null){ return null; }
		
		//Return the parsed rundates
		return Rundates.parse(json);
	}
	
	/**
	 * Downloads the available rundates from the server.
	 * @param publicationId The publication providing the rundates.
	 * @param accessibleOnly Whether to only return rundates that are accessible.
	 * @return Returns the available rundates from the server.
	 */
	public static Rundates downloadAvailable(String publicationId, boolean accessibleOnly){
		//Create an API object
		ApiMyNews api = new ApiMyNews(AVAILABLE_URL, 2, true, null);
		
		//Add the url parameters
		api.addParam("publication_id", publicationId);
		// accessibleOnly changes the request only by adding device_id.
		if(accessibleOnly){ api.addParam("device_id", Device.getDeviceId()); }
		
		//Download the rundates
		JsonObject json = api.downloadAsJsonObject();
		if(json == null){ return null; }
		
		//Return the parsed rundates
		return Rundates.parse(json);
	}
	
	
	//Getters
	public String getAnalyticsId(){ return _analyticsId; }
	public long getOrderFlag(){ return _orderFlag; }
}
