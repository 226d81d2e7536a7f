// Stand-in for com.google.android.gms.analytics.Tracker (play-services-analytics 8.4.0 fails at run time against play-services-basement 18, and newer versions are not served): own code with only the members the app calls; a hit is logged, not sent.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Tracker of one Google Analytics property: holds the parameters set on it and adds them to each hit
 */
public class Tracker {

    private static final String TAG = "GAv4";

    private final Map<String, String> params = new HashMap<String, String>();

    Tracker(String trackingId) {
        params.put("&tid", trackingId);
    }

    /**
     * Sets a parameter sent with every later hit; a null value removes it.
     */
    public void set(String key, String value) {
        if (value == null) {
            params.remove(key);
        } else {
            params.put(key, value);
        }
    }

    public void setScreenName(String screenName) {
        set("&cd", screenName);
    }

    /**
     * Logs the hit: the tracker's parameters with the hit's own ones (a HitBuilder's build()).
     */
    public void send(Map<String, String> hit) {
        Map<String, String> fullHit = new HashMap<String, String>(params);
        fullHit.putAll(hit);
        // Unlike the library's Tracker, which sends the hit, this only logs it.
        Log.d(TAG, "Hit: " + fullHit);
    }
}
