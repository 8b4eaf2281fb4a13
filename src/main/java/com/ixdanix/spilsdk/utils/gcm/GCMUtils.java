package com.ixdanix.spilsdk.utils.gcm;

import android.content.Context;

/**
 * Keeps the device's GCM token in the SDK's preferences (named after the package).
 */
public class GCMUtils {

    private static final String GCM_ID = "gcmId";

    /**
     * @return the kept token, or null before the device has been registered
     */
    public static String getGCMID(Context context) {
        return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).getString(GCM_ID, null);
    }

    public static void storeGCMID(Context context, String gcmId) {
        context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).edit().putString(GCM_ID, gcmId).commit();
    }
}
