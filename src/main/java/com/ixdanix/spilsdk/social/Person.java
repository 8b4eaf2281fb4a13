package com.ixdanix.spilsdk.social;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The device user's social network account, kept in preferences by SpilSocialActivity.
 */
public class Person {

    private static final String TAG = "SpilSDK";
    private static final String PREFS = "Spil_Social";
    private static final String NETWORK_NAME = "networkName";
    private static final String USER_ID = "userId";

    /**
     * Keeps the signed-in user, replacing the one kept before
     * @param networkName the social network the user signed in to
     * @param userId the user's id on that network
     */
    public static void save(Context context, String networkName, String userId) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString(NETWORK_NAME, networkName)
                .putString(USER_ID, userId)
                .commit();
    }

    /**
     * Forgets the kept user
     */
    public static void clear(Context context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().commit();
    }

    /**
     * The kept user as JSON, "{}" when there is none
     */
    public static String convertToJson(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        JSONObject person = new JSONObject();
        try {
            if (prefs.contains(USER_ID)) {
                person.put(NETWORK_NAME, prefs.getString(NETWORK_NAME, null));
                person.put(USER_ID, prefs.getString(USER_ID, null));
            }
        } catch (JSONException e) {
            Log.e(TAG, e.toString());
        }
        return person.toString();
    }
}
