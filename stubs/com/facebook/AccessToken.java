/*
 * Stand-in for the Facebook SDK's AccessToken: a signed-in user's token and id, and the current one, whose
 * changes the running AccessTokenTrackers hear.
 */
package com.facebook;

public final class AccessToken {
    private static AccessToken current;

    private final String token;
    private final String userId;

    public AccessToken(String token, String userId) {
        this.token = token;
        this.userId = userId;
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }

    public static synchronized AccessToken getCurrentAccessToken() {
        return current;
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        AccessToken old;
        synchronized (AccessToken.class) {
            old = current;
            current = accessToken;
        }
        if (old != accessToken) {
            AccessTokenTracker.currentAccessTokenChanged(old, accessToken);
        }
    }
}
