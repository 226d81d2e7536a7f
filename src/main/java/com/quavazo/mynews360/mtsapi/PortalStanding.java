/*
 * Turns JSON standings rows into PortalStanding objects. Each object is first filled by
 * Standing.parse, then this class reads its own team, league, sport, level and gender fields. The
 * array overload runs every element through the object overload and collects the results.
 */
package com.quavazo.mynews360.mtsapi;

import com.quavazo.mynews360.mtslogic.FilterGender;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class PortalStanding extends Standing {

	// MEMBERS
	private String mTeamName = "";
	private long   mLeagueId = 0;
	private Sport  mSport = null;
	private short  mLevelId = 0;
	private FilterGender mGender = FilterGender.NOT_FILTERED;
	
	// JSON
	public static ArrayList<PortalStanding> parse(JSONArray json)
	{
		if (json==null)
			return null;
		
		ArrayList<PortalStanding> Standings = new ArrayList<PortalStanding>();
		try {
			for (int i=0;i<json.length();i++)
			{
				// Rows that fail to parse are skipped, but an exception while reading the array
				// turns the whole result into null.
				PortalStanding standing = parse(json.getJSONObject(i));
				if (standing != null) Standings.add(standing);
			}
			return Standings;
		}
		catch (Exception e) {
			return null;
		}
	}	
	public static PortalStanding parse(JSONObject json) 
	{
		if (json==null)
			return null;
		PortalStanding ps = new PortalStanding();
		// BASE(STANDING)
		ps = Standing.parse(json, ps);
		if (ps == null)
			return null;
		
		String TeamName;
		long   LeagueId;
		int    SportId;
		short  LevelId;
		boolean Men, Women;
		
		// All six keys are required, so a missing or mistyped one makes the row null rather than
		// leaving it half filled.
		try {
			TeamName = json.getString("Name");
			LeagueId = json.getLong("LeagueId");
			SportId = json.getInt("SportId");
			LevelId = (short)json.getInt("LevelId");
			Men = json.getBoolean("Men");
			Women = json.getBoolean("Women");
		}
		catch (Exception e) {
			return null;
		}
		
		ps.mTeamName = TeamName;
		ps.mLeagueId = LeagueId;
		ps.mLevelId = LevelId;
		// Gender is worked out from the Women and Men flags first because the sport lookup on the
		// next line needs it.
		ps.mGender = FilterGender.from(Women, Men);
		ps.mSport = Sport.getSportById(SportId, ps.mGender);
		
		return ps;
	}
	
	
	
	
	// GETTERS
	public String       getTeamName()  { return mTeamName; }
	public long         getLeagueId()  { return mLeagueId; }
	public Sport        getSport()     { return mSport;    }
	public short        getLevelId()   { return mLevelId;  }
	public FilterGender getGender() { return mGender; }
	
}
