/*
 * Adds a schedule id to the shared standing type and parses standings from org.json values. The
 * single-object parser lets Standing fill the common fields into a new TeamStanding, then requires
 * "ScheduleId". The array parser keeps each object that parses and skips any that return null.
 */
package com.quavazo.mynews360.mtslogic;

import com.quavazo.mynews360.mtsapi.Standing;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class TeamStanding extends Standing {

    private long mScheduleId = 0;

    public long getScheduleId() {
        return mScheduleId;
    }

    protected static TeamStanding parse(JSONObject jso) {
        if (jso == null) return null;

        TeamStanding stand = Standing.parse(jso, new TeamStanding());
        if (stand == null) return null;

        long scheduleId;
        try {
            // When ScheduleId is missing or not numeric, the whole standing is rejected rather
            // than kept with id 0.
            scheduleId = jso.getLong("ScheduleId");
        }
        catch (Exception ex) {
            return null;
        }
        stand.mScheduleId = scheduleId;
        return stand;
    }
    public static ArrayList<TeamStanding> parse(JSONArray jsa) {
        if (jsa == null) return null;

        ArrayList<TeamStanding> result = new ArrayList<>();
        try {
            TeamStanding stand;
            for (int i = 0; i < jsa.length(); i++) {
                stand = parse(jsa.getJSONObject(i));
                if (stand != null) result.add(stand);
            }
        }
        catch (Exception ex) {
            // An error while reading the array itself, such as an element that is not an object,
            // discards every standing parsed so far and returns null.
            return null;
        }
        return result;
    }
}
