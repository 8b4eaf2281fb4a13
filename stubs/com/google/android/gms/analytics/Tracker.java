/*
 * Stand-in for Google Analytics' Tracker: each hit it sends is stamped with the tracker's id and current
 * screen name, logged, and kept by its GoogleAnalytics instance.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class Tracker {
    private final GoogleAnalytics analytics;
    private final String trackingId;
    private String screenName;

    Tracker(GoogleAnalytics analytics, String trackingId) {
        this.analytics = analytics;
        this.trackingId = trackingId;
    }

    public String getTrackingId() {
        return trackingId;
    }

    /** Kept for every later hit until changed; null clears it. */
    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<String, String>(params);
        hit.put("trackingId", trackingId);
        if (screenName != null) {
            hit.put("screenName", screenName);
        }
        Log.i("GoogleAnalytics", "Hit sent: " + hit);
        analytics.keep(hit);
    }
}
