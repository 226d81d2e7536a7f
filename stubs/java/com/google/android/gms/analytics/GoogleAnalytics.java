// Stand-in for com.google.android.gms.analytics.GoogleAnalytics (play-services-analytics 8.4.0 fails at run time against play-services-basement 18, and newer versions are not served): own code with only the members the app calls; its trackers send nothing.
package com.google.android.gms.analytics;

import android.content.Context;

/**
 * Makes the trackers for Google Analytics property ids
 */
public final class GoogleAnalytics {

    private static GoogleAnalytics instance;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    /**
     * Unlike the library's trackers, this one only logs hits.
     */
    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }
}
