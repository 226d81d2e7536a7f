/*
 * Turns the server's team search and suggestion results into lightweight team records. Both public
 * entry points work the same way: they build an ApiMts request with the portal id, sport, gender
 * and level as parameters, download a JSON array, and pass it to the private array parser. That
 * parser converts each element with the public single-object fromJson and silently drops any
 * element that fails. The overloads without a level pass 0 for it.
 */
package com.quavazo.mynews360.mtsapi;

import com.quavazo.mynews360.logic.Api;
import com.quavazo.mynews360.logic.ApiMts;
import com.quavazo.mynews360.logic.AppMts;
import com.quavazo.mynews360.mtslogic.FilterGender;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class TeamSearchItem {
	private static final String TEAM_SUGGEST_PATH = "portal/teams/suggest/?";
	private static final String TEAM_SEARCH_PATH = "portal/teams/search/?";
	
	private long mTeamId = -1;
	private String mTeamName = "";
	private String mLeagueName = "";
	private boolean mHasLogo = false;
	private Sport mSport = null;
	private FilterGender mGender = FilterGender.NOT_FILTERED;
	private int mLevel;
	private long mSchoolId = -1;


	private TeamSearchItem() {
	}

	/**
	 * Returns null for null input and for any failure: a missing or mistyped key, or a "Gender"
	 * number outside the FilterGender range. So a returned item always has every field filled from
	 * the JSON.
	 */
	public static TeamSearchItem fromJson(JSONObject json) {
		if (json == null)
			return null;

		TeamSearchItem searchItem = new TeamSearchItem();
		FilterGender gender = FilterGender.NOT_FILTERED;
		try {
			searchItem.mTeamId = json.getLong("Id");
			searchItem.mTeamName = json.getString("Name");
			searchItem.mLeagueName = json.getString("LeagueName");
			searchItem.mHasLogo = json.getBoolean("HasLogo");
			searchItem.mSchoolId = json.getLong("SchoolId");
			int sportId = json.getInt("SportId");
			// Indexes the enum by its declaration order, so the wire value must match that order.
			// For example, 3 maps to COED, while 4 throws; the catch then turns that into a null
			// result.
			gender = FilterGender.values()[json.getInt("Gender")];
			
			searchItem.mGender = gender;
			searchItem.mLevel = json.getInt("Level");

			// Runs after the gender is decoded because the sport lookup takes the gender as an
			// argument.
			searchItem.mSport = Sport.getSportById(sportId, gender);
			
		} catch (Exception e) {
			return null;
		}
		return searchItem;
	}

	/**
	 * Never returns null: null input gives an empty list. An element that is not an object, or
	 * that fromJson rejects, is skipped without a log entry.
	 */
	private static ArrayList<TeamSearchItem> fromJson(JSONArray items) {
		ArrayList<TeamSearchItem> list = new ArrayList<>();
		if (items == null)
			return list;

		for (int i = 0; i < items.length(); i++) {
			try {
				TeamSearchItem searchItem = TeamSearchItem.fromJson(items.getJSONObject(i));
				if (searchItem != null)
					list.add(searchItem);
			} catch (Exception ex) {

			}
		}

		return list;
	}

	public static ArrayList<TeamSearchItem> performSearch(String searchText, long sport, FilterGender gender){
		return performSearch(searchText, sport, gender, (short) 0 /*level*/);
	}


	/**
	 * Text that is null or shorter than three characters returns an empty list without any network
	 * call. For example, "ab" is rejected and "abc" is sent. The search endpoint names its
	 * parameters spt and lvl, unlike the suggest endpoint.
	 */
	public static ArrayList<TeamSearchItem> performSearch(String searchText, long sport, FilterGender gender, short levelId){
		ArrayList<TeamSearchItem> results = new ArrayList<TeamSearchItem>();

		// Bail out if the search text is too short
		if (searchText == null || searchText.length() < 3)
			return results;

		Api api = new ApiMts(TEAM_SEARCH_PATH, false);
		api.addParam("portal_id", AppMts.getPortalId());
		api.addParam("phrase", searchText);
		api.addParam("spt", sport);
		api.addParam("gender", gender.getIntValue());
		api.addParam("lvl", levelId);
		
		// A null array from the download still yields an empty list, because fromJson(JSONArray)
		// handles null.
		JSONArray jsonArray = api.downloadAsJsonArray();
		return TeamSearchItem.fromJson(jsonArray);
	}
	
	public static ArrayList<TeamSearchItem> downloadSuggested(long sportId, FilterGender gender) {
		return TeamSearchItem.downloadSuggested(sportId, gender, (short) 0);
	}
	
	/**
	 * Has no text check and always hits the suggest endpoint. Its parameters are named sport_id
	 * and level_id here.
	 */
	public static ArrayList<TeamSearchItem> downloadSuggested(long sportId, FilterGender gender, short levelId) {
		ArrayList<TeamSearchItem> results = new ArrayList<TeamSearchItem>();
		
		Api api = new ApiMts(TEAM_SUGGEST_PATH, false);
		api.addParam("portal_id", AppMts.getPortalId());
		api.addParam("sport_id", sportId);
		api.addParam("gender", gender.getIntValue());
		api.addParam("level_id", levelId);
		
		JSONArray jsonArray = api.downloadAsJsonArray();
		return TeamSearchItem.fromJson(jsonArray);
		
	}
	
	/**
	 * Joins the level's display name and the sport name with a space. With no sport, the result
	 * ends in that trailing space.
	 */
	public String getSportLevelDesc() {
		String sport = "";
		if (getSport() != null) sport = getSport().getName();
		return TeamLevel.getDisplayNameById(getLevel()) + " " + sport;
	}

	public long getTeamId() {
		return mTeamId;
	}

	public String getTeamName() {
		return mTeamName;
	}
	
	public String getLeagueName() {
		return mLeagueName;
	}
	
	public boolean hasLogo() {
		return mHasLogo;
	}
	
	public Sport getSport() {
		return mSport;
	}

	public FilterGender getGender() {
		return mGender;
	}

	public int getLevel() {
		return mLevel;
	}

	public long getSchoolId() {
		return mSchoolId;
	}

	
}
