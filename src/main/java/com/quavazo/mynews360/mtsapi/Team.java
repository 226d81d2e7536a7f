/*
 * Models a sports team and fetches team data from the MTS API: one team's info, portal team lists
 * optionally filtered by school, and the teams the user follows. Each download yields JSON that
 * parseFromJson maps onto a private no-arg Team, resolving the Sport from sport id and gender.
 * followTeam and toggleFollowing send follow or unfollow requests and, on success, mirror the
 * change in User's local team links, so toggleFollowing relies on that local state being current.
 */
package com.quavazo.mynews360.mtsapi;

import com.quavazo.mynews360.logic.Api;
import com.quavazo.mynews360.logic.ApiMts;
import com.quavazo.mynews360.logic.AppMts;
import com.quavazo.mynews360.logic.DownloadOptions;
import com.quavazo.mynews360.logic.JsonObject;
import com.quavazo.mynews360.logic.User;
import com.quavazo.mynews360.logic.Utils;
import com.quavazo.mynews360.mtslogic.FilterGender;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Team 
{
	private static final String TAG = "===Team===";
	
	private static final String TEAM_PORTAL_LIST = "portal/teams/list/";
	private static final String TEAM_USER_LIST = "user/teams/list/";
	private static final String TEAM_INFO_PATH = "portal/teams/info/";
	private static final String TEAM_FOLLOW_PATH = "user/follow/team/";
	private static final String TEAM_UNFOLLOW_PATH = "user/unfollow/team/";
	
	/**
	 * These hold the server values; keys missing from the JSON leave them at 0, null or false.
	 */
	private long mId;
	private String mName;
	private String mAlias;
	private String mLocale;
	private String mTimezoneId;
	private String mAbbreviation;
	private String mUrlName;
	private int mGender;
	private int mLevel;
	private int mSportId;
	private long mSchoolId;
	private long mLeagueId;
	private long mGroupId;
	private boolean mHasLogo = false;
	private Sport mSport = null;
	private String mLevelName;

	private Team() {
	}
	
	public Team(long id,
			String name,
			String alias,
			String locale,
			String timezoneId,
			String abbrev,
			String urlName,
			int gender,
			int level,
			int sportId,
			long schoolId,
			long leagueId,
			long groupId) {
		this.mId = id;
		this.mName = name;
		this.mAlias = alias;
		this.mLocale = locale;
		this.mTimezoneId = timezoneId;
		this.mAbbreviation = abbrev;
		this.mUrlName = urlName;
		this.mGender = gender;
		this.mLevel = level;
		this.mSportId = sportId;
		this.mSchoolId = schoolId;
		this.mLeagueId = leagueId;
		this.mGroupId = groupId;
	}

	/**
	 * Copies each key only when present, so a partial object still yields a Team; a value of the
	 * wrong type throws JSONException and the whole Team becomes null.
	 */
	private static Team parseFromJson(JSONObject jsonObj) {
		if (jsonObj == null) return null;
		
		Team team = new Team();
		
		try {
			if (jsonObj.has("Id"))
				team.mId = jsonObj.getLong("Id");
			if (jsonObj.has("Name"))
				team.mName = jsonObj.getString("Name");
			if (jsonObj.has("Alias"))
				team.mAlias = jsonObj.getString("Alias");
			if (jsonObj.has("Locale"))
				team.mLocale = jsonObj.getString("Locale");
			if (jsonObj.has("TimezoneId"))
				team.mTimezoneId = jsonObj.getString("TimezoneId");
			if (jsonObj.has("Abbrev"))
				team.mAbbreviation = jsonObj.getString("Abbrev");
			if (jsonObj.has("UrlName"))
				team.mUrlName = jsonObj.getString("UrlName");
			if (jsonObj.has("Gender"))
				team.mGender = jsonObj.getInt("Gender");
			if (jsonObj.has("Level"))
				team.mLevel = jsonObj.getInt("Level");
			if (jsonObj.has("LevelName"))
				team.mLevelName = jsonObj.getString("LevelName");
			// Gender is read before this block, so FilterGender.from sees the parsed value; moving
			// the Gender read below here would look up the sport with gender 0.
			if (jsonObj.has("SportId"))
			{
				team.mSportId = jsonObj.getInt("SportId");
				team.mSport = Sport.getSportById(team.mSportId, FilterGender.from(team.mGender));
			}
			if (jsonObj.has("SchoolId"))
				team.mSchoolId = jsonObj.getLong("SchoolId");
			if (jsonObj.has("LeagueId"))
				team.mLeagueId = jsonObj.getLong("LeagueId");
			if (jsonObj.has("GroupId"))
				team.mGroupId = jsonObj.getLong("GroupId");
			if (jsonObj.has("HasLogo"))
				team.mHasLogo = jsonObj.getBoolean("HasLogo");
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		return team;
	}

	/**
	 * Joins the level display name and sport name with a space; an unknown level id gives "" from
	 * TeamLevel, so the result can be " Soccer", and a missing sport leaves a trailing space.
	 */
	public String getSportLevelDesc()
	{
		// Assemble this desc
		String sportName = "";
		if (getSport() != null) sportName = getSport().getName();
		return TeamLevel.getDisplayNameById(getLevel()) + " " + sportName;
	}

	
	public static Team getTeamInfo(long teamId)
	{
		Api api = new ApiMts(TEAM_INFO_PATH, 1, false, DownloadOptions.checkDisc());
		api.addParam("team_id", teamId);
        Calendar cal = Calendar.getInstance();
		// The day-of-year value changes once a day, so the request differs from one day to the
		// next.
		api.addParam("DoY", cal.get(Calendar.DAY_OF_YEAR));

		JsonObject jsonObj = api.downloadAsJsonObject();
		if (jsonObj == null) return null;
		
		return parseFromJson(jsonObj);
	}

	/**
	 * Flips the state as recorded locally by User, not as reported by the server.
	 */
	public static boolean toggleFollowing(long teamId)
	{
		final boolean isFollowing = User.isFollowing(teamId);
		return followTeam(teamId, !isFollowing);
	}
	
	/**
	 * mode true follows and false unfollows; the response counts as success only if it has a "Fan"
	 * key, and only then is the local team link added or removed. A null response, any other
	 * answer or an exception returns false and leaves local state unchanged.
	 */
	public static boolean followTeam(long teamId, boolean mode)
	{
		// Set up the url
	    final String url = mode ? TEAM_FOLLOW_PATH : TEAM_UNFOLLOW_PATH;
		Api api = new ApiMts(url, true);
		api.addParam("u", User.getUserId());
		api.addParam("t", teamId);
		api.addParam("p", AppMts.getPortalId());
		JSONObject ret = api.downloadAsJsonObject();
		if (ret == null) return false;
		
		try 
		{
			// All good if we have "Fan" :)
			if (ret.has("Fan"))
			{
				if (mode)
					User.addTeamLink(teamId);
				else
					User.removeTeamLink(teamId);
				return true;
			}
		} catch (Exception e)
		{
			Utils.log_e(TAG, e.getMessage(), false);
		}
		
		return false;
	}
	
	public static ArrayList<Team> getPortalTeams(long schoolId)
	{
		Api api = new ApiMts(TEAM_PORTAL_LIST, false);
		// A schoolId of -1 or below sends no school_id, requesting the unfiltered list.
		if (schoolId > -1)
			api.addParam("school_id", schoolId);
		JSONArray jsonTeams = api.downloadAsJsonArray();
		if (jsonTeams == null) return null;
		
		ArrayList<Team> teams = new ArrayList<Team>();
		try
		{
			for (int i = 0; i < jsonTeams.length(); i++)
			{
				JSONObject jsonObj = jsonTeams.getJSONObject(i);
				// A null element aborts the whole list with null, while entries that parseFromJson
				// rejects are just skipped.
				if (jsonObj == null) return null;
				
				Team newTeam = parseFromJson(jsonObj);
				if (newTeam != null)
					teams.add(newTeam);
			}	
		}
		catch (Exception e)
		{
			return null;
		}
		
		return teams;
	}

	/**
	 * Same parsing rules as getPortalTeams, applied to the current user's followed teams.
	 */
	public static ArrayList<Team> getUserFollowedTeams()
	{
		Api api = new ApiMts(TEAM_USER_LIST, false);
		api.addParam("user_id", User.getUserId());
		JSONArray jsonTeams = api.downloadAsJsonArray();
		if (jsonTeams == null) return null;
		
		ArrayList<Team> teams = new ArrayList<Team>();
		try
		{
			for (int i = 0; i < jsonTeams.length(); i++)
			{
				JSONObject jsonObj = jsonTeams.getJSONObject(i);
				if (jsonObj == null) return null;
				
				Team newTeam = parseFromJson(jsonObj);
				if (newTeam != null)
					teams.add(newTeam);
			}	
		}
		catch (Exception e)
		{
			return null;
		}
		
		return teams;
	}	
	
	public long getId() {
		return mId;
	}

	public String getName() {
		return mName;
	}

	public Sport getSport()
	{
		return mSport;
	}
	
	public String getAlias() {
		return mAlias;
	}

	public String getLocale() {
		return mLocale;
	}

	public String getTimezoneId() {
		return mTimezoneId;
	}

	public String getAbbreviation() {
		return mAbbreviation;
	}

	public String getUrlName() {
		return mUrlName;
	}

	public int getGender() {
		return mGender;
	}

	public int getLevel() {
		return mLevel;
	}

	public int getSportId() {
		return mSportId;
	}

	public long getSchoolId() {
		return mSchoolId;
	}

	public long getLeagueId() {
		return mLeagueId;
	}

	public long getGroupId() {
		return mGroupId;
	}
	
	public boolean hasLogo() {
		return mHasLogo;
	}

	public String getLevelName() {
		return mLevelName;
	}

}
