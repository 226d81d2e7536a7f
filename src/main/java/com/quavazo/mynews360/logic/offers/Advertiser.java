/*
 * Holds one advertiser's profile (id, name, social and web links, logo, photo list and locations)
 * and builds it from JSON that is either passed in or fetched from the server. downloadAdvertiser
 * sends an advertiser_id request through Api360 and hands the returned object to parse. parse
 * reads each field, turns the Photos array into a string list and passes the Locations array to
 * Location.parse. The array form of parse runs the single-object form on each element. Failures
 * come back as a null result, not an exception, so callers must check for null; the getters return
 * the stored references, not copies.
 */
package com.quavazo.mynews360.logic.offers;

import com.quavazo.mynews360.logic.Api;
import com.quavazo.mynews360.logic.Api360;
import com.quavazo.mynews360.logic.JsonArray;
import com.quavazo.mynews360.logic.JsonObject;
import com.quavazo.mynews360.logic.Utils;

import java.io.Serializable;
import java.util.ArrayList;

public class Advertiser implements Serializable
{

	///////////////////////////////////////////////////////////////////////////
	// Private Data.
	///////////////////////////////////////////////////////////////////////////
	private static final String TAG = ":Offer:Adver:";
	private static final String ADVERTISER_INFO_URL = "advertiser/get/info/";

	
	///////////////////////////////////////////////////////////////////////////
	// Data.
	///////////////////////////////////////////////////////////////////////////
	protected long _id;
	protected String _name;
	protected String _facebook;
	protected String _twitter;
	protected String _website;
	protected String _logo;
	protected ArrayList<String> _photos;
	/**
	 * Location is Serializable too, so this list does not stop an Advertiser from being
	 * serialized.
	 */
	protected ArrayList<Location> _locations;
	
	
	///////////////////////////////////////////////////////////////////////////
	// parsing.
	///////////////////////////////////////////////////////////////////////////
	public static Advertiser parse(JsonObject json)
	{
		if (json == null)
			return null;
		
		Advertiser advertiser = new Advertiser();
		
		// Every key is read into a local before any field is set; any exception thrown while
		// reading, including from toList or Location.parse, is logged and the whole advertiser
		// becomes null.
		try
		{
			long id = json.getLong("Id");
			String name = json.getString("Name");
			String facebook = json.getString("Facebook");
			String twitter = json.getString("Twitter");
			String website = json.getString("Website");
			String logo = json.getString("Logo");
			JsonArray photoArray = json.getJsonArray("Photos");
			ArrayList<String> photos = photoArray.toList();
			JsonArray locationArray = json.getJsonArray("Locations");
			// Location.parse returns null for a null array or for any null element, so _locations
			// can be null even when this parse succeeds.
			ArrayList<Location> locations = Location.parse(locationArray);
			
			advertiser._id = id;
			advertiser._name = name;
			advertiser._facebook = facebook;
			advertiser._twitter = twitter;
			advertiser._website = website;
			advertiser._logo = logo;
			advertiser._photos = photos;
			advertiser._locations = locations;
		}
		catch (Exception ex)
		{
			Utils.log_e(TAG, "parseError: " + ex.getMessage(), false);
			return null;
		}
		return advertiser;
	}
	
	public static ArrayList<Advertiser> parse(JsonArray jsonArray)
	{
		if (jsonArray == null)
			return null;
		
		ArrayList<Advertiser> advertisers = new ArrayList<Advertiser>();
		
		try
		{
			// A null element makes the whole result null, but an element that fails its own parse
			// is skipped: with three entries where the second fails to parse, two advertisers come
			// back in array order.
			for (int index = 0; index < jsonArray.length(); ++index)
			{
				JsonObject jsonAdvertiser = jsonArray.getJsonObject(index);
				
				if (jsonAdvertiser == null)
					return null;
				
				Advertiser advertiser = Advertiser.parse(jsonAdvertiser);
				
				if (advertiser != null)
					advertisers.add(advertiser);
			}
		}
		catch (Exception ex)
		{
			// Unlike the single-object parse, this failure is not logged.
			return null;
		}
		return advertisers;
	}
	
	
	///////////////////////////////////////////////////////////////////////////
	// Factory methods.
	///////////////////////////////////////////////////////////////////////////
	public static Advertiser downloadAdvertiser(long advertiserId)
	{
		Api api = new Api360(ADVERTISER_INFO_URL, true);
		
		api.addParam("advertiser_id", Long.valueOf(advertiserId));

		// A null response ends here; a non-null one can still give null from parse if a key cannot
		// be read.
		JsonObject jsonAdvertiser = api.downloadAsJsonObject();
		
		if (jsonAdvertiser == null)
			return null;
		
		return Advertiser.parse(jsonAdvertiser);
	}
	
	
	///////////////////////////////////////////////////////////////////////////
	// Getters for the data items.
	///////////////////////////////////////////////////////////////////////////
	public long getId() {
		return _id;
	}

	public String getName() {
		return _name;
	}

	public String getFacebook() {
		return _facebook;
	}
	
	public String getTwitter() {
		return _twitter;
	}
	
	public String getWebsite() {
		return _website;
	}
	
	public String getLogo() {
		return _logo;
	}

	public ArrayList<String> getPhotos() {
		return _photos;
	}
	
	public ArrayList<Location> getLocations() {
		return _locations;
	}
}
