/*
 * Bridges JavaScript requests to the Adjust attribution SDK. handleMessage stores each request
 * under its instance id and reads its "method" and "param" strings. It then either starts Adjust
 * or tracks one event that param describes as JSON. The outcome is posted back through the
 * inherited onRequestFinished or onRequestFailed, which find and remove the stored request.
 * onResume and onPause forward activity lifecycle to Adjust.
 */
package com.ixdanix.TopLeagueManager;

import android.app.Application;
import android.util.Log;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEvent;
import com.adjust.sdk.LogLevel;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class AdjustExtension extends ExtensionActivity {
    private static String name = "wrapperAdjust";
    private String LOG_TAG = "AdjustExtension";
    private Application app;

    public AdjustExtension(String jsApi, Application app) {
        super(name, jsApi);

        this.app = app;
    }

    /**
     * Uses the param of an "init" request as the Adjust app token, always in the production
     * environment with debug logging, then starts the SDK with Adjust.onCreate.
     */
    private void initializeAdjust(String name) {
        String environment = "production";

        AdjustConfig config = new AdjustConfig(this.app, name, environment);
        config.setLogLevel(LogLevel.DEBUG);
        Adjust.onCreate(config);
    }

    /**
     * Only a token of exactly six characters is accepted; anything else fails the request with
     * REQUEST_FINISHED_ERROR. Callback and partner parameters are copied key by key as strings.
     */
    private void track(int instanceID, JSONObject params) {
        String name = params.optString("event");

        if (name != null && name.length() == 6) {
            AdjustEvent event = new AdjustEvent(name);
            JSONObject callbackParameter = params.optJSONObject("callback");
            Iterator<String> keys;
            String key;
            String value;

            if (callbackParameter != null) {
                keys = callbackParameter.keys();

                while(keys.hasNext()){
                    key = keys.next();
                    value = callbackParameter.optString(key);

                    if (value != null)
                        event.addCallbackParameter(key, value);
                }
            }

            JSONObject partnerParameter = params.optJSONObject("partner");

            if (partnerParameter != null) {
                keys = partnerParameter.keys();

                while(keys.hasNext()){
                    key = keys.next();
                    value = partnerParameter.optString(key);

                    if (value != null)
                        event.addPartnerParameter(key, value);
                }
            }

            JSONObject revenue = params.optJSONObject("revenue");

            if(revenue != null){
                String currency = revenue.optString("currency");
                // A missing or non-numeric amount becomes -1, so {"currency":"EUR"} alone fails
                // the amount > 0 test and is only logged; an empty currency is skipped the same
                // way.
                double amount = revenue.optDouble("amount", -1d);

                if(!currency.isEmpty() && !(amount <= 0)){
                    event.setRevenue(amount, currency);
                } else {
                    Log.d(LOG_TAG, "Provided currency or amount without the other, skipping");
                }
            }

            Adjust.trackEvent(event);
            // Success only means the event was handed to Adjust; the data sent back is null.
            onRequestFinished(instanceID, null);
        } else {
            Log.w(LOG_TAG, "No event to track provided or invalid tracking token");
            onRequestFailed(instanceID, ExtensionError.REQUEST_FINISHED_ERROR);
        }
    }

    @Override
    public String handleMessage(int instanceID, JSONObject responseJSON) {
        try {
            // Stored first so that both the finish and the failure paths, including the JSON error
            // branch, can attach their result to the original request.
            storedResponses.put(instanceID, responseJSON);
            String method = responseJSON.getString("method");
            // getString throws when "param" is absent, so every method, init included, needs a
            // param or fails as ILLEGAL_JSON.
            String param = responseJSON.getString("param");

            switch(method) {
                case "init":
                    initializeAdjust(param);
                    onRequestFinished(instanceID, "");
                    break;
                case "track":
                    JSONObject trackingParameters = new JSONObject(param);
                    track(instanceID, trackingParameters);
                    break;
                default:
                    onRequestFailed(instanceID, ExtensionError.ILLEGAL_METHOD, method + " unknown");
                    break;
            }

        } catch (JSONException ex) {
            Log.e(LOG_TAG, ex.toString());
            onRequestFailed(instanceID, ExtensionError.ILLEGAL_JSON);
        }

        return null;
    }

    @Override
    public void onResume() {
        Adjust.onResume();
    }

    @Override
    public void onPause() {
        Adjust.onPause();
    }
}
