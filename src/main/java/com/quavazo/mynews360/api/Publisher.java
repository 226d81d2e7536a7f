package com.quavazo.mynews360.api;

import com.quavazo.mynews360.logic.ApiMyNews;
import com.quavazo.mynews360.logic.DownloadOptions;
import com.quavazo.mynews360.logic.JsonArray;
import com.quavazo.mynews360.logic.JsonObject;
import com.quavazo.mynews360.logic.User;
import com.quavazo.mynews360.logic.Utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Publisher class.
 */
public class Publisher{
	/**
	 * Relative endpoint passed to ApiMyNews. The whole publisher list comes from it, and
	 * single-publisher lookups filter that list on the client.
	 */
	private static final String PUBLISHER_URL = "publisher/list/get/";

	/** The publisher id for the publisher.*/
	private String _publisherId = "";	
	/** The prefix for the publisher.*/
	private String _prefix = "";
	/** The name of the publisher.*/
	private String _publisher = "";
	/** The publisher code.*/
	private String _code = "";
	/** The maximum history for the publisher.*/
	private long _maxHistory = 0;
	/** Whether the device is registered automatically.*/
	private boolean _registerFromDevice = false;
	/** The analytics id for this publisher.*/
	private String _analyticsId = "";
	/** Whether this publisher should be excluded from the generic publisher app.*/
	private boolean _excludeFromGenericApp = false;
	
	/** The loaded publications.*/
	private Map<String, Publication> _loadedPublications = null;
	/** The latest publications.*/
	private Map<String, Publication> _latestPublications = null;
	
	//Constructor
	public Publisher(){
	}
	
	//
	//Static Methods
	//
	/**
	 * Parse a Publisher from a single Json Object.
	 * @param json The json object to parse.
	 * @return A populated Publisher object.
	 */
	public static Publisher parse(JsonObject json){
		//Validate input
		if(json == null){ return null; }
		
		//Assign to a temporary object
		Publisher temp = new Publisher();
		
		// Every field is read before any is assigned, so a missing or mistyped field returns null
		// rather than a half-filled Publisher.
		try{
			String publisherId = json.getString("PublisherId");
			String prefix = json.getString("Prefix");
			String publisher = json.getString("Publisher");
			String code = json.getString("Code");
			long maxHistory = json.getLong("MaxHistory");
			boolean registerFromDevice = json.getBoolean("RegisterFromDevice");
			String analyticsId = json.getString("AnalyticsId");
			boolean excludeFromGenericApp = json.getBoolean("ExcludeFromGenericApp");
			
			temp._publisherId = publisherId;
			temp._prefix = prefix;
			temp._publisher = publisher;
			temp._code = code;
			temp._maxHistory = maxHistory;
			temp._registerFromDevice = registerFromDevice;
			temp._analyticsId = analyticsId;
			temp._excludeFromGenericApp = excludeFromGenericApp;
		}catch(Exception ex){ return null; }
		
		//Return the publisher
		return temp;
	}
	
	/**
	 * Parse an ArrayList of Publishers from a Json array of Publisher Json Objects.
	 * @param jsonArray The Json array of Publisher objects.
	 * @return The parsed ArrayList.
	 */
	public static ArrayList<Publisher> parse(JsonArray jsonArray){
		//Validate input
		if(jsonArray == null){ return null; }
		
		//Create the new ArrayList to return
		ArrayList<Publisher> publishers = new ArrayList<Publisher>();
		
		//Parse all of the publisher data
		try{
			//Loop through all of the Publishers
			for(int i=0; i<jsonArray.length(); i++){
				//Add it to the end of the ArrayList
				publishers.add(Publisher.parse(jsonArray.getJsonObject(i)));
			}
		}catch(Exception ex){ return null; }
		
		//Return the populated ArrayList
		return publishers;
	}
	
	/**
	 * Internal implementation downloading the publisher list from the server.
	 * @param dlOptions The download options.
	 * @return A Collection of Publishers.
	 */
	private static Collection<Publisher> download(DownloadOptions dlOptions){
		//Create an ApiMyNews object
		ApiMyNews api = new ApiMyNews(PUBLISHER_URL, 1, false, dlOptions);
		
		//Attempt to download the data
		JsonArray json = api.downloadAsJsonArray();
		// A failed download yields null, which callers can tell apart from an empty list.
		if(json == null){ return null; }
		
		//Parse the data and return it
		return Publisher.parse(json);
	}
	
	/**
	 * Downloads the full list on every call and returns the first entry whose id matches exactly,
	 * case included. Returns null if the download fails or nothing matches.
	 */
	public static Publisher download(String publisherId, DownloadOptions dlOptions){
		Collection<Publisher> publishers = Publisher.download(dlOptions);
		if(publishers == null){ return null; }
		
		for(Publisher publisher : publishers){
			// The array parse keeps a null entry for each item that failed to parse, so entries
			// must be null-checked here.
			if(publisher != null && publisher._publisherId.equals(publisherId)){ return publisher; }
		}
		
		//If it is here then it did not result in a publisher for this id
		return null;
	}
	
	
	//
	//Methods
	//
	/**
	 * Download the publications associated with this publisher.
	 * @param dlOptions The download options.
	 * @return A map of publications on the publisher.
	 */
	public Map<String, Publication> downloadPublications(DownloadOptions dlOptions){
		//Only download when no latest data is available yet.
		if(_latestPublications == null){
			// Cached after the first non-null result. This class never clears it, so later calls
			// return the same map without downloading again. A null result is retried on the next
			// call.
			_latestPublications = Publication.downloadByPublisherId(_publisherId, dlOptions);
		}
		
		//If no data has been loaded then it must be the first download so pull the downloaded data to being the loaded information.
		if(_loadedPublications == null && _latestPublications != null){
			// A separate map, so setPublication changes the loaded set without touching the latest
			// one. The Publication objects themselves are shared between both maps. The copy keeps
			// the source map's iteration order.
			_loadedPublications = new LinkedHashMap<String, Publication>(_latestPublications);
		}
		
		//Return the latest data.
		return _latestPublications;
	}
	
	/**
	 * Get the currently loaded publications.
	 * @return The loaded publications with subscribed publications first.
	 */
	public List<Publication> getPublications(){
		//Check if there are any loaded publications
		if(_loadedPublications == null){ return null; }
		
		//Check if the user has any subscriptions
		if(User.hasSubscriptions()){
			// Subscribed publications come first, and each group keeps the loaded map's order. An
			// empty loaded map gives an empty list.
			List<Publication> subscribed = new ArrayList<Publication>();
			List<Publication> notSubscribed = new ArrayList<Publication>();
			
			//Separate the subscribed and non-subscribed publications
			for(Publication pub : _loadedPublications.values()){
				if(User.hasSubscription(pub._id)){ subscribed.add(pub); }
				else{ notSubscribed.add(pub); }
			}
			
			//Add the non-subscribed to the end of the subscribed list
			subscribed.addAll(notSubscribed);
			
			//Return the resulting list
			return subscribed;
		}else{
			//No subscriptions, so just return the list of publications as the order does not matter here
			return new ArrayList<Publication>(_loadedPublications.values());
		}
	}
	
	/**
	 * Returns the last list of publications downloaded from the server.
	 * @return The list of publications downloaded from the server.
	 */
	public List<Publication> getLatestPublications(){
		// A new list on each call, so callers cannot change the cached map through it.
		if(_latestPublications == null){ return null; }
		return new ArrayList<Publication>(_latestPublications.values());
	}

	/**
	 * Get the publication by the specified publication id.
	 * @param id The publication id to find.
	 * @return The publication if found, null otherwise.
	 */
	public Publication getPublicationById(String id){
		if(_loadedPublications == null){ return null; }
		if(Utils.isNullEmptyOrWhiteSpace(id)){ return null; }
		// Only keys stored in lower case can match, as setPublication stores them.
		return _loadedPublications.get(id.toLowerCase());
	}
	
	public void setPublication(Publication pub){
		if(pub != null && _loadedPublications != null){
			// Replaces any entry with the same lower-cased id. The call is ignored until
			// downloadPublications has loaded data.
			_loadedPublications.put(pub._id.toLowerCase(), pub);
		}
	}
	
	//
	//Getters
	//
	/** @return The publisher id value for the publisher.*/
	public String getPublisherId(){ return _publisherId; }
	/** @return The prefix value for the publisher.*/
	public String getPrefix(){ return _prefix; }
	/** @return The name of the publisher.*/
	public String getPublisher(){ return _publisher; }
	/** @return The publisher code value.*/
	public String getCode(){ return _code; }
	/** @return The maximum history for the publisher.*/
	public long getMaxHistory(){ return _maxHistory; }
	/** @return Whether the device is registered automatically.*/
	public boolean RegisterFromDevice(){ return _registerFromDevice; }
	/** @return The analytics id for this publisher.*/
	public String getAnalyticsId(){ return _analyticsId; }
	/** @return Whether this publisher should be excluded from the generic publisher app.*/
	public boolean ExcludeFromGenericApp(){ return _excludeFromGenericApp; }

	/** @return Whether this publisher has any stories available (warning: this may take a long time to process).*/
	public boolean hasStories(){
		// Stops at the first publication with stories. Returns false when nothing is loaded.
		if(_loadedPublications == null){ return false; }

		for(Publication publication : _loadedPublications.values()){
			if (publication.hasStories()){
				return true;
			}
		}
		return false;
	}
	
}
