package com.ixdanix.spilsdk.pushnotifications;

import android.content.Context;

/**
 * Whether the user gets push notifications, kept in the SDK's preferences (named after the
 * package) and reported in the app's status.
 */
public class NotificationManager {

    private static final String NOTIFICATIONS = "notificationsEnabled";

    public static void enableNotifications(Context context) {
        setNotificationsEnabled(context, true);
    }

    public static void disableNotifications(Context context) {
        setNotificationsEnabled(context, false);
    }

    public static boolean isNotificationsEnabled(Context context) {
        return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).getBoolean(NOTIFICATIONS, false);
    }

    private static void setNotificationsEnabled(Context context, boolean enabled) {
        context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).edit().putBoolean(NOTIFICATIONS, enabled).commit();
    }
}
