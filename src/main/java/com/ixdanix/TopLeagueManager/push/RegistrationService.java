/*
 * Fetches a Google Cloud Messaging registration token on the IntentService worker thread and
 * stores it in the "App_Settings" preferences under "push_token". It fetches only while no token
 * is stored. TokenRefreshListenerService removes that key and starts this service again, which
 * forces a fresh fetch.
 */
package com.ixdanix.TopLeagueManager.push;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.gms.iid.InstanceID;
import com.ixdanix.TopLeagueManager.R;

public class RegistrationService extends IntentService {

    /**
     * These keys must match the copies in TokenRefreshListenerService, because both classes
     * address the same preference entry.
     */
    public static final String PUSH_TOKEN = "push_token";
    public static final String APP_SETTINGS = "App_Settings";
    /**
     * Holds the token from the last fetch; it stays empty until getToken succeeds.
     */
    String registrationToken = "";

    public RegistrationService() {
        super("RegistrationService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // getToken blocks on network I/O, which is allowed here because onHandleIntent runs off
        // the main thread.
        InstanceID instanceID = InstanceID.getInstance(this);
        try{

            SharedPreferences settings =
                    getSharedPreferences(APP_SETTINGS, MODE_PRIVATE);

            String id = settings.getString(PUSH_TOKEN, null);
            // A stored token suppresses any fetch, so a refresh only happens after the key is
            // removed.
            if(id == null) {
                    registrationToken = instanceID.getToken(getString(R.string.gcm_defaultSenderId),
                            "GCM");

                    Log.i("Registration Token", "token received");
                Log.i("Registration Token", "id: "+ getString(R.string.gcm_defaultSenderId));
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putString(PUSH_TOKEN, registrationToken);
                    // commit writes synchronously, which is acceptable on this worker thread.
                    editor.commit();
            }
        }catch (Exception e){
            // Any failure is only logged and nothing is stored, so the next start of the service
            // tries again.
            Log.d("Registration Token", e.toString());
        }
    }

    private void checkSavedToken(){
        SharedPreferences settings = getSharedPreferences(APP_SETTINGS, MODE_PRIVATE);
        String id = settings.getString(PUSH_TOKEN, null);
        if(id == null) {
            SharedPreferences.Editor editor = settings.edit();
            editor.putString(PUSH_TOKEN, registrationToken);
            editor.commit();
        }
    }
}
