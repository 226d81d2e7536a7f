/*
 * Loads the portal's team levels once into a static list and answers lookups on it. initialize
 * downloads the list through SplashActivity.attempt, which supplies the download options for each
 * try, and must run before getAll, getDisplayNameById or getDefault give useful results. The level
 * flagged IsDefault becomes the default; if several are flagged, the last one wins.
 */
package com.quavazo.mynews360.mtsapi;

import com.quavazo.mynews360.SplashActivity;
import com.quavazo.mynews360.logic.Api;
import com.quavazo.mynews360.logic.ApiMts;
import com.quavazo.mynews360.logic.AppMts;
import com.quavazo.mynews360.logic.DownloadOptions;
import com.quavazo.mynews360.logic.Utils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class TeamLevel  {

	private static ArrayList<TeamLevel> mLevels = new ArrayList<TeamLevel>();
	private static TeamLevel mDefaultLevel;
	private static final String MTS_GET_SPORTS_LIST_PATH = "portal/levels/list/";
	private static final String TAG = ":TeamLevel";
	
	private boolean mIsDefault;
	private String mAbbrevName;
	private String mSeoName;
	private long mId;
	private String mDisplayName;
	private String mUrlName;

	
	private TeamLevel() {}
	
	public static boolean initialize() {
		// Already loaded: later calls neither download again nor add duplicate levels.
		if (mLevels != null && mLevels.size() > 0) return true;
		
		final Api api = new ApiMts(MTS_GET_SPORTS_LIST_PATH, false);
        api.addParam("portal_id", AppMts.getPortalId());
		
		JSONArray jsonArray = SplashActivity.attempt(new SplashActivity.iDlAttempter<JSONArray>() {
			
			@Override
			public JSONArray down(DownloadOptions dlOptions)
			{
				api.setDlOptions(dlOptions);
				return api.downloadAsJsonArray();
			}
		});
		
		if (jsonArray == null) return false;
				
		try
		{
			// Every key is required; the first bad entry ends the loop, but levels parsed before
			// it stay in the list and the call still reports success.
			for (int i = 0; i < jsonArray.length(); i++)
			{
				JSONObject jsonLevel = jsonArray.getJSONObject(i);
				if (jsonLevel == null) continue;
				
				TeamLevel newLevel = new TeamLevel();
				newLevel.mIsDefault = jsonLevel.getBoolean("IsDefault");
				newLevel.mAbbrevName = jsonLevel.getString("AbbrevName");
				newLevel.mSeoName = jsonLevel.getString("SEOName");
				newLevel.mId = jsonLevel.getLong("Id");
				newLevel.mDisplayName = jsonLevel.getString("DisplayName");
				newLevel.mUrlName = jsonLevel.getString("UrlName");
				
				mLevels.add(newLevel);
				
				if (newLevel.mIsDefault)
					mDefaultLevel = newLevel;
			}
		} catch (Exception e)
		{
			Utils.log_e(TAG, ""+e.getMessage(), false);
		}	
		
		if (mLevels == null || mLevels.size() <= 0) return false;
		
		return true;
	}
	
	public static ArrayList<TeamLevel> getAll()
	{
		return mLevels;
	}
	
	/**
	 * Linear scan; an id not in the list, or a call before initialize has loaded anything, returns
	 * "".
	 */
	public static String getDisplayNameById(int id)
	{
		for (TeamLevel level : mLevels)
		{
			if (id == level.getId()) return level.getDisplayName();
		}
		return "";
	}

	public static TeamLevel getDefault()
	{
		return mDefaultLevel;
	}

	public boolean isDefault() {
		return mIsDefault;
	}

	public String getAbbrevName() {
		return mAbbrevName;
	}

	public String getSeoName() {
		return mSeoName;
	}

	public long getId() {
		return mId;
	}

	public String getDisplayName() {
		return mDisplayName;
	}

	public String getUrlName() {
		return mUrlName;
	}	
	
	
}
