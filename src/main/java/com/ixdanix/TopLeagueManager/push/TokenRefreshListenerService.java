package com.ixdanix.TopLeagueManager.push;

import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.iid.InstanceIDListenerService;

public class TokenRefreshListenerService extends InstanceIDListenerService{
    public static final String PUSH_TOKEN = "push_token";
    public static final String APP_SETTINGS = "App_Settings";
    @Override
    public void onTokenRefresh() {
        SharedPreferences currentInfo = getSharedPreferences(APP_SETTINGS, 0);
        SharedPreferences.Editor myToken = currentInfo.edit();
        // The stale token is dropped first so RegistrationService finds none stored and fetches a
        // new one.
        myToken.remove(PUSH_TOKEN);
        myToken.apply();
        Intent i = new Intent(this, RegistrationService.class);
        startService(i);
    }
}
