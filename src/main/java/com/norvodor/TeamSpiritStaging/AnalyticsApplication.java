package com.norvodor.TeamSpiritStaging;

import android.app.Application;
import android.content.Context;
import android.support.multidex.MultiDex;
import android.util.Log;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

public class AnalyticsApplication extends Application {
    private Tracker mTracker;
    private String trackerName;

    /**
     * Changes the Google Analytics tracker id while the app is running.
     * This is only used if the id should change dynamically during the usage of the app
     */
    public synchronized void setTrackerName(String name) {
        // This name is read only when the tracker is first created. A name set after the first
        // getDefaultTracker call does not replace the cached tracker.
        trackerName = name;
    }

    /**
     * Retrieves the tracker object from Google Analytics
     * @return tracker
     */
    synchronized public Tracker getDefaultTracker() {
        // The tracker is created once and then reused. Both methods lock this instance, so the
        // name cannot change halfway through creation.
        if (mTracker == null) {
            // Retrieve the GoogleAnalytics instance
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);

            // Check if the tracker id has changed
            if (trackerName == null) {
                // Start the tracker with the id that has been set at build time
                mTracker = analytics.newTracker(R.xml.global_tracker);
            } else {
                // Start the tracker with the id that was set by calling setTrackerName
                Log.d("Application", "Started tracker with id " + trackerName);
                mTracker = analytics.newTracker(trackerName);
            }
        }

        return mTracker;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex.install runs after super.attachBaseContext, which supplies the context it
        // needs. It loads the secondary dex files before other app code runs.
        MultiDex.install(this);
    }
}
