/*
 * Bridges JavaScript requests to the Adjust attribution SDK. handleMessage records each request
 * under its response id, reads the "method" and "param" fields, and either starts the SDK with a
 * token or builds and sends one tracked event. Results go back through onRequestFinished or
 * onRequestFailed rather than through the return value. onResume and onPause forward the host's
 * lifecycle to the SDK so its sessions follow the activity.
 */
package com.norvodor.TeamSpiritStaging;

import android.app.Application;
import android.util.Log;

import com.ixdanix.TopLeagueManager.ExtensionActivity;
import com.ixdanix.TopLeagueManager.ExtensionError;
import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEvent;
import com.adjust.sdk.LogLevel;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class AdjustExtension extends ExtensionActivity {
    private String LOG_TAG = "AdjustExtension";
    private static String name = "wrapperAdjust";
    private Application app;

    public AdjustExtension(String jsAPI, Application app) {
        super(name, jsAPI);
        this.app = app;
    }

    /**
     * The token here is the raw "param" string, not JSON; the SDK is set to the production
     * environment with debug logging.
     */
    private void initializeAdjust(String token) {
        String environment = AdjustConfig.ENVIRONMENT_PRODUCTION;
        AdjustConfig config = new AdjustConfig(app, token, environment);
        config.setLogLevel(LogLevel.DEBUG);
        Adjust.onCreate(config);
    }

    private void track(int responseID, JSONObject parameters) {
        String token = parameters.optString("event");
        // Only a six-character token is accepted; a missing "event" key gives an empty string from
        // optString, so it is refused here too with REQUEST_FINISHED_ERROR.
        if (token == null || token.length() != 6) {
            Log.w(LOG_TAG, "No event to track provided or invalid tracking token");
            onRequestFailed(responseID, ExtensionError.REQUEST_FINISHED_ERROR);
            return;
        }
        AdjustEvent event = new AdjustEvent(token);

        // Add Callback Parameters
        JSONObject callback = parameters.optJSONObject("callback");
        // Every key of the optional "callback" object becomes a callback parameter, with its value
        // turned into a string by optString; the "partner" block below works the same way.
        if (callback != null) {
            Iterator<String> callbackKeys = callback.keys();
            while (callbackKeys.hasNext()) {
                String key = callbackKeys.next();
                String value = callback.optString(key);
                if (value != null) {
                    event.addCallbackParameter(key, value);
                }
            }
        }

        // Add Partner Parameters
        JSONObject partner = parameters.optJSONObject("partner");
        if (partner != null) {
            Iterator<String> partnerKeys = partner.keys();
            while (partnerKeys.hasNext()) {
                String key = partnerKeys.next();
                String value = partner.optString(key);
                if (value != null) {
                    event.addPartnerParameter(key, value);
                }
            }
        }

        JSONObject revenue = parameters.optJSONObject("revenue");
        if (revenue != null) {
            String currency = revenue.optString("currency");
            // Amount falls back to -1 when absent or not numeric, so revenue is set only for a
            // non-empty currency and a positive amount; for example {"amount": 0, "currency":
            // "EUR"} is skipped, yet the event itself is still tracked.
            double amount = revenue.optDouble("amount", -1);
            if (!currency.isEmpty() && !(amount <= 0)) {
                event.setRevenue(amount, currency);
            } else {
                Log.d(LOG_TAG, "Provided currency or amount without the other, skipping");
            }
        }

        Adjust.trackEvent(event);
        onRequestFinished(responseID, null);
    }

    @Override
    public String handleMessage(int responseID, JSONObject wrapper) {
        // A missing "method" or "param" key, or track parameters that are not valid JSON, throw
        // into the catch and are answered as ILLEGAL_JSON.
        try {
            storedResponses.put(responseID, wrapper);
            String method = wrapper.getString("method");
            String parameters = wrapper.getString("param");

            switch (method) {
                case "init":
                    initializeAdjust(parameters);
                    onRequestFinished(responseID, "");
                    break;
                case "track":
                    JSONObject obj = new JSONObject(parameters);
                    track(responseID, obj);
                    break;
                default:
                    onRequestFailed(responseID, ExtensionError.ILLEGAL_METHOD, (method + " unknown"));
                    break;
            }
        } catch (JSONException e) {
            Log.e(LOG_TAG, e.toString());
            onRequestFailed(responseID, ExtensionError.ILLEGAL_JSON);
        }
        // The reply has already been sent through the onRequest callbacks.
        return null;
    }

    @Override
    public void onResume() {
        Adjust.onResume();
    }

    @Override
    public void onPause(){
        Adjust.onPause();
    }
}
