/*
 * Stand-in for the Adjust attribution SDK: keeps the config it was started with and the events tracked
 * since then, and logs them. Nothing is sent anywhere.
 */
package com.adjust.sdk;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class Adjust {
    private static final String TAG = "Adjust";

    private static AdjustConfig config;
    private static final List<AdjustEvent> events = new ArrayList<AdjustEvent>();
    private static boolean resumed;

    /** Starts tracking for this config; events tracked before it are dropped. */
    public static void onCreate(AdjustConfig config) {
        Adjust.config = config;
        events.clear();
        Log.println(config.getLogLevel().priority, TAG, "started for app " + config.getAppToken()
                + " in " + config.getEnvironment());
    }

    public static void trackEvent(AdjustEvent event) {
        if (config == null) {
            Log.w(TAG, "not started, event ignored: " + event);
            return;
        }
        events.add(event);
        Log.println(config.getLogLevel().priority, TAG, "tracked " + event);
    }

    public static void onResume() {
        resumed = true;
    }

    public static void onPause() {
        resumed = false;
    }

    public static AdjustConfig getConfig() {
        return config;
    }

    /** The events tracked since onCreate, oldest first. */
    public static List<AdjustEvent> getTrackedEvents() {
        return new ArrayList<AdjustEvent>(events);
    }

    public static boolean isResumed() {
        return resumed;
    }
}
