package com.ixdanix.spilsdk.utils.session;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * The app's sessions, kept in the SDK's preferences (named after the package): the id of the
 * running session and the total time, in seconds, that the app has been open across sessions.
 */
public class DeviceUtil {

    private static final String SESSION_ID = "sessionId";
    private static final String SESSION_START = "sessionStart";
    private static final String TOTAL_TIME_OPEN = "totalTimeOpen";

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    }

    /**
     * Starts a session with a new id, unless one is running.
     */
    public static void startSession(Context context) {
        SharedPreferences preferences = getPreferences(context);
        if (preferences.getString(SESSION_ID, null) == null) {
            preferences.edit()
                    .putString(SESSION_ID, UUID.randomUUID().toString())
                    .putLong(SESSION_START, System.currentTimeMillis())
                    .commit();
        }
    }

    /**
     * Ends the running session and adds its length to the total time open.
     */
    public static void stopSession(Context context) {
        SharedPreferences preferences = getPreferences(context);
        if (preferences.getString(SESSION_ID, null) != null) {
            preferences.edit()
                    .putLong(TOTAL_TIME_OPEN, getTotalTimeOpen(context))
                    .remove(SESSION_ID)
                    .remove(SESSION_START)
                    .commit();
        }
    }

    /**
     * @return the id of the running session, or null when none is running
     */
    public static String getSessionId(Context context) {
        return getPreferences(context).getString(SESSION_ID, null);
    }

    /**
     * @return the seconds the app has been open, the running session included
     */
    public static long getTotalTimeOpen(Context context) {
        SharedPreferences preferences = getPreferences(context);
        long total = preferences.getLong(TOTAL_TIME_OPEN, 0);
        if (preferences.getString(SESSION_ID, null) != null) {
            total += (System.currentTimeMillis() - preferences.getLong(SESSION_START, 0)) / 1000;
        }
        return total;
    }
}
