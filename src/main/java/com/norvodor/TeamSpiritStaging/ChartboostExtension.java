/*
 * Bridges JavaScript requests to the Chartboost ad SDK and reports the SDK's ad events back to the
 * page. handleMessage stores each request by response id and runs the command on the UI thread,
 * where "init" starts the SDK once and the cache and show commands act on the "Default" location.
 * A ChartboostDelegate built in the constructor turns SDK events into triggerCallback calls sent
 * through the main activity's sendJavascript. The initialized flag is the shared state that gates
 * everything else: lifecycle methods forward to Chartboost only after init has run.
 */
package com.norvodor.TeamSpiritStaging;

import android.app.Activity;
import android.util.Log;

import com.ixdanix.TopLeagueManager.ExtensionActivity;
import com.ixdanix.TopLeagueManager.ExtensionError;
import com.ixdanix.TopLeagueManager.MainActivity;
import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.ChartboostDelegate;
import com.chartboost.sdk.Libraries.CBLogging;
import com.chartboost.sdk.Model.CBError;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ChartboostExtension extends ExtensionActivity {
    private String LOG_TAG = "ChartBoostExtension";
    private static String name = "wrapperChartboost";

    /**
     * Passed to every Chartboost call, and used both to run commands on the UI thread and to send
     * JavaScript back.
     */
    public MainActivity mainActivity;
    /**
     * Set once initializeChartboost has run; it blocks a second start and gates every lifecycle
     * forward below.
     */
    private boolean initialized = false;

    /**
     * Built in the constructor but handed to Chartboost only during init, so no SDK events reach
     * JavaScript before that.
     */
    private ChartboostDelegate delegate;

    public ChartboostExtension(String jsAPI, MainActivity mainActivity) {
        super(name, jsAPI);
        this.mainActivity = mainActivity;
        // Gives this instance an empty response map; handleMessage puts each incoming request into
        // it.
        this.storedResponses = new HashMap<>();

        // Each did or will override calls the base method first and then forwards the event name
        // and location to JavaScript; the should overrides only return the base decision, so
        // Chartboost's default request and display rules apply.
        this.delegate = new ChartboostDelegate() {
            @Override
            public boolean shouldRequestInterstitial(String location) {
                return super.shouldRequestInterstitial(location);
            }

            @Override
            public boolean shouldDisplayInterstitial(String location) {
                return super.shouldDisplayInterstitial(location);
            }

            @Override
            public void didCacheInterstitial(String location) {
                super.didCacheInterstitial(location);
                sendCallback("didCacheInterstital", location);
            }

            @Override
            public void didFailToLoadInterstitial(String location, CBError.CBImpressionError error) {
                super.didFailToLoadInterstitial(location, error);
                sendCallback("didFailToLoadInterstitial", location);
            }

            @Override
            public void didDismissInterstitial(String location) {
                super.didDismissInterstitial(location);
                sendCallback("didDismissInterstitial", location);
            }

            @Override
            public void didCloseInterstitial(String location) {
                super.didCloseInterstitial(location);
                sendCallback("didCloseInterstitial", location);
            }

            @Override
            public void didClickInterstitial(String location) {
                super.didClickInterstitial(location);
                sendCallback("didClickInterstitial", location);
            }

            @Override
            public void didDisplayInterstitial(String location) {
                super.didDisplayInterstitial(location);
                sendCallback("didDisplayInterstitial", location);
            }

            @Override
            public boolean shouldRequestMoreApps(String location) {
                return super.shouldRequestMoreApps(location);
            }

            @Override
            public void didCacheMoreApps(String location) {
                super.didCacheMoreApps(location);
                sendCallback("didCacheMoreApps", location);
            }

            @Override
            public boolean shouldDisplayMoreApps(String location) {
                return super.shouldDisplayMoreApps(location);
            }

            @Override
            public void didFailToLoadMoreApps(String location, CBError.CBImpressionError error) {
                super.didFailToLoadMoreApps(location, error);
                sendCallback("didFailToLoadMoreApps", location);
            }

            @Override
            public void didDismissMoreApps(String location) {
                super.didDismissMoreApps(location);
                sendCallback("didDismissMoreApps", location);
            }

            @Override
            public void didCloseMoreApps(String location) {
                super.didCloseMoreApps(location);
                sendCallback("didCloseMoreApps", location);
            }

            @Override
            public void didClickMoreApps(String location) {
                super.didClickMoreApps(location);
                sendCallback("didClickMoreApps", location);
            }

            @Override
            public void didDisplayMoreApps(String location) {
                super.didDisplayMoreApps(location);
                sendCallback("didDisplayMoreApps", location);
            }

            // Click failures and confirmation pauses are passed to the base class only and are not
            // forwarded to JavaScript.
            @Override
            public void didFailToRecordClick(String uri, CBError.CBClickError error) {
                super.didFailToRecordClick(uri, error);
            }

            @Override
            public void didPauseClickForConfirmation(Activity activity) {
                super.didPauseClickForConfirmation(activity);
            }

            @Override
            public boolean shouldDisplayRewardedVideo(String location) {
                return super.shouldDisplayRewardedVideo(location);
            }

            @Override
            public void didCacheRewardedVideo(String location) {
                super.didCacheRewardedVideo(location);
                sendCallback("didCacheRewardedVideo", location);
            }

            @Override
            public void didFailToLoadRewardedVideo(String location, CBError.CBImpressionError error) {
                super.didFailToLoadRewardedVideo(location, error);
                sendCallback("didFailToLoadRewardedVideo", location);
            }

            @Override
            public void didCloseRewardedVideo(String location) {
                super.didCloseRewardedVideo(location);
                sendCallback("didCloseRewardedVideo", location);
            }

            @Override
            public void didDismissRewardedVideo(String location) {
                super.didDismissRewardedVideo(location);
                sendCallback("didDismissRewardedVideo", location);
            }

            @Override
            public void didClickRewardedVideo(String location) {
                super.didClickRewardedVideo(location);
                sendCallback("didClickRewardedVideo", location);
            }

            @Override
            public void didCompleteRewardedVideo(String location, int reward) {
                super.didCompleteRewardedVideo(location, reward);
                // This is the only event that carries a real reward amount; all others send 0
                // through the two-argument sendCallback.
                sendCallback("didCompleteRewardedVideo", location, reward);
            }

            @Override
            public void didDisplayRewardedVideo(String location) {
                super.didDisplayRewardedVideo(location);
                sendCallback("didDisplayRewardedVideo", location);
            }

            @Override
            public void willDisplayVideo(String location) {
                super.willDisplayVideo(location);
                sendCallback("willDisplayVideo", location);
            }

            @Override
            public void didCacheInPlay(String location) {
                super.didCacheInPlay(location);
                sendCallback("didCacheInPlay", location);
            }

            @Override
            public void didFailToLoadInPlay(String location, CBError.CBImpressionError error) {
                super.didFailToLoadInPlay(location, error);
                sendCallback("didFailToLoadInPlay", location);
            }

            @Override
            public void didInitialize() {
                super.didInitialize();
                // With a null location, JSONObject.put drops the key, so this payload holds only
                // "method" and "reward".
                sendCallback("didInitialize", null);
            }
        };
    }

    /**
     * Overload for events that carry no reward; it fills reward with 0.
     */
    private void sendCallback(String method, String location) {
        sendCallback(method, location, 0);
    }

    /**
     * Builds a payload such as {"method":"didCacheRewardedVideo","location":"Default","reward":0}
     * and evaluates wrapperChartboost.triggerCallback(payload) in the page.
     */
    private void sendCallback(String method, String location, int reward) {
        try {
            JSONObject data = new JSONObject();
            data.put("method", method);
            data.put("location", location);
            data.put("reward", reward);

            this.mainActivity.sendJavascript(name + ".triggerCallback(" + data.toString() + ")");
        } catch (JSONException e) {
            // A JSON failure is only logged, so no callback reaches JavaScript for that event.
            Log.d(LOG_TAG, "Can not construct callback object for (" + method + ", " + location + ")");
        }
    }

    /**
     * Only the first init takes effect; later init requests are still answered as finished but
     * keep the first app id and signature. The lifecycle forwards below are skipped until
     * initialized is true, so onCreate and onStart are issued here directly before the delegate is
     * attached.
     */
    private void initializeChartboost(String app_id, String signature) {
        if (!initialized) {
            Chartboost.startWithAppId(this.mainActivity, app_id, signature);
            Chartboost.setLoggingLevel(CBLogging.Level.ALL);
            Chartboost.onCreate(mainActivity);
            Chartboost.onStart(mainActivity);
            Chartboost.setDelegate(delegate);
            initialized = true;
        }
    }

    private void cacheInterstital(String location) {
        Chartboost.cacheInterstitial(location);
    }

    private void showInterstitial(String location) {
        Chartboost.showInterstitial(location);
    }

    private void cacheRewardedVideo(String location) {
        Chartboost.cacheRewardedVideo(location);
    }

    private void showRewardedVideo(String location) {
        Chartboost.showRewardedVideo(location);
    }

    @Override
    public String handleMessage(final int responseID, final JSONObject wrapper) {
        // The request is stored before the UI-thread work starts and the method returns null at
        // once; the real answer comes later from the Runnable via onRequestFinished or
        // onRequestFailed.
        storedResponses.put(responseID, wrapper);

        // A JSONException inside the Runnable, from a missing key or a malformed init param, is
        // answered as ILLEGAL_JSON.
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                try {
                    String method = wrapper.getString("method");
                    String parameters = wrapper.getString("param");

                    switch(method) {
                        case "init": {
                            // Init's "param" must itself be a JSON string holding both "appId" and
                            // "appSignature"; if either is missing the request fails.
                            JSONObject params = new JSONObject(parameters);
                            initializeChartboost(params.getString("appId"), params.getString("appSignature"));
                            onRequestFinished(responseID, "");
                            break;
                        }
                        case "cacheInterstitial":
                            cacheInterstital("Default"); // Only supports cache & show with "Default" as location
                            onRequestFinished(responseID, "");
                            break;
                        // Show requests are answered as finished as soon as the SDK call returns;
                        // whether an ad actually appeared is reported separately by delegate
                        // events such as didDisplayInterstitial or didFailToLoadInterstitial.
                        case "showInterstitial":
                            showInterstitial("Default");
                            onRequestFinished(responseID, "");
                            break;
                        case "cacheRewardedVideo":
                            cacheRewardedVideo("Default");
                            onRequestFinished(responseID, "");
                            break;
                        case "showRewardedVideo":
                            showRewardedVideo("Default");
                            onRequestFinished(responseID, "");
                            break;
                        default:
                            // Unknown methods fail with REQUEST_FINISHED_ERROR and a message
                            // naming the method.
                            onRequestFailed(responseID, ExtensionError.REQUEST_FINISHED_ERROR, "Method " + method +" does not match any known command");
                    }
                } catch (JSONException e) {
                    Log.e(LOG_TAG, e.toString());
                    onRequestFailed(responseID, ExtensionError.ILLEGAL_JSON);
                }
            }
        });
        return null;
    }

    /**
     * These lifecycle forwards never reach Chartboost before startWithAppId has run in
     * initializeChartboost.
     */
    @Override
    public void onStart() {
        if (initialized) {
            Chartboost.onStart(mainActivity);
        }
    }

    @Override
    public void onResume() {
        if (initialized) {
            Chartboost.onResume(mainActivity);
        }
    }

    @Override
    public void onPause() {
        if (initialized) {
            Chartboost.onPause(mainActivity);
        }
    }

    @Override
    public void onStop() {
        if (initialized) {
            Chartboost.onStop(mainActivity);
        }
    }

    @Override
    public void onDestroy() {
        if (initialized) {
            Chartboost.onDestroy(mainActivity);
        }
    }

    /**
     * Returns Chartboost's answer once the SDK is started; before init it returns true.
     */
    @Override
    public boolean onBackPressed() {
        if (initialized) {
            return Chartboost.onBackPressed();
        } else {
            return true;
        }
    }
}
