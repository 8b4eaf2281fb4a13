/*
 * Receives Google Cloud Messaging downstream messages; the handler takes no action on them.
 */
package com.ixdanix.TopLeagueManager.push;

import android.os.Bundle;

import com.google.android.gms.gcm.GcmListenerService;

public class NotificationsListenerService extends GcmListenerService {

    @Override
    public void onMessageReceived(String from, Bundle data) {
    }
}
