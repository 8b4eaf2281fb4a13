/*
 * Stand-in for the Chartboost ad SDK: a session started with an app id caches an ad for a location when
 * asked and shows it later, telling the delegate each step. Nothing is fetched from a network.
 */
package com.chartboost.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.chartboost.sdk.Libraries.CBLogging;
import com.chartboost.sdk.Model.CBError;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class Chartboost {
    private static final String TAG = "Chartboost";
    /** What a rewarded video pays when it is watched to the end. */
    private static final int VIDEO_REWARD = 10;

    private static String appId;
    private static ChartboostDelegate delegate = new ChartboostDelegate() {
    };
    private static CBLogging.Level loggingLevel = CBLogging.Level.NONE;
    private static final Set<String> interstitials = new HashSet<String>();
    private static final Set<String> rewardedVideos = new HashSet<String>();
    private static final List<String> lifecycleCalls = new ArrayList<String>();
    private static Ad showing;

    private static class Ad {
        final String location;
        final boolean video;

        Ad(String location, boolean video) {
            this.location = location;
            this.video = video;
        }
    }

    /** Starts a new session: no ad cached or showing. Readiness is reported once the main thread runs. */
    public static void startWithAppId(Activity activity, String appId, String appSignature) {
        Chartboost.appId = appId;
        interstitials.clear();
        rewardedVideos.clear();
        lifecycleCalls.clear();
        showing = null;
        log("started for app " + appId);
        post(new Runnable() {
            public void run() {
                delegate.didInitialize();
            }
        });
    }

    public static void setLoggingLevel(CBLogging.Level level) {
        loggingLevel = level;
    }

    public static void setDelegate(ChartboostDelegate delegate) {
        Chartboost.delegate = delegate;
    }

    public static void cacheInterstitial(String location) {
        if (delegate.shouldRequestInterstitial(location)) {
            interstitials.add(location);
            log("cached interstitial " + location);
            delegate.didCacheInterstitial(location);
        }
    }

    public static void cacheRewardedVideo(String location) {
        if (delegate.shouldRequestRewardedVideo(location)) {
            rewardedVideos.add(location);
            log("cached rewarded video " + location);
            delegate.didCacheRewardedVideo(location);
        }
    }

    /** Shows the cached interstitial; it stays on screen until the back button or a click closes it. */
    public static void showInterstitial(String location) {
        if (!interstitials.contains(location)) {
            log("no interstitial cached for " + location);
            delegate.didFailToLoadInterstitial(location, CBError.CBImpressionError.NO_AD_FOUND);
        } else if (delegate.shouldDisplayInterstitial(location)) {
            interstitials.remove(location);
            showing = new Ad(location, false);
            delegate.didDisplayInterstitial(location);
        }
    }

    /** Shows the cached video; it plays while the main thread runs, then pays its reward and closes. */
    public static void showRewardedVideo(final String location) {
        if (!rewardedVideos.contains(location)) {
            log("no rewarded video cached for " + location);
            delegate.didFailToLoadRewardedVideo(location, CBError.CBImpressionError.NO_AD_FOUND);
        } else if (delegate.shouldDisplayRewardedVideo(location)) {
            rewardedVideos.remove(location);
            delegate.willDisplayVideo(location);
            final Ad video = new Ad(location, true);
            showing = video;
            delegate.didDisplayRewardedVideo(location);
            post(new Runnable() {
                public void run() {
                    // A video closed before its end pays nothing.
                    if (showing == video) {
                        delegate.didCompleteRewardedVideo(location, VIDEO_REWARD);
                        close();
                    }
                }
            });
        }
    }

    /** Closes the ad on screen, if any; says whether it did. */
    public static boolean onBackPressed() {
        if (showing == null) {
            return false;
        }
        close();
        return true;
    }

    /** The user taps the ad on screen, which closes it; says whether an ad was showing. */
    public static boolean clickAd() {
        if (showing == null) {
            return false;
        }
        if (showing.video) {
            delegate.didClickRewardedVideo(showing.location);
        } else {
            delegate.didClickInterstitial(showing.location);
        }
        close();
        return true;
    }

    private static void close() {
        Ad ad = showing;
        showing = null;
        log("closed ad at " + ad.location);
        if (ad.video) {
            delegate.didCloseRewardedVideo(ad.location);
            delegate.didDismissRewardedVideo(ad.location);
        } else {
            delegate.didCloseInterstitial(ad.location);
            delegate.didDismissInterstitial(ad.location);
        }
    }

    public static void onCreate(Activity activity) {
        lifecycleCalls.add("onCreate");
    }

    public static void onStart(Activity activity) {
        lifecycleCalls.add("onStart");
    }

    public static void onResume(Activity activity) {
        lifecycleCalls.add("onResume");
    }

    public static void onPause(Activity activity) {
        lifecycleCalls.add("onPause");
    }

    public static void onStop(Activity activity) {
        lifecycleCalls.add("onStop");
    }

    public static void onDestroy(Activity activity) {
        lifecycleCalls.add("onDestroy");
    }

    public static String getAppId() {
        return appId;
    }

    /** The activity lifecycle calls taken since the session started, oldest first. */
    public static List<String> getLifecycleCalls() {
        return new ArrayList<String>(lifecycleCalls);
    }

    private static void post(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }

    private static void log(String message) {
        if (loggingLevel == CBLogging.Level.ALL) {
            Log.d(TAG, message);
        }
    }
}
