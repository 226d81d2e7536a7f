/*
 * Loads the current portal's schools from the school list endpoint and turns each JSON object into
 * a School. Fields are read with defaults, so absent keys do not fail a row.
 */
package com.quavazo.mynews360.mtsapi;

import com.quavazo.mynews360.logic.Api;
import com.quavazo.mynews360.logic.ApiMts;
import com.quavazo.mynews360.logic.AppMts;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class School {
	private final static String SCHOOL_LIST = "portal/schools/list/";
	private final static String TAG = "===School===";
	
	
	// Members
	private long	mId;
	private String	mName;
	private String	mRealName;
	private String	mUrlName;
	private String	mDisplayAs;
	private int		mDisplayOrder;
	private int		mRank;
	private String	mZipCode;
	
	// CALL AND JSON PARSING
	public static School parse(JSONObject json) {
		if(json == null) return null;
		School school = new School();
		try {
			// Missing numeric keys become -1 and missing text keys become an empty string, so a
			// School can come back with only some of its fields set.
			school.mId = json.optLong("Id", -1);
			school.mName = json.optString("Name", "");
			school.mDisplayAs = json.optString("DisplayAs", "");
			school.mRealName = json.optString("RealName", "");
			school.mUrlName = json.optString("UrlName", "");
			school.mDisplayOrder = json.optInt("DisplayOrder", -1);
			school.mRank = json.optInt("Rank", -1);
			school.mZipCode = json.optString("ZipCode", "");
		} catch (Exception e) {
			return null;
		}
	
		return school;
	}
	
	
	// SCHOOL_LIST call it ...
	public static ArrayList<School> getPortalSchools() {
		Api api = new ApiMts(SCHOOL_LIST,false);
		api.addParam("p", AppMts.getPortalId());
		JSONArray json = api.downloadAsJsonArray();
		
		// PARSE RETURN
		if(json == null) return null;
		
		ArrayList<School> schools = new ArrayList<School>();
		try {
			for(int i=0; i<json.length(); i++) {
				JSONObject jsonObj = json.getJSONObject(i);
				// A null element stops the whole load and returns null. A null from parse is
				// different: that school is only skipped.
				if(jsonObj == null) return null;
				School school = School.parse(jsonObj);
				if(school != null) schools.add(school);
			}
			return schools;
		} catch (Exception e) {
			// Any exception while walking the array returns null, the same result as a failed
			// download.
			return null;
		}	
	}
	
	// GETTERS
	
	public long getId() {return mId;}

	public String getName() {return mName;}

	public String getRealName() {return mRealName;}

	public String getUrlName() {return mUrlName;}

	public String getDisplayAs() {return mDisplayAs;}

	public int getDisplayOrder() {return mDisplayOrder;}

	public int getRank() {return mRank;}

	public String getZipCode() {return mZipCode;}
}
