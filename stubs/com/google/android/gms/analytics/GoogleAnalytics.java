/*
 * Stand-in for Google Analytics: hands out trackers and keeps, in order, every hit they send (nothing
 * leaves the device). One instance per application.
 */
package com.google.android.gms.analytics;

import android.content.Context;
import android.content.res.XmlResourceParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

public class GoogleAnalytics {
    private static GoogleAnalytics instance;

    private final Context context;
    private final List<Map<String, String>> sentHits = new ArrayList<Map<String, String>>();

    private GoogleAnalytics(Context context) {
        this.context = context;
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        Context application = context.getApplicationContext();
        if (instance == null || instance.context != application) {
            instance = new GoogleAnalytics(application);
        }
        return instance;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(this, trackingId);
    }

    /** A tracker whose id is the string "ga_trackingId" of the given XML resource. */
    public Tracker newTracker(int configResId) {
        String trackingId = null;
        XmlResourceParser parser = context.getResources().getXml(configResId);
        try {
            for (int type = parser.getEventType(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
                if (type == XmlPullParser.START_TAG && parser.getName().equals("string")
                        && "ga_trackingId".equals(parser.getAttributeValue(null, "name"))) {
                    trackingId = parser.nextText().trim();
                }
            }
        } catch (Exception e) {
            throw new IllegalArgumentException("Cannot read tracker configuration " + configResId, e);
        } finally {
            parser.close();
        }
        return new Tracker(this, trackingId);
    }

    /** The hits sent so far by this application's trackers, oldest first. */
    public synchronized List<Map<String, String>> getSentHits() {
        return new ArrayList<Map<String, String>>(sentHits);
    }

    synchronized void keep(Map<String, String> hit) {
        sentHits.add(hit);
    }
}
