/*
 * Wraps the Facebook SDK behind one shared instance. Init starts the SDK, creates the callback
 * manager and starts a token tracker; login, onActivityResult and StopAccessTokenTracker use those
 * objects, so Init must run first. Login outcomes reach the callbacks registered here only once
 * the hosting activity forwards its results to onActivityResult, and token changes go to the
 * callback stored by StartAccessTokenTracker.
 */
package com.ixdanix.TopLeagueManager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.Arrays;

public class FacebookManager {

    private CallbackManager callbackManager;
    private AccessTokenTracker accessTokenTracker;

    /**
     * Created on the first getInstance call and reused afterwards; nothing resets it.
     */
    private static FacebookManager mInstance = null;
    private FacebookTokenCallback tokenCallback;
    private String LOG_TAG = "FACEBOOK";

    public static FacebookManager getInstance() {
        if (mInstance == null) {
            mInstance = new FacebookManager();
        }
        return mInstance;
    }

    public void Init(Context appContext) {
        FacebookSdk.sdkInitialize(appContext);
        callbackManager = CallbackManager.Factory.create();

        // This default callback only logs; login registers its own callback on the same manager
        // for each request.
        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        Log.i(LOG_TAG, "Logged in to Facebook!");
                    }

                    @Override
                    public void onCancel() {
                        Log.e(LOG_TAG, "Error logging in, Cancelled!");
                    }

                    @Override
                    public void onError(FacebookException exception) {
                        Log.e(LOG_TAG, "Error logging in: " + exception.toString());
                    }
                });

        // AccessTokenTracker starts tracking when it is constructed, so changes are reported from
        // Init onward; the callback reads tokenCallback from the shared instance, which
        // StartAccessTokenTracker must have set before the first change arrives.
        accessTokenTracker = new AccessTokenTracker() {
            @Override
            protected void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken) {
                FacebookManager.getInstance().tokenCallback.onFacebookTokenChanged(currentAccessToken);
            }
        };
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The request id and extension arguments are not used; returns the current token string, or an
     * empty string when no token is present.
     */
    public String getCurrentAccessToken(final int requestId, final SpilSDKEchoExtension extension) {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        return accessToken != null ? accessToken.getToken() : "";
    }

    public void login(final Activity activity, final int requestId, final SpilSDKEchoExtension extension) {
        LoginManager.getInstance().registerCallback(this.callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        extension.onFacebookLoginSuccess(requestId);
                    }

                    @Override
                    public void onCancel() {
                        extension.onFacebookLoginCancel(requestId);
                    }

                    @Override
                    public void onError(FacebookException exception) {
                        extension.onFacebookLoginError(requestId, exception);
                    }
                });
        // Asks only for the email read permission; the outcome arrives later through
        // onActivityResult and the callback registered just above, tagged with this requestId.
        LoginManager.getInstance().logInWithReadPermissions(activity, Arrays.asList("email"));
    }

    /**
     * Only stores the callback; tracking itself already began in Init.
     */
    public void StartAccessTokenTracker(FacebookTokenCallback callback) {
        this.tokenCallback = callback;
    }

    public void StopAccessTokenTracker() {
        this.accessTokenTracker.stopTracking();
    }
}
