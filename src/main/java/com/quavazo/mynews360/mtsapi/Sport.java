/*
 * Loads the portal's sport list once from the MTS sport-list endpoint into a static cache and
 * answers lookups from it. initialize() builds a request carrying the portal id, runs it through
 * SplashActivity.attempt, and turns each JSON entry into a Sport with id, display name, internal
 * name and gender filter. getSportsList and getSportById read that shared list, so they find
 * nothing until initialize has succeeded. getDefault builds a separate "All Sports" placeholder
 * with id 0, which isDefault and getType recognize.
 */
package com.quavazo.mynews360.mtsapi;

import com.quavazo.mynews360.SplashActivity;
import com.quavazo.mynews360.logic.Api;
import com.quavazo.mynews360.logic.ApiMts;
import com.quavazo.mynews360.logic.AppMts;
import com.quavazo.mynews360.logic.DownloadOptions;
import com.quavazo.mynews360.mtslogic.FilterGender;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Sport {
    private static final String MTS_GET_SPORTS_LIST_PATH = "portal/sport/list/";

    private long mId;
    private String mName;
    private String mInternalName;
    private FilterGender mGender;
    /**
     * Static cache shared by every caller; only initialize adds to it and nothing here clears it.
     */
    private static ArrayList<Sport> lstSports=new ArrayList<>();

    public static boolean initialize()
    {
        // A non-empty list means an earlier call succeeded, so the download is skipped; an empty
        // list, including after a failed attempt, triggers a new download.
        if(lstSports!=null && lstSports.size()>0)
            return true;    // already initialized


        final Api builder = new ApiMts(MTS_GET_SPORTS_LIST_PATH, false);
        builder.addParam("portal_id", AppMts.getPortalId());
        // The download runs inside a callback given to SplashActivity.attempt, which passes in the
        // DownloadOptions that are set on the builder before downloading.
        JSONArray jsonArray = SplashActivity.attempt(new SplashActivity.iDlAttempter<JSONArray>() {
            @Override
            public JSONArray down(DownloadOptions dlOptions) {
                builder.setDlOptions(dlOptions);
                return builder.downloadAsJsonArray();
            }
        });

        // No array came back; the cache stays empty, so the next call tries again.
        if(jsonArray==null)
            return false;

        // A JSONException ends the loop but keeps the entries already added, so a partly parsed
        // list still counts as success.
        try {
            for(int i=0; i< jsonArray.length(); i++)
            {
                JSONObject json=jsonArray.getJSONObject(i);
                if (json != null) {
                    long mId = 0;
                    String mName = "";
                    FilterGender gender = FilterGender.NOT_FILTERED;
                    String mInternalName = "";

                    if (json.has("Id")) {
                        // getInt limits the id to the int range before it is widened to long.
                        mId = json.getInt("Id");
                    }
                    if (json.has("DisplayName")) {
                        mName = json.getString("DisplayName");
                    }
                    if (json.has("InternalName")) {
                        mInternalName = json.getString("InternalName");
                    }
                    if (json.has("MobileGender")) {
                        // Codes outside 0 to 3 leave the gender at NOT_FILTERED, the same as a
                        // missing field.
                        int val=json.getInt("MobileGender");
                        switch(val){
                            case 0:     // not filtered
                                gender=FilterGender.NOT_FILTERED;
                                break;
                            case 1:     // boys only
                                gender=FilterGender.BOYS;
                                break;
                            case 2:     // girls only
                                gender=FilterGender.GIRLS;
                                break;
                            case 3:     // co-ed
                                gender=FilterGender.COED;
                                break;
                        }
                    }

                    lstSports.add(new Sport(mId, mName, gender, mInternalName));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // True only when at least one sport has been cached.
        return lstSports!=null && lstSports.size()>0;
    }

    private Sport(long mId, String mName, FilterGender gender, String mInternalName) {
        this.mId = mId;
        this.mName = mName;
        this.mGender = gender;
        this.mInternalName = mInternalName;
    }

    public static ArrayList<Sport> getSportsList() {
        return lstSports;
    }

    public static Sport getDefault()
    {
        // A new instance on every call, never an entry of the cached list, so test it with
        // isDefault rather than by reference.
        return new Sport(0, "All Sports", FilterGender.NOT_FILTERED, "All Sports");
    }

    public static Sport getSportById(long id, FilterGender gender)
    {
        for (Sport sport : lstSports)
        {
            // Both id and gender must match, so entries sharing an id but differing in gender are
            // told apart.
            if (sport.mId == id && sport.mGender==gender)
                return sport;
        }

        return null;
    }

    public long getSportId() {
        return mId;
    }

    public String getName()
    {
        return mName;
    }

    public String getInternalName() {
        return mInternalName;
    }

    public FilterGender getGender() {
        return mGender;
    }

    public int getGenderInt() {
        if(mGender==null)
            return 0;
        else
            return mGender.getIntValue();
    }

    public boolean isDefault()
    {
        return (mId == 0 && mGender==FilterGender.NOT_FILTERED);
    }

    /**
     * 1 for a real sport with a positive id, 0 for the "All Sports" default or any non-positive
     * id.
     */
    public int getType() {
        if (mId > 0)
            return 1;

        return 0;
    }
}
