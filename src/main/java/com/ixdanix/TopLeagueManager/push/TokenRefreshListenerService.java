/*
 * Reacts to an instance ID token refresh by dropping the stored "push_token" and starting
 * RegistrationService. Because the key is now missing, that service's null check passes and it
 * fetches a new token.
 */
package com.ixdanix.TopLeagueManager.push;

import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.iid.InstanceIDListenerService;

public class TokenRefreshListenerService extends InstanceIDListenerService{
    public static final String PUSH_TOKEN = "push_token";
    public static final String APP_SETTINGS = "App_Settings";
    @Override
    public void onTokenRefresh() {
        SharedPreferences settings = getSharedPreferences(APP_SETTINGS, MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // The key is removed before the service starts. apply updates the in-memory preferences at
        // once, so the service already sees the key as missing.
        editor.remove(PUSH_TOKEN);
        editor.apply();
        Intent i = new Intent(this, RegistrationService.class);
        startService(i);
    }
}
