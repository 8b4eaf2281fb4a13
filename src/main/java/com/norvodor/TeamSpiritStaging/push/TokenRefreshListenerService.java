/*
 * Reacts to an Instance ID token refresh by deleting the stored push token and starting
 * RegistrationService to fetch a new one.
 */
package com.norvodor.TeamSpiritStaging.push;

import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.iid.InstanceIDListenerService;

public class TokenRefreshListenerService extends InstanceIDListenerService{
	
	public static final String APP_SETTINGS = "App_Settings";
	public static final String PUSH_TOKEN = "push_token";

	@Override
	public void onTokenRefresh() {
		// Gets called when the push token has changed
		SharedPreferences settings = getSharedPreferences(APP_SETTINGS, MODE_PRIVATE);
		
		SharedPreferences.Editor editor = settings.edit();
		
		// Must happen before starting RegistrationService, which skips fetching while a token is
		// stored; the file and key names must match that class's. apply updates the in-memory
		// preferences at once.
		editor.remove(this.PUSH_TOKEN);
		editor.apply();
		
		Intent i = new Intent(this, RegistrationService.class);
		startService(i);
		
		
	}
	

}
