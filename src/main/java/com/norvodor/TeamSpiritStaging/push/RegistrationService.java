/*
 * Fetches a GCM registration token on the IntentService worker thread and keeps it in the private
 * "App_Settings" preferences under "push_token". A token is requested only when none is stored. So
 * one is fetched once, until TokenRefreshListenerService deletes it and starts this service again.
 */
package com.norvodor.TeamSpiritStaging.push;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.gms.iid.InstanceID;
import com.norvodor.TeamSpiritStaging.R;

public class RegistrationService extends IntentService{
	
	public static final String APP_SETTINGS = "App_Settings";
	public static final String PUSH_TOKEN = "push_token";
	
	String registrationToken = "";

	public RegistrationService(){
		super("RegistrationService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		InstanceID instanceID = InstanceID.getInstance(this);
		try {
			
			SharedPreferences settings = getSharedPreferences(APP_SETTINGS, MODE_PRIVATE);
			
			String id = settings.getString(this.PUSH_TOKEN, null);
			
			// getToken blocks on the network, so it runs here off the main thread. If it throws,
			// the exception is logged and nothing is saved, so the next start tries again.
			if(id == null){
				registrationToken = instanceID.getToken(getString(R.string.gcm_defaultSenderId), "GCM");
				Log.i("Registration Token", "Token received");
				Log.i("Registration Token", "id: " + getString(R.string.gcm_defaultSenderId));
				
				// save token as shared preference
				SharedPreferences.Editor editor = settings.edit();
				
				editor.putString(this.PUSH_TOKEN, registrationToken);
				editor.commit();
			}
			
		}catch(Exception e){
			Log.d("Registration Token", e.toString());
		}
	}
	
	/**
	 * Saves the last fetched token only if the preference is still empty.
	 */
	private void checkSavedToken(){
		SharedPreferences settings = getSharedPreferences(APP_SETTINGS, MODE_PRIVATE);
		
		String token = settings.getString(this.PUSH_TOKEN, null);
		
		if(token == null){
			SharedPreferences.Editor editor = settings.edit();
			
			editor.putString(this.PUSH_TOKEN, this.registrationToken);
			editor.commit();
		}
	}
    
	
	
}
