package com.quavazo.mynews360.api;

import com.quavazo.mynews360.logic.ApiMyNews;
import com.quavazo.mynews360.logic.JsonArray;
import com.quavazo.mynews360.logic.JsonObject;

import java.util.ArrayList;

/**
 * Holds the publisher id and analytics id returned by the publisher analytics endpoint.
 */
public class PublisherAnalytics {

	private static final String PUBLISHER_ANALYTICS_URL = "publisher/analytics/get/";

	/** The publisher id for the publisher.*/
	private String _publisherId = "";	
	/** The analytics id for the publisher.*/
	private String _analyticsId = "";	

	public PublisherAnalytics(){
	}

	//
	//Static Methods
	//
	/**
	 * Parse a PublisherAnalytics from a single Json Object.
	 * @param json The json object to parse.
	 * @return A populated PublisherAnalytics object.
	 */
	public static PublisherAnalytics parse(JsonObject json){
		//Validate input
		if(json == null){ return null; }

		//Assign to a temporary object
		PublisherAnalytics temp = new PublisherAnalytics();

		// Both fields are read before either is assigned, so a read failure returns null rather
		// than a partial object.
		try{
			String publisherId = json.getString("PublisherId");
			String analyticsId = json.getString("AnalyticsId");

			temp._publisherId = publisherId;
			temp._analyticsId = analyticsId;
		}catch(Exception ex){ return null; }

		//Return the publisher analytics
		return temp;
	}

	/**
	 * Parse an ArrayList of PublisherAnalytics from a Json array of PublisherAnalytics Json Objects.
	 * @param jsonArray The Json array of PublisherAnalytics objects.
	 * @return The parsed ArrayList.
	 */
	public static ArrayList<PublisherAnalytics> parse(JsonArray jsonArray){
		//Validate input
		if(jsonArray == null){ return null; }

		//Create the new ArrayList to return
		ArrayList<PublisherAnalytics> publisherAnalytics = new ArrayList<>();

		//Parse all of the publisher analytics data
		try{
			//Loop through all of the items
			for(int i=0; i<jsonArray.length(); i++){
				//Add it to the end of the ArrayList
				publisherAnalytics.add(PublisherAnalytics.parse(jsonArray.getJsonObject(i)));
			}
		}catch(Exception ex){ return null; }

		//Return the populated ArrayList
		return publisherAnalytics;
	}

	/**
	 * Download the publisher analytics from the server.
	 * @return The parsed PublisherAnalytics, or null on failure.
	 */
	public static PublisherAnalytics downloadPublisherAnalytics(){
		//Create an ApiMyNews object
		ApiMyNews api = new ApiMyNews(PUBLISHER_ANALYTICS_URL, false);

		//Attempt to download the data
		JsonObject json = api.downloadAsJsonObject();
		// This endpoint returns a single object, not a list. A failed download returns null.
		if(json == null){ return null; }

		//Parse the data and return it
		return PublisherAnalytics.parse(json);
	}

	//
	//Getters
	//
	/** @return The publisher id value for the publisher.*/
	public String getPublisherId(){ return _publisherId; }
	/** @return The analytics id value for the publisher.*/
	public String getAnalyticsId(){ return _analyticsId; }


}
