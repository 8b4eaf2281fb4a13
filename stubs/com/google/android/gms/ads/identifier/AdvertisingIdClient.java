/*
 * Stand-in for Google Play services' advertising id: this device's id, one random id made on first
 * use and kept in the app's preferences.
 */
package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.util.UUID;

public class AdvertisingIdClient {

    private static final String PREFS = "com.google.android.gms.ads.identifier";
    private static final String KEY_ID = "advertisingId";

    private static Exception failure;

    /** Makes the id service fail with this exception (IOException or a Play services one); null mends it. */
    public static void setFailure(Exception exception) {
        failure = exception;
    }

    public static Info getAdvertisingIdInfo(Context context)
            throws IOException, GooglePlayServicesNotAvailableException, GooglePlayServicesRepairableException {
        if (failure instanceof IOException) {
            throw (IOException) failure;
        } else if (failure instanceof GooglePlayServicesNotAvailableException) {
            throw (GooglePlayServicesNotAvailableException) failure;
        } else if (failure instanceof GooglePlayServicesRepairableException) {
            throw (GooglePlayServicesRepairableException) failure;
        }
        SharedPreferences preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String id = preferences.getString(KEY_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            preferences.edit().putString(KEY_ID, id).apply();
        }
        return new Info(id);
    }

    public static class Info {
        private final String id;

        public Info(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }
}
