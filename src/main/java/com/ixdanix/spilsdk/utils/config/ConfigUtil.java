package com.ixdanix.spilsdk.utils.config;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the game's config from the backend's config response in the SDK's preferences (named
 * after the package).
 */
public class ConfigUtil {

    private static final String CONFIG = "config";

    public static void processConfigJSON(String configJSON, Context context) {
        context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).edit().putString(CONFIG, configJSON).commit();
    }

    /**
     * @return the kept config as JSON text, or null when none has been received
     */
    public static String getConfigAll(Context context) {
        return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).getString(CONFIG, null);
    }

    /**
     * @return the config value under key as text, or null when absent
     */
    public static String getConfigValue(String key, Context context) {
        String config = getConfigAll(context);
        if (config == null) {
            return null;
        }
        try {
            return new JSONObject(config).optString(key, null);
        } catch (JSONException e) {
            return null;
        }
    }
}
