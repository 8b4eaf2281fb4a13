/*
 * Stand-in for the Facebook SDK's LoginManager: starts the sign-in screen (FacebookActivity) for a result;
 * that result, handed to a CallbackManager, sets the current AccessToken and tells the callback.
 */
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.CallbackManagerImpl;
import com.facebook.FacebookActivity;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.ArrayList;
import java.util.Collection;

public class LoginManager {
    /** Request code of the sign-in screen. */
    public static final int REQUEST_CODE = 0xFB01;
    /** Extras of the sign-in request and of its result. A result without a token is a cancel. */
    public static final String EXTRA_PERMISSIONS = "permissions";
    public static final String EXTRA_ACCESS_TOKEN = "access_token";
    public static final String EXTRA_USER_ID = "user_id";
    public static final String EXTRA_ERROR = "error";

    private static LoginManager instance;

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        ((CallbackManagerImpl) callbackManager).registerCallback(REQUEST_CODE, new CallbackManagerImpl.Callback() {
            @Override
            public boolean onActivityResult(int resultCode, Intent data) {
                if (data != null && data.hasExtra(EXTRA_ERROR)) {
                    callback.onError(new FacebookException(data.getStringExtra(EXTRA_ERROR)));
                } else if (resultCode == Activity.RESULT_OK && data != null && data.hasExtra(EXTRA_ACCESS_TOKEN)) {
                    AccessToken accessToken = new AccessToken(data.getStringExtra(EXTRA_ACCESS_TOKEN),
                            data.getStringExtra(EXTRA_USER_ID));
                    AccessToken.setCurrentAccessToken(accessToken);
                    callback.onSuccess(new LoginResult(accessToken));
                } else {
                    callback.onCancel();
                }
                return true;
            }
        });
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        Intent intent = new Intent(activity, FacebookActivity.class);
        intent.putStringArrayListExtra(EXTRA_PERMISSIONS, new ArrayList<String>(permissions));
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }
}
