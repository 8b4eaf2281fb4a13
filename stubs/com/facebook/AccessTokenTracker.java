/*
 * Stand-in for the Facebook SDK's AccessTokenTracker: from its creation until stopTracking it hears every
 * change of the current AccessToken.
 */
package com.facebook;

import java.util.ArrayList;
import java.util.List;

/**
 * Started trackers share one static list, and each token change calls them directly on the
 * setter's thread rather than through a broadcast.
 */
public abstract class AccessTokenTracker {
    private static final List<AccessTokenTracker> tracking = new ArrayList<AccessTokenTracker>();

    public AccessTokenTracker() {
        startTracking();
    }

    protected abstract void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken);

    public void startTracking() {
        synchronized (tracking) {
            if (!tracking.contains(this)) {
                tracking.add(this);
            }
        }
    }

    public void stopTracking() {
        synchronized (tracking) {
            tracking.remove(this);
        }
    }

    static void currentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken) {
        List<AccessTokenTracker> trackers;
        synchronized (tracking) {
            trackers = new ArrayList<AccessTokenTracker>(tracking);
        }
        for (AccessTokenTracker tracker : trackers) {
            tracker.onCurrentAccessTokenChanged(oldAccessToken, currentAccessToken);
        }
    }
}
