/*
 * Installs MultiDex while the application attaches and lazily builds one shared Google Analytics
 * tracker. setTrackerName only matters if it is called before the first getDefaultTracker; once
 * the tracker exists it is returned unchanged.
 */
package com.ixdanix.TopLeagueManager;

import android.app.Application;
import android.content.Context;
import android.support.multidex.MultiDex;
import android.util.Log;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

public class AnalyticsApplication extends Application {
	
	private Tracker mTracker;
	private String trackerName;
	
	public synchronized void setTrackerName(String trackerName){
		this.trackerName = trackerName;
	}
	
    /**
     * Gets the default {@link Tracker} for this {@link Application}.
     * @return tracker
     */
    synchronized public Tracker getDefaultTracker() {
        // Built once. Without a name, the tracker comes from the global_tracker XML resource;
        // otherwise it comes from the given tracking id.
        if (mTracker == null) {
	        GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
	        // Without a tracker name, create the tracker from global_tracker.xml
	        if(this.trackerName == null)
		        mTracker = analytics.newTracker(R.xml.global_tracker);
	        else{
		        Log.d("Application", "Started tracker with id " + this.trackerName);
		        mTracker = analytics.newTracker(this.trackerName);
	        }
        }
        return mTracker;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs after super so the base context is attached before MultiDex loads the secondary dex
        // files.
        MultiDex.install(this);
    }
}
