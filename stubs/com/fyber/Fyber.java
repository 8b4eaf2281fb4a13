/*
 * Stand-in for the Fyber ad SDK: start keeps the app id, security token and targeting parameters;
 * once started, a show of a known format displays an ad and closes it at once, paying the reward of
 * a rewarded video.
 */
package com.fyber;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class Fyber {

    public static final String REWARD_VIDEO = "rewardVideo";
    public static final String INTERSTITIAL = "interstitial";
    /** Virtual currency that one watched rewarded video pays. */
    public static final int VIDEO_REWARD = 1;

    private static Fyber started;

    private final String appId;
    private String securityToken;
    private Map<String, String> parameters = new HashMap<String, String>();

    private Fyber(String appId) {
        this.appId = appId;
    }

    public static Fyber with(String appId, Context context) {
        return new Fyber(appId);
    }

    public Fyber withSecurityToken(String securityToken) {
        this.securityToken = securityToken;
        return this;
    }

    public Fyber withParameters(Map<String, String> parameters) {
        this.parameters = new HashMap<String, String>(parameters);
        return this;
    }

    public void start() {
        started = this;
    }

    /** The last started app, or null before any start. */
    public static Fyber getStarted() {
        return started;
    }

    public String getAppId() {
        return appId;
    }

    public String getSecurityToken() {
        return securityToken;
    }

    public Map<String, String> getParameters() {
        return parameters;
    }

    public interface AdListener {
        /** The ad was shown and closed; reward is the currency it paid, 0 for none. */
        void onAdClosed(String adType, int reward);

        void onAdNotAvailable(String adType);
    }

    public static void show(String adType, AdListener listener) {
        if (started == null || !(REWARD_VIDEO.equals(adType) || INTERSTITIAL.equals(adType))) {
            listener.onAdNotAvailable(adType);
            return;
        }
        listener.onAdClosed(adType, REWARD_VIDEO.equals(adType) ? VIDEO_REWARD : 0);
    }
}
