/*
 * Bridges JSON messages from a JavaScript side to native services. handleMessage reads "method"
 * and "param" from each message and dispatches them to Google Analytics tracking, SpilSdk event,
 * ad and device calls, advertising ID lookup, URL opening and in-app billing through IabHelper.
 * Immediate commands return the message with a "msg" field added; commands that finish later store
 * the message in storedResponses and report through onRequestFinished or onRequestFailed under the
 * same instanceID. Billing needs initIAPs first, which creates mIab, then queryProductsInfoIAPs,
 * which fills productList and mInv for purchase and consume to use.
 */
package com.norvodor.TeamSpiritStaging;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import com.ixdanix.TopLeagueManager.ExtensionActivity;
import com.ixdanix.TopLeagueManager.ExtensionError;
import com.ixdanix.TopLeagueManager.MainActivity;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.ixdanix.TopLeagueManager.util.IabHelper;
import com.ixdanix.TopLeagueManager.util.IabResult;
import com.ixdanix.TopLeagueManager.util.Inventory;
import com.ixdanix.TopLeagueManager.util.Purchase;
import com.ixdanix.TopLeagueManager.util.SkuDetails;
import com.ixdanix.spilsdk.SpilSdk;
import com.ixdanix.spilsdk.events.Event;
import com.ixdanix.spilsdk.events.EventActionListener;
import com.ixdanix.spilsdk.events.response.ResponseEvent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered with the base class under the name held in the static field name, together with the
 * jsapi string given to the constructor.
 */
public class SpilSDKEchoExtension extends ExtensionActivity {

    private String LOG_TAG = "SpilSDKJS";
    private static String name = "echo";

    /**
     * APP_SETTINGS and PUSH_TOKEN name the preferences file and key read by
     * requestPushNotificationToken.
     */
    public static final String APP_SETTINGS = "App_Settings";
    public static final String USER_ID = "User_ID";
    public static final String PUSH_TOKEN = "push_token";
    public static final String OPERATION_ERROR = "OperationError";
    public MainActivity ma;

    private IabHelper mIab;
    private Inventory mInv;
    /**
     * Replaced on every queryProductsInfo call and read again by onQueueRequestFinished, so the
     * lookup of details uses the list from the latest query.
     */
    List<String> productList;
    /**
     * -1 means no reward callback is registered; onResume reports ad results only when this is
     * above -1.
     */
    private int rewardCallbackInstanceID = -1;
    /**
     * Set in onCreate and refreshed in onConfigurationChanged; handleMessage returns it for
     * requestLanguage.
     */
    private String systemLanguage;
    /**
     * Request code passed to launchPurchaseFlow; onActivityResult forwards every result to mIab
     * without checking it.
     */
    private static final int RC_REQUEST = 10001;

    /**
     * Stays null until initGA runs; every GA tracking method checks it and does nothing while it
     * is null.
     */
    private Tracker mTracker;

    protected boolean mDebugEnabled;


    public SpilSDKEchoExtension(String jsapi, MainActivity m) {
        super(name, jsapi);
        ma = m;
    }

    /**
     * Casts the application to AnalyticsApplication and takes its default tracker, so GA calls
     * work only after this has run.
     */
    public void initGA() {
        AnalyticsApplication application = (AnalyticsApplication) ma.getApplication();
        mTracker = application.getDefaultTracker();
    }

    @Override
    public String handleMessage(int instanceID, JSONObject message) {
        try {
            String method = message.getString("method");
            String param = message.getString("param");
            Log.i(LOG_TAG, method);
            if (method.equals("registerDevice")) {
                registerDevice(param);
                message.put("msg", "registerDevice: Wrapper status: OK");
            } else if (method.equals("trackEvent")) {
                // Stored before tracking starts, because the tracking listener reports back under
                // this instanceID.
                storedResponses.put(instanceID, message);
                trackCrosswalkEvent(instanceID, param);
            } else if (method.equals("trackGAEvent")) {
                trackGAEvent(param);
                message.put("msg", "trackGAEvent: Wrapper status: OK");
            } else if (method.equals("trackGAEventWithScreen")) {
                trackGAEventWithScreen(param);
                message.put("msg", "trackGAEventWithScreen: Wrapper status: OK");
            } else if (method.equals("initGA")) {
                // The tracker name is set on the application before initGA fetches the default
                // tracker.
                AnalyticsApplication application = (AnalyticsApplication) ma.getApplication();
                application.setTrackerName(param);
                initGA();
                message.put("msg", "GA Tracker initialized with " + param);
            } else if (method.equals("trackGAScreen")) {
                trackGAScreen(param);
                message.put("msg", "trackGAScreen: Wrapper status: OK");
            }
            // FYBER COMMANDS
            else if (method.equals("startFyber")) {
                startFyber(param);
                message.put("msg", "startFyber: Wrapper status: OK");
            } else if (method.equals("showFyber")) {
                showFyber(param);
                message.put("msg", "showFyber: Wrapper status: OK");
            }
            // DFP COMMANDS
            else if (method.equals("startDFP")) {
                startDFP(param);
                message.put("msg", "startDFP: Wrapper status: OK");
            } else if (method.equals("showDFP")) {
                showDFP(param);
                message.put("msg", "showDFP: Wrapper status: OK");
            }


            // OTHER COMMANDS
            else if (method.equals("registerRewardCallback")) {
                // A later registerRewardCallback replaces the stored instanceID, so only the
                // latest caller gets ad results from onResume.
                registerRewardCallback(instanceID);
                storedResponses.put(instanceID, message);
                Log.i(LOG_TAG, String.valueOf(instanceID));
            } else if (method.equals("requestUUID")) {
                // A null uuid means getUUID has already reported the failure, so null is returned
                // instead of a message.
                String uuid = getUUID(instanceID);
                if (uuid == null) {
                    return null;
                } else {
                    Log.d(LOG_TAG, "uuid " + uuid);
                    message.put("msg", uuid);
                }
            } else if (method.equals("openExternal")) {
                // msg is empty when the browser intent started and holds the exception text when
                // no activity could handle the URL.
                message.put("msg", openExternal(param));
            // IN APP PURCHASES COMMANDS
            } else if (method.equals("initIAPs")) {
                storedResponses.put(instanceID, message);
                // The message is stored before param is parsed, so a malformed param still leaves
                // a stored entry while the failure is reported as ILLEGAL_JSON.
                initIAB(instanceID, new JSONObject(param));
            } else if (method.equals("queryProductsInfoIAPs")) {
                storedResponses.put(instanceID, message);
                queryProductsInfo(instanceID, new JSONArray(param));
            } else if (method.equals("purchaseIAPs")) {
                storedResponses.put(instanceID, message);
                purchase(instanceID, new JSONObject(param));
            } else if (method.equals("consumeIAPs")) {
                storedResponses.put(instanceID, message);
                consumeIAPs(instanceID, new JSONObject(param));
            } else if (method.equals("requestLanguage")) {
                message.put("msg", systemLanguage);
            } else if (method.equals("requestPushNotificationToken")) {
                String token = requestPushNotificationToken();
                Log.d(LOG_TAG, "push token " + token);
                message.put("msg", token);
            } else {
                // An unknown method is not reported as a failure; the caller only sees the error
                // text in msg.
                message.put("msg", "Method not exist: Wrapper status: ERROR");
            }
        } catch (JSONException e) {
            e.printStackTrace();
            onRequestFailed(instanceID, ExtensionError.ILLEGAL_JSON, e.getMessage());
            return null;
        }

        return message.toString();
    }

    /**
     * A missing token becomes an empty string, so the reply carries a string rather than null.
     */
    public String requestPushNotificationToken() {
        SharedPreferences sharedPreferences = ma.getSharedPreferences(APP_SETTINGS, Context.MODE_PRIVATE);
        String token = sharedPreferences.getString(PUSH_TOKEN, null);
        if (token == null) {
            token = "";
        }
        return token;
    }

    public void registerDevice(String projectID) {
        SpilSdk.getInstance(ma).registerDevice(projectID);
    }
    /**
     * Any string is parsed as a Uri; only ActivityNotFoundException is caught, and its text
     * becomes the return value.
     */
    public String openExternal(String url) {
        String result = "";
        try {
            Intent launchBrowser = new Intent(Intent.ACTION_VIEW);
            Uri u = Uri.parse(url);
            launchBrowser.setData(u);
            ma.startActivity(launchBrowser);
        } catch (ActivityNotFoundException urlNotSupported) {
            Log.d(LOG_TAG, "Error loading url " + url + ":" + urlNotSupported.toString());
            result = urlNotSupported.toString();
        }
        return result;
    }

    /**
     * Each failure path reports its own error and returns null, which handleMessage takes as
     * already reported. Repairable and not-available Play Services errors both map to
     * PLAY_SERVICES_NOT_AVAILABLE.
     */
    public String getUUID(int instanceID) {
        AdvertisingIdClient.Info idInfo = null;
        try {
            idInfo = AdvertisingIdClient.getAdvertisingIdInfo(ma);
        } catch (IOException e) {
            onRequestFailed(instanceID, ExtensionError.PLAY_SERVICES_IO_ERROR, e.getMessage());
            return null;
        } catch (GooglePlayServicesRepairableException e) {
            onRequestFailed(instanceID, ExtensionError.PLAY_SERVICES_NOT_AVAILABLE, e.getMessage());
            return null;
        } catch (GooglePlayServicesNotAvailableException e) {
            onRequestFailed(instanceID, ExtensionError.PLAY_SERVICES_NOT_AVAILABLE, e.getMessage());
            return null;
        }

        String advertId = null;
        // A null info object is reported as UUID_GENERAL_ERROR and the method still returns null.
        if (idInfo == null) {
            onRequestFailed(instanceID, ExtensionError.UUID_GENERAL_ERROR);
        } else {
            advertId = idInfo.getId();
        }

        return advertId;
    }

    public void registerRewardCallback(int instanceID) {
        rewardCallbackInstanceID = instanceID;
    }

    public void trackGAScreen(String screenName) {
        if (mTracker != null) {
            mTracker.setScreenName(screenName);
            mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
    }

    /**
     * param must hold "category", "action", "label" and "screenName". On a JSONException the
     * strings keep the values read before the failing key, empty for the rest, and the hits are
     * still sent.
     */
    public void trackGAEventWithScreen(String param) {
        if (mTracker != null) {
            String category = "", action = "", label = "", screenName = "";
            try {
                JSONObject params = new JSONObject(param);
                category = params.getString("category");
                action = params.getString("action");
                label = params.getString("label");
                screenName = params.getString("screenName");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The screen view is sent first, so the event that follows is sent while the same
            // screen name is set.
            mTracker.setScreenName(screenName);
            mTracker.send(new HitBuilders.ScreenViewBuilder().build());
            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory(category)
                    .setAction(action)
                    .setLabel(label)
                    .build());
            // The screen name is cleared afterwards so that later hits from trackGAEvent carry no
            // screen from this call.
            mTracker.setScreenName(null);
        }
    }

    /**
     * Needs "category", "action" and "label" in param; as with the screen variant, a parse error
     * still sends an event with whatever fields were read.
     */
    public void trackGAEvent(String param) {
        if (mTracker != null) {
            String category = "", action = "", label = "";
            try {
                JSONObject params = new JSONObject(param);
                category = params.getString("category");
                action = params.getString("action");
                label = params.getString("label");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory(category)
                    .setAction(action)
                    .setLabel(label)
                    .build());
        }
    }

    /**
     * param must hold "name" and "data", where "data" is a JSON object written as a string. An
     * empty data string, or "{}", which jsonToMap turns into null, produces an event with no
     * custom data. A parse error is reported as XWALK_EVENT_JSON_ERROR and nothing is tracked.
     */
    public void trackCrosswalkEvent(final int instanceID, final String param) {

        String name = "";
        HashMap<String, String> xwalkEventParams = null;
        try {
            Log.d("Tracking", "Tracking event with data " + param);
            JSONObject params = new JSONObject(param);
            name = params.getString("name");
            String data = params.getString("data");
            if (!data.isEmpty()) {
                xwalkEventParams = jsonToMap(params.getString("data"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            onRequestFailed(instanceID, ExtensionError.XWALK_EVENT_JSON_ERROR, e.getMessage());
            return;
        }

        final Event event = new Event();
        Log.d("Tracking", "Tracking event " + name);
        event.setName(name);
        if (xwalkEventParams != null && !(xwalkEventParams.isEmpty())) {
            for (Map.Entry<String, String> entry : xwalkEventParams.entrySet()) {
                Log.d("Tracking", "Adding " + entry.getKey() + " -> " + entry.getValue());
                event.addCustomData(entry.getKey(), entry.getValue());
            }
        }

        SpilSdk.getInstance(ma).trackEvent(event, new EventActionListener() {
            @Override
            public void onResponse(ResponseEvent evt) {
                // The response goes to processResponseEvent before being forwarded; a null
                // response is reported as an empty string so the caller still gets a reply.
                SpilSdk.getInstance(ma).processResponseEvent(evt, null);
                if (evt != null) {
                    onRequestFinished(instanceID, evt.toJSONString());
                } else {
                    onRequestFinished(instanceID, "");
                }
            }
        });
    }

    // FYBER
    public void startFyber(String param) {
        // String custom targeting in HashMap
        String appId = "", token = "";
        // Missing keys leave appId or token empty and targeting null, and startFyber is still
        // called with those values.
        HashMap<String, String> customTargeting = null;
        try {
            JSONObject message = new JSONObject(param);
            appId = message.getString("appId");
            token = message.getString("token");
            String data = message.getString("customTargetingJsonObject");
            if (!data.isEmpty()) {
                customTargeting = jsonToMap(message.getString("customTargetingJsonObject"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        SpilSdk.getInstance(ma).startFyber(appId, token, customTargeting);
    }

    public void showFyber(String placementId) {
        SpilSdk.getInstance(ma).showFyber(placementId);
    }

    // DFP
    public void startDFP(String param) {
        // Like startFyber, a parse error still calls startDFP, with whatever adUnitId was read and
        // null targeting.
        String adUnitId = "";
        HashMap<String, String> customTargeting = null;
        try {
            JSONObject message = new JSONObject(param);
            adUnitId = message.getString("adUnitId");
            String data = message.getString("customTargetingJsonObject");
            if (!data.isEmpty()) {
                customTargeting = jsonToMap(message.getString("customTargetingJsonObject"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        SpilSdk.getInstance(ma).startDFP(adUnitId, customTargeting);
    }

    public void showDFP(String placementId) {
        SpilSdk.getInstance(ma).showDFP(placementId);
    }

    /**
     * params needs a boolean "debug" and a string "key", the key being handed to the new
     * IabHelper. Each call replaces mIab with a new helper, and the setup listener reports the
     * result under instanceID.
     */
    public void initIAB(final int instanceID, JSONObject params) {
        try {
            mDebugEnabled = params.getBoolean("debug");
            mIab = new IabHelper(ma, params.getString("key"));
            mIab.enableDebugLogging(mDebugEnabled);
            mIab.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                @Override
                public void onIabSetupFinished(IabResult result) {
                    // mIab is null here when onDestroy ran before setup finished, and that case is
                    // reported as IAB_NOT_AVAILABLE.
                    if (mIab == null) {
                        onRequestFailed(instanceID, ExtensionError.IAB_NOT_AVAILABLE);
                        return;
                    }
                    if (result.isFailure()) {
                        Log.e(LOG_TAG, "Problem setting up in-app billing: " + result);
                        onRequestFailed(instanceID, ExtensionError.IAB_SETUP_FAILURE);
                        return;
                    }
                    onRequestFinished(instanceID, "IAPs Init OK");
                }
            });
        } catch (IllegalStateException e) {
            Log.e(LOG_TAG, e.toString());
            onRequestFailed(instanceID, ExtensionError.IAB_ILLEGAL_STATE, e.toString());
        } catch (JSONException e) {
            Log.e(LOG_TAG, e.toString());
            onRequestFailed(instanceID, ExtensionError.IAB_JSON_ERROR, e.toString());
        }

    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        mIab.handleActivityResult(requestCode, resultCode, data);
        return true;
    }

    /**
     * optString turns each array entry into text, giving "" for null entries. The query itself is
     * posted through ma.runOnUiThread, and productList is kept for onQueueRequestFinished.
     */
    public void queryProductsInfo(final int instanceID, JSONArray products) {
        productList = new ArrayList<String>();
        //build the list to query for productDetails
        for (int i = 0; i < products.length(); i++) {
            Log.d(LOG_TAG, "Adding " + products.optString(i));
            productList.add(products.optString(i));
        }

        ma.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    mIab.queryInventoryAsync(true, productList, new IabHelper.QueryInventoryFinishedListener() {
                        @Override
                        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                            if (result.isFailure()) {
                                onRequestFailed(instanceID, ExtensionError.QUERY_PRODUCTS_INVENTORY_ERROR, result.getMessage());
                                return;
                            }
                            // mInv is set only by a successful query, and purchase and consumeIAPs
                            // rely on it afterwards.
                            mInv = inventory;
                            onQueueRequestFinished(instanceID, inventory);
                        }
                    });
                } catch (IllegalStateException e) {
                    Log.e(LOG_TAG, e.toString());
                    onRequestFailed(instanceID, ExtensionError.QUERY_PRODUCTS_ILLEGAL_STATE, e.getMessage());
                }
            }
        });
    }


    /**
     * Only products with details in the inventory are listed: with productList ["gold", "gems"]
     * and details only for "gold", data holds a single entry. Owned items come from all purchases
     * in the inventory, not only the queried ones.
     */
    public void onQueueRequestFinished(int instanceId, Inventory inv) {
        // create an arraylist that will hold the skuDetails
        List<SkuDetails> skuList = new ArrayList<SkuDetails>();

        // Add the details for every SKU in the list
        for (int i = 0; i < productList.size(); i++) {
            SkuDetails skuD = inv.getSkuDetails(productList.get(i));
            if (skuD != null) skuList.add(skuD);
        }

        try {
            JSONObject object = new JSONObject();
            JSONArray formatedResponse = new JSONArray();

            for (SkuDetails sku : skuList) {
                if (sku == null) continue;
                JSONObject o = new JSONObject();
                o.put("productId", sku.getSku());
                // Drops a trailing parenthesised part after whitespace, so a title such as "Gold
                // Pack (My Game)" becomes "Gold Pack".
                String t = sku.getTitle().replaceAll("\\s\\(.+\\)$", "");
                o.put("title", t);
                o.put("description", sku.getDescription());
                o.put("price", sku.getPrice());

                formatedResponse.put(o);
            }

            object.put("data", formatedResponse);

            HashMap<String, Object> ownedPurchases = new HashMap<String, Object>();
            JSONArray ownedItems = new JSONArray();

            for (Purchase p : inv.getAllPurchases()) {
                JSONObject jsonPurchase = jsonFromPurchase(p);
                ownedItems.put(jsonPurchase);
            }
            ownedPurchases.put("owned", ownedItems);

            // The product array and a map whose "owned" key holds the purchases are sent together
            // under the same instanceID.
            onRequestFinished(instanceId, formatedResponse, ownedPurchases);
        } catch (JSONException e) {
            Log.e(LOG_TAG, e.toString());
            onRequestFailed(instanceId, ExtensionError.QUEUE_REQUEST_ERROR);
        }
    }

    /**
     * The key names used here, such as "productId" and "orderID", are the ones consumeIAPs reads
     * back, so a purchase object returned to the caller can be passed straight to consumeIAPs.
     */
    private JSONObject jsonFromPurchase(Purchase purchase) throws JSONException {
        JSONObject purchaseResult = new JSONObject();
        purchaseResult.put("packageName", purchase.getPackageName());
        purchaseResult.put("productId", purchase.getSku());
        purchaseResult.put("purchaseTime", purchase.getPurchaseTime());
        purchaseResult.put("payload", purchase.getDeveloperPayload());
        purchaseResult.put("itemType", purchase.getItemType());
        purchaseResult.put("orderID", purchase.getOrderId());
        purchaseResult.put("purchaseState", purchase.getPurchaseState());
        purchaseResult.put("purchaseItem", purchase.getPurchaseTime());
        purchaseResult.put("token", purchase.getToken());
        return purchaseResult;
    }

    /**
     * order needs "payload" and "productId", and the payload goes to the flow as the developer
     * payload. Without mIab the call reports IAB_NOT_AVAILABLE; an IllegalStateException from the
     * helper is reported as PURCHASE_ILLEGAL_STATE.
     */
    public void purchase(final int instanceID, final JSONObject order) {
        try {
            try {
                String payload = order.getString("payload");
                final String productId = order.getString("productId");
                if (mIab != null) {mIab.launchPurchaseFlow(ma, productId, RC_REQUEST, new IabHelper.OnIabPurchaseFinishedListener() {@Override public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
                    // A failed flow reports PURCHASE_ERROR with the helper's message, and any item
                    // type other than "inapp" is rejected before the inventory is touched.
                    if (result.isFailure()) {onRequestFailed(instanceID, ExtensionError.PURCHASE_ERROR, result.getMessage()); return;} if (!"inapp".equals(purchase.getItemType())) {onRequestFailed(instanceID, ExtensionError.PURCHASE_ERROR_ITEM_TYPE);return;}
                    // Only a purchase state of 0 is accepted. The purchase is added to mInv unless
                    // the same SKU and order ID are already there, so a repeat callback does not
                    // duplicate it; any other state reports PURCHASE_ERROR_STATE.
                    if (purchase.getPurchaseState() == 0) {if (!mInv.hasPurchase(purchase.getSku(), purchase.getOrderId())) {mInv.addPurchase(purchase);} else {Log.w(LOG_TAG, purchase.getSku() + " is already in inventory, skipped adding");} 
                    try {onRequestFinished(instanceID, jsonFromPurchase(purchase));} catch (JSONException e) {Log.e(LOG_TAG, e.toString());onRequestFailed(instanceID, ExtensionError.PURCHASE_JSON_ERROR, e.toString());}}
                    else {onRequestFailed(instanceID, ExtensionError.PURCHASE_ERROR_STATE); return;}}}, payload);} else {onRequestFailed(instanceID, ExtensionError.IAB_NOT_AVAILABLE); return;}
            } catch (JSONException e) {Log.e(LOG_TAG, e.toString());onRequestFailed(instanceID, ExtensionError.PURCHASE_JSON_ERROR, e.toString());}
        } catch (IllegalStateException e) {Log.e(LOG_TAG, e.toString());onRequestFailed(instanceID, ExtensionError.PURCHASE_ILLEGAL_STATE, e.toString());}
    }

    /**
     * productJson needs "productId" and "orderID". When mInv has no matching purchase, nothing is
     * consumed and no result is reported for instanceID.
     */
    private void consumeIAPs(final int instanceID, final JSONObject productJson) {
        try {
            final String productId = productJson.getString("productId" );
            final String orderId = productJson.getString("orderID" );
            if (mInv.hasPurchase(productId, orderId)) {
                ma.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            mIab.consumeAsync(mInv.getPurchase(orderId), new IabHelper.OnConsumeFinishedListener() {
                                @Override
                                public void onConsumeFinished(Purchase purchase, IabResult result) {
                                    // A failed consume reports CONSUME_ASYNC_ERROR, and only a
                                    // purchase state of 0 counts as a successful consume.
                                    if (result.isFailure()) {onRequestFailed(instanceID, ExtensionError.CONSUME_ASYNC_ERROR, result.getMessage());return;
                                    } else if (purchase.getPurchaseState() == 0) {
                                        try {onRequestFinished(instanceID, jsonFromPurchase(purchase));
                                            // The purchase is erased from mInv after the result is
                                            // sent, so a later consumeIAPs for the same order
                                            // finds nothing to consume.
                                            if (mInv.hasPurchase(purchase.getSku(), purchase.getOrderId())) {mInv.erasePurchase(purchase.getOrderId());}
                                        } catch (JSONException e) {Log.e(LOG_TAG, e.toString());onRequestFailed(instanceID, ExtensionError.CONSUME_ASYNC_JSON_ERROR, e.getMessage());}}
                                    else {onRequestFailed(instanceID, ExtensionError.CONSUME_ASYNC_ERROR_WRONG_STATE);}}});
                        } catch (IllegalStateException e) {Log.e(LOG_TAG, e.toString());onRequestFailed(instanceID, ExtensionError.CONSUME_ASYNC_ILLEGAL_STATE, e.getMessage());}}});}
        } catch (JSONException e) {Log.e(LOG_TAG, e.toString());onRequestFailed(instanceID, ExtensionError.CONSUME_ASYNC_JSON_ERROR, e.getMessage());}
    }

    @Override
    public void onResume() {
        // processAdResponse may return null, and the result is forwarded only when a reward
        // callback has been registered; a response that ResponseEvent.Build cannot turn into an
        // event is reported as ERROR_RESUMING_FROM_AD.
        String resp = SpilSdk.getInstance(ma).processAdResponse();
        if (resp != null && rewardCallbackInstanceID > -1) {
            ResponseEvent evt = ResponseEvent.Build(resp);
            if (evt != null) {
                onRequestFinished(rewardCallbackInstanceID, evt.toJSONString());
            } else {
                onRequestFailed(rewardCallbackInstanceID, ExtensionError.ERROR_RESUMING_FROM_AD);
            }
        }
    }

    @Override
    public void onDestroy() {
        // mIab is set to null after dispose, so a setup callback arriving later reports
        // IAB_NOT_AVAILABLE and purchase refuses to start.
        if (mIab != null) {mIab.dispose();}
        mIab = null;
        storedResponses.clear();
    }

    @Override
    public void onCreate() {systemLanguage = java.util.Locale.getDefault().getLanguage();}

    @Override
    public void onConfigurationChanged(android.content.res.Configuration newConfig) {
        // Uses the locale from the new configuration, so requestLanguage follows a change of
        // language while the app runs.
        systemLanguage = newConfig.locale.getLanguage();
    }

    /**
     * Every key is read with getString and stored as text, so {"level":"3"} gives a map with level
     * → 3. An object with no keys returns null rather than an empty map, which callers treat the
     * same as absent data.
     */
    private HashMap<String, String> jsonToMap(String t) throws JSONException {
        HashMap<String, String> map = new HashMap<String, String>();
        JSONObject jObject = new JSONObject(t);
        Iterator<?> keys = jObject.keys();
        while (keys.hasNext()) {
            String key = (String) keys.next();
            String value = jObject.getString(key);
            map.put(key, value);
        }
        if (map.isEmpty()) {
            map = null;
        }
        return map;
    }
}
