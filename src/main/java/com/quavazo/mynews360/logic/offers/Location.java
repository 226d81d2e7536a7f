/*
 * Represents one venue location with its ids, name, postal address, coordinates and a deleted
 * flag, parsed from a JSON object or an array of objects. The array form calls the single-object
 * form for each element, and Advertiser.parse uses it for its Locations. Both forms return null
 * instead of throwing, and only the single-object form logs the reason. toString and the address
 * getters build display text from the stored fields.
 */
package com.quavazo.mynews360.logic.offers;

import com.quavazo.mynews360.logic.JsonArray;
import com.quavazo.mynews360.logic.JsonObject;
import com.quavazo.mynews360.logic.Utils;

import java.io.Serializable;
import java.util.ArrayList;

public class Location implements Serializable
{

	///////////////////////////////////////////////////////////////////////////
	// Private Data.
	///////////////////////////////////////////////////////////////////////////
	private static final String TAG = ":Offer:Loc:";

	
	///////////////////////////////////////////////////////////////////////////
	// Data.
	///////////////////////////////////////////////////////////////////////////
	protected long _id = 0;
	/**
	 * These defaults show only on an instance made without parse, since parse either sets all
	 * twelve fields or returns null.
	 */
	protected long _portalId = 0;
	protected long _schoolId = 0;
	protected long _entityId = 0;
	protected long _sportId = 0;
	protected String _venueName = "";
	protected String _address = "";
	protected String _cityState = "";
	protected String _postalCode = "";
	protected double _latitude = 0;
	protected double _longitude = 0;
	protected boolean _deleted = false;
	
	
	///////////////////////////////////////////////////////////////////////////
	// parsing.
	///////////////////////////////////////////////////////////////////////////
	public static Location parse(JsonObject json)
	{
		if (json == null)
			return null;
		
		Location location = new Location();
		
		// Every key is read into a local before any field is set; a failure on any one key logs
		// the message and discards the whole location.
		try
		{
			long id = json.getLong("Id");
			long portalId = json.getLong("PortalId");
			long schoolId = json.getLong("SchoolId");
			long entityId = json.getLong("EntityId");
			long sportId = json.getLong("SportId");
			String venueName = json.getString("VenueName");
			String address = json.getString("Address");
			String cityState = json.getString("CityState");
			String postalCode = json.getString("PostalCode");
			double latitude = json.getDouble("Latitude");
			double longitude = json.getDouble("Longitude");
			boolean deleted = json.getBoolean("Deleted");
			
			location._id = id;
			location._portalId = portalId;
			location._schoolId = schoolId;
			location._entityId = entityId;
			location._sportId = sportId;
			location._venueName = venueName;
			location._address = address;
			location._cityState = cityState;
			location._postalCode = postalCode;
			location._latitude = latitude;
			location._longitude = longitude;
			location._deleted = deleted;
		}
		catch (Exception ex)
		{
			Utils.log_e(TAG, "parseError: " + ex.getMessage(), false);
			return null;
		}
		return location;
	}

	public static ArrayList<Location> parse(JsonArray jsonArray)
	{
		if (jsonArray == null)
			return null;
		
		ArrayList<Location> locations = new ArrayList<Location>();
		
		try
		{
			// A null element makes the whole result null, while an element whose own parse fails
			// is skipped; the kept locations stay in array order.
			for (int index = 0; index < jsonArray.length(); ++index)
			{
				JsonObject jsonLocation = jsonArray.getJsonObject(index);
				
				if (jsonLocation == null)
					return null;
				
				Location location = Location.parse(jsonLocation);
				
				if (location != null)
					locations.add(location);
			}
		}
		catch (Exception ex)
		{
			// Failures here are not logged, unlike in the single-object parse.
			return null;
		}
		return locations;
	}
	
	@Override
	public String toString()
	{
		// Leaves out the portal, school, entity and sport ids and the deleted flag; the address
		// part is address, a comma, city/state, a space, then postal code.
		String output = "";
		
		output += "Id: " + _id; 
		output += ", Name: " + _venueName;
		output += ", Latitude: " + _latitude;
		output += ", Longitude: " + _longitude;
		output += ", Address: " + _address + ", " + _cityState + " " + _postalCode;
		
		return output;
	}
	
	///////////////////////////////////////////////////////////////////////////
	// Getters for the data items.
	///////////////////////////////////////////////////////////////////////////
	public long getId() {
		return _id;
	}

	public long getPortalId() {
		return _portalId;
	}

	public long getSchoolId() {
		return _schoolId;
	}

	public long getEntityId() {
		return _entityId;
	}

	public long getSportId() {
		return _sportId;
	}

	public String getVenueName() {
		return _venueName;
	}

	public String getAddress() {
		return _address;
	}
	
	/**
	 * Gives the same value as getAddress, as the first of two address lines; getAddress2 supplies
	 * the second.
	 */
	public String getAddress1()
	{
		return _address;
	}

	public String getAddress2()
	{
		// Joins city/state and postal code with one space, so "X" and "Y" give "X Y", and two
		// empty parts give a single space.
		return _cityState + " " + _postalCode;
	}
	public String getCityState() {
		return _cityState;
	}

	public String getPostalCode() {
		return _postalCode;
	}

	public double getLatitude() {
		return _latitude;
	}

	public double getLongitude() {
		return _longitude;
	}
	
	/**
	 * Returns the flag read from the Deleted key, or false on an instance not built by parse.
	 */
	public boolean Deleted()
	{
		return _deleted;
	}
}
