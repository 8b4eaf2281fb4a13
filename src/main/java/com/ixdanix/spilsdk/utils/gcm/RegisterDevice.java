package com.ixdanix.spilsdk.utils.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.gms.iid.InstanceID;
import com.ixdanix.spilsdk.SpilSdk;
import com.ixdanix.spilsdk.events.Event;
import com.ixdanix.spilsdk.pushnotifications.NotificationManager;

import java.util.UUID;

/**
 * The device's identity for the SDK: its id, its GCM registration and its status report.
 */
public class RegisterDevice {

    private static final String TAG = "SpilSDK";
    private static final String UID = "uid";

    /**
     * @return the device id, made on first use and kept in the SDK's preferences
     */
    public static String getSharedUID(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        String uid = preferences.getString(UID, null);
        if (uid == null) {
            uid = UUID.randomUUID().toString();
            preferences.edit().putString(UID, uid).commit();
        }
        return uid;
    }

    /**
     * Gets a GCM token for the project in the background and keeps it, so that later events carry
     * it as gcmId.
     */
    public static void register(final Context context, final String projectID) {
        new Thread(new Runnable() {
            public void run() {
                try {
                    String token = InstanceID.getInstance(context).getToken(projectID, "GCM");
                    GCMUtils.storeGCMID(context, token);
                    Log.i(TAG, "device registered");
                } catch (Exception e) {
                    Log.e(TAG, "device registration failed: " + e);
                }
            }
        }).start();
    }

    /**
     * Sends the appStatus event, which tells whether notifications are enabled.
     */
    public static void reportAppStatus(Context context) {
        Event event = new Event();
        event.setName("appStatus");
        event.addData("notifications", NotificationManager.isNotificationsEnabled(context));
        SpilSdk.getInstance(context).trackEvent(event);
    }
}
