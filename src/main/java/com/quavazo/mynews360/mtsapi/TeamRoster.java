/*
 * Downloads a team's roster and holds its column definitions and player rows. parseFromJson builds
 * both lists from the "Fields" and "Roster" arrays, then sorts the rows by the default sort field
 * so a fresh roster is already ordered. sort can be called again later with another field; it
 * reorders the same list that getEntries returns.
 */
package com.quavazo.mynews360.mtsapi;

import com.quavazo.mynews360.logic.Api;
import com.quavazo.mynews360.logic.ApiMts;
import com.quavazo.mynews360.logic.JsonObject;
import com.quavazo.mynews360.logic.PortalSettings;
import com.quavazo.mynews360.logic.Utils;
import com.quavazo.mynews360.mtslogic.RosterEntry;
import com.quavazo.mynews360.mtslogic.RosterField;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;

import org.cougaar.util.NaturalOrderComparator;

public class TeamRoster 
{
	private static final String TAG = ":TeamRoster:";
	private static final String MTS_GET_TEAM_ROSTER_PATH = "portal/teams/roster/";
	
	private ArrayList<RosterField> _fields;
	private ArrayList<RosterEntry> _entries;
	
	private TeamRoster()
	{
		_fields = new ArrayList<RosterField>();
		_entries = new ArrayList<RosterEntry>();
	}

	public static TeamRoster downloadTeamRoster(long teamId)
	{
		Api api = new ApiMts(MTS_GET_TEAM_ROSTER_PATH, false);
		api.addParam("team_id", Long.toString(teamId));
		
		JsonObject jsonObj = api.downloadAsJsonObject();
		return parseFromJson(jsonObj);		
	}
	
	private static TeamRoster parseFromJson(JsonObject jsonObj)
	{
		if (jsonObj == null) return null;
		
		try
		{
			// If either list fails to parse, no roster is returned at all rather than one with an
			// empty part.
			ArrayList<RosterField> tmpFields = RosterField.fromJson(jsonObj.getJsonArray("Fields"));	if (tmpFields == null) return null;
			ArrayList<RosterEntry> tmpEntries = RosterEntry.fromJson(jsonObj.getJsonArray("Roster"));	if (tmpEntries == null) return null;
			
			TeamRoster newRoster = new TeamRoster();
			newRoster._fields = tmpFields;
			newRoster._entries = tmpEntries;
			newRoster.sort(newRoster.getDefaultSortField(), true);
			return newRoster;
		} catch (Exception e) 
		{
			Utils.log_e(TAG, "Unable to parse jsonObj: "+e.getMessage(), e, false);
			return null;
		}
	}
	
	/**
	 * Picks the field whose label matches the portal's DEFAULT_ROSTER_SORT setting, ignoring case,
	 * with "Number" passed as that setting's fallback; if no label matches it uses the first
	 * field, and with no fields it returns null, which makes sort do nothing.
	 */
	public RosterField getDefaultSortField()
	{
		if (_fields.size() == 0) return null;
		
		RosterField defaultField = null;
		
		String defaultLabel = PortalSettings.getUnsortedString(PortalSettings.UnsortedPortalSetting.DEFAULT_ROSTER_SORT.value, "Number");
		for (RosterField field : _fields)
		{
			if (field.getLabel().equalsIgnoreCase(defaultLabel))
			{
				defaultField = field;
				break;
			}
		}

		return defaultField == null ? _fields.get(0) : defaultField;
	}
	
	public void sort(final RosterField rosterField, boolean ascending)
	{
		if (rosterField == null) return;
		
		// Sorts _entries in place by each entry's value for the given field, compared with the
		// natural-order comparator.
		Collections.sort(_entries, new Comparator<RosterEntry>() {

			@Override
			public int compare(RosterEntry lhs, RosterEntry rhs)
			{
				return NaturalOrderComparator.NUMERICAL_ORDER.compare(lhs.getValue(rosterField), rhs.getValue(rosterField));
			}

			
		});
	}

	public ArrayList<RosterField> getFields() {
		return _fields;
	}

	public Collection<RosterEntry> getEntries() {
		return _entries;
	}	
	
}
