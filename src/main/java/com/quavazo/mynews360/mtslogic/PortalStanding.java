/*
 * Parses a portal's league standings. Standing.parse fills the shared win/loss fields into a fresh
 * instance, and this class adds the team name, league id, level, gender and sport. The gender
 * comes from two boolean flags, and the sport is then looked up with that gender.
 */
package com.quavazo.mynews360.mtslogic;

import com.quavazo.mynews360.mtsapi.Sport;
import com.quavazo.mynews360.mtsapi.Standing;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class PortalStanding extends Standing {
	private String mTeamName = "";
	private long mLeagueId = 0;
	private Sport mSport = null;
	private short mLevelId = 0;
	private FilterGender mGender = FilterGender.NOT_FILTERED; 

	/**
	 * Null input gives null. An exception while reading any element, such as a non-object entry,
	 * discards the whole list and returns null.
	 */
	public static ArrayList<PortalStanding> parse(JSONArray items) {
		if (items == null)
			return null;

		ArrayList<PortalStanding> results = new ArrayList<>();
		try {
			for (int i = 0; i < items.length(); i++) {
				PortalStanding standing = PortalStanding.parse(items.getJSONObject(i));
				results.add(standing);
			}

		} catch (Exception ex) {
			return null;
		}

		return results;
	}

	public static PortalStanding parse(JSONObject json) {
		if (json == null)
			return null;

		// The base parser fills the new instance passed in. If it returns null, the subclass
		// fields are never read.
		PortalStanding standing = Standing.parse(json, new PortalStanding());
		if (standing == null)
			return null;

		try {
			standing.mTeamName = json.getString("Name");
			standing.mLeagueId = json.getLong("LeagueId");
			int sportId = json.getInt("SportId");
			// The cast to short keeps only the low 16 bits of larger values.
			standing.mLevelId = (short)json.getInt("LevelId");
			
			boolean boys = json.getBoolean("Men");
			boolean girls = json.getBoolean("Women");
			
			// Men true and Women false gives BOYS, and both true gives COED. Note the girls-first
			// argument order.
			standing.mGender = FilterGender.from(girls, boys);

			standing.mSport = Sport.getSportById(sportId, standing.mGender);
			

			return standing;
		} catch (Exception ex) {
			return null;
		}
	}

	
	public String getTeamName() {
		return mTeamName;
	}

	public long getLeagueId() {
		return mLeagueId;
	}

	public Sport getSport() {
		return mSport;
	}
	
	public short getLevelId() {
		return mLevelId;
	}

	public FilterGender getGender() {
		return mGender;
	}


}
