package com.quavazo.mynews360.mtslogic;

import android.util.SparseArray;

import com.quavazo.mynews360.logic.JsonArray;
import com.quavazo.mynews360.logic.JsonObject;
import com.quavazo.mynews360.logic.Utils;

import java.util.ArrayList;

/**
 * Parses roster entries from the app's JsonObject and JsonArray wrappers. Each entry holds its ids
 * and a sparse array of RosterValue keyed by value number. getValue finds a cell by the field's
 * value link and formats it through RosterValue with that field, so a RosterField list describes
 * the columns of these entries.
 */
public class RosterEntry
{
	private static final String TAG = ":RosterEntry:";
	
	private long _id,_entityId,_creatorId,_seasonId,_imageId;
	private int _type;
	private SparseArray<RosterValue> _values;
	
	/**
	 * Any failure is logged and returns null, so the array parser skips that entry.
	 */
	private static RosterEntry fromJson(JsonObject jsonObj)
	{
		RosterEntry entry = null;
		try
		{
			entry = new RosterEntry(
						jsonObj.getLong("Id"),
						jsonObj.getLong("EntityId"),
						jsonObj.getInt("Type"),
						jsonObj.getLong("CreatorId"),
						jsonObj.getLong("SeasonId"),
						jsonObj.getLong("CreatorId") );
			
			SparseArray<RosterValue> values = null;
			JsonArray value_array = jsonObj.getJsonArray("Values");
			// The parsed values replace the empty array only when non-null. Otherwise the entry
			// keeps its empty array, and getValue returns "" for every field.
			if ((values = RosterValue.fromJson(value_array)) != null)
				entry._values = values;
		}
		catch (Exception ex)
		{
			Utils.log_e(TAG,"Unable to parse jsonObj: " + ex.getMessage(), ex, false);
			return null;
		}

		return entry;
	}
	
	/**
	 * Null input gives null, and entries that fail to parse are skipped. An exception thrown while
	 * iterating discards the whole list and returns null.
	 */
	public static ArrayList<RosterEntry> fromJson(JsonArray jsonArray)
	{
		ArrayList<RosterEntry> list = null;
		
		if (jsonArray == null)
			return null;
		
		try
		{
			list = new ArrayList<RosterEntry>();
			
			for (JsonObject arrayItem : jsonArray)
			{
				RosterEntry entry = null;
				if ((entry = RosterEntry.fromJson(arrayItem)) == null)
					continue;
					
				list.add(entry);
			}
				
		}
		catch (Exception ex)
		{
			Utils.log_e(TAG,"Unable to parse jsonArray: " + ex.getMessage(), ex, false);
			return null;
		}
		return list;
	}
	
	private RosterEntry(long id,long entityId,int type,long creator,long season,long imageId)
	{
		_id = id;
		_entityId = entityId;
		_type = type;
		_creatorId = creator;
		_seasonId = season;
		_imageId = imageId;
		_values = new SparseArray<RosterValue>();
	}
	
	public long getPlayerId()
	{
		return _id;
	}
	
	/**
	 * A field with value link 3 reads key 3. A missing key gives "" instead of null.
	 */
	public String getValue(RosterField field)
	{
		RosterValue value = _values.get(field.getValueLink());
		return value == null ? "" : value.toString(field);
	}
}
