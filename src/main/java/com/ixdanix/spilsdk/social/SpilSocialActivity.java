/*
 * Runs a social-network action from its intent and then closes itself. For Facebook login,
 * onCreate sets up the Facebook SDK and a callback, then starts the sign-in and leaves the
 * activity open. The sign-in screen's result reaches onActivityResult, which passes it to the
 * CallbackManager; that fires onSuccess, onCancel or onError, and each of these finishes the
 * activity. Logout and unsupported requests finish straight away in onCreate.
 */
package com.ixdanix.spilsdk.social;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.Arrays;

/**
 * Carries out SpilSdkBase.interactWithSocialNetwork: the extras networkName and action say what to do.
 * Facebook "login" signs in and keeps the user as the Person, "logout" forgets it; then it finishes.
 */
public class SpilSocialActivity extends Activity {

    private final String TAG = "SpilSocial";
    /**
     * Set only for a login request; it stays null otherwise.
     */
    private CallbackManager callbackManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String networkName = getIntent().getStringExtra("networkName");
        String action = getIntent().getStringExtra("action");

        // The literal is the receiver of equals, so a missing extra (null) falls through to the
        // warning instead of throwing.
        if ("facebook".equals(networkName) && "login".equals(action)) {
            // Initialized before the CallbackManager and LoginManager are used.
            FacebookSdk.sdkInitialize(getApplicationContext());
            callbackManager = CallbackManager.Factory.create();
            LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
                @Override
                public void onSuccess(LoginResult loginResult) {
                    // Keeps the access token's user id under the network name "facebook".
                    Person.save(SpilSocialActivity.this, "facebook", loginResult.getAccessToken().getUserId());
                    finish();
                }

                @Override
                public void onCancel() {
                    Log.d(TAG, "Facebook login cancelled");
                    finish();
                }

                @Override
                public void onError(FacebookException exception) {
                    Log.e(TAG, "Facebook login error: " + exception.getMessage());
                    finish();
                }
            });
            // Finishes once the sign-in screen's result has come back
            LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile"));
            // Returning here skips the finish below, so the activity stays open until a callback
            // ends it.
            return;
        }

        if ("facebook".equals(networkName) && "logout".equals(action)) {
            LoginManager.getInstance().logOut();
            // Clears every value in the Person's preferences, not only the user id.
            Person.clear(this);
        } else {
            // The kept Person is left unchanged.
            Log.w(TAG, "Unsupported social network action: " + networkName + " " + action);
        }
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Null when the activity was not started for a login, so such results are ignored.
        if (callbackManager != null) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }
}
