/*
 * Callback that FacebookManager's token tracker calls with each new current access token.
 */
package com.ixdanix.TopLeagueManager;

import com.facebook.AccessToken;

interface FacebookTokenCallback {
    public void onFacebookTokenChanged(AccessToken currentAccessToken);
}
