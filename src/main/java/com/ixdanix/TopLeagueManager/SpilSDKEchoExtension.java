/*
 * Bridges JSON messages from a JavaScript layer to native Android services: Google Analytics hits,
 * the SDK's event tracking and ad calls, Google Play in-app billing, the advertising ID, a stored
 * push token and Facebook login. handleMessage dispatches on the "method" key and either answers
 * at once or stores the message and answers later through onRequestFinished or onRequestFailed
 * under the same instance ID. Billing calls share state and need an order: initIAPs creates mIab,
 * queryProductsInfoIAPs fills mInv and productList, and purchase and consumeIAPs then read and
 * update mInv. Lifecycle hooks tie in: onCreate captures the system language, onResume delivers ad
 * reward results to the ID set by registerRewardCallback, and onDestroy disposes the billing
 * helper and clears stored responses.
 */
package com.ixdanix.TopLeagueManager;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.FacebookException;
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
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SpilSDKEchoExtension extends ExtensionActivity implements FacebookTokenCallback	{

	/**
	 * Request code given to launchPurchaseFlow; the activity result that carries it is handed to
	 * mIab in onActivityResult.
	 */
	private static final int RC_REQUEST = 10001;

	/**
	 * Passed to the ExtensionActivity constructor as the name of this extension.
	 */
	private static String name = "echo";
	/**
	 * Filled in onCreate from the default locale and returned as-is by requestLanguage.
	 */
	private String systemLanguage;
	/**
	 * -1 means no reward callback is registered; onResume only reports ad results when this is
	 * above -1.
	 */
	private int rewardCallbackInstanceID = -1;
	public static final String USER_ID = "User_ID";
	/**
	 * Name of the private SharedPreferences file and the key under which
	 * requestPushNotificationToken looks up the token.
	 */
	public static final String APP_SETTINGS = "App_Settings";
	public static final String PUSH_TOKEN = "push_token";
	public static final String OPERATION_ERROR = "OperationError";

	protected boolean mDebugEnabled;
	private String LOG_TAG = "SpilSDKJS";	
	/**
	 * Inventory from the last successful product query; purchase adds to it and consumeIAPs looks
	 * up and erases from it, so a query has to succeed before either of them runs.
	 */
	private Inventory mInv; 
	/**
	 * Created by initIAB and set to null in onDestroy; purchase, onActivityResult and the setup
	 * listener check it for null.
	 */
	private IabHelper mIab;
	
	/**
	 * Host activity, used as context, for preferences, for starting intents and for running work
	 * on the UI thread.
	 */
	public MainActivity ma;
	/**
	 * Null until initGA runs; every GA tracking method does nothing while it is null.
	 */
	private Tracker mTracker;
	
	public SpilSDKEchoExtension(String jsapi_string,MainActivity ma) {
		super(name, jsapi_string);
		this.ma = ma;
	}
	

	
	/**
	 * handleMessage sets the tracker name on the application before calling this, so the tracker
	 * is fetched after the name is in place.
	 */
	public void initGA(){
		// Obtain the shared Tracker instance.
	    AnalyticsApplication application = (AnalyticsApplication)ma.getApplication();
	    mTracker = application.getDefaultTracker();
	}
	

    @Override
    public String handleMessage(int instanceId, JSONObject msgJson) {
    	// Asynchronous methods store msgJson in storedResponses and return it without a "msg" key;
    	// their result arrives later through onRequestFinished or onRequestFailed under the same
    	// instanceId. Synchronous methods put their result in "msg". On a JSONException the
    	// request fails with ILLEGAL_JSON and null is returned.
    	String JStoReturn = null;
		try {
			// Both keys are required, even for methods that ignore param; a missing key throws and
			// the request fails with ILLEGAL_JSON.
			String method = msgJson.getString("method");
			String param = msgJson.getString("param");

			Log.i(LOG_TAG,method);
			if(method.equals("registerDevice"))
			{
				registerDevice(param);
				msgJson.put("msg", "registerDevice: Wrapper status: OK");
			}
			else if(method.equals("trackEvent"))
			{
				storedResponses.put(instanceId, msgJson);
				trackCrosswalkEvent(instanceId, param);
			}
			else if(method.equals("trackGAEvent"))
			{
				
				trackGAEvent(param);
				msgJson.put("msg", "trackGAEvent: Wrapper status: OK");
			}
			else if(method.equals("trackGAEventWithScreen"))
			{
				
				trackGAEventWithScreen(param);
				msgJson.put("msg", "trackGAEventWithScreen: Wrapper status: OK");
			}
			else if(method.equals("initGA"))
			{
				((AnalyticsApplication)ma.getApplication()).setTrackerName(param);
				initGA();
				msgJson.put("msg", "GA Tracker initialized with " + param);
			}
			else if(method.equals("trackGAScreen"))
			{
				
				trackGAScreen(param);
				msgJson.put("msg", "trackGAScreen: Wrapper status: OK");
			}
			else if(method.equals("startFyber"))
			{
				startFyber(param);
				msgJson.put("msg", "startFyber: Wrapper status: OK");
			}
			else if(method.equals("showFyber"))
			{
				showFyber(param);
				msgJson.put("msg", "showFyber: Wrapper status: OK");
			}
			else if(method.equals("startDFP"))
			{
				startDFP(param);
				msgJson.put("msg", "startDFP: Wrapper status: OK");
			}
			else if(method.equals("showDFP"))
			{
				showDFP(param);
				msgJson.put("msg", "showDFP: Wrapper status: OK");
			}
			else if(method.equals("registerRewardCallback"))
			{
				// The message stays stored under this ID; each later onResume with ad data reports
				// to it.
				registerRewardCallback(instanceId);
				storedResponses.put(instanceId, msgJson);
				Log.i(LOG_TAG,String.valueOf(instanceId));	
			}			
			else if(method.equals("requestUUID"))
			{
				String uuid = getUUID(instanceId);
				// getUUID has already reported the failure, so the method returns without building
				// a reply.
				if(uuid == null){
					return JStoReturn;
				}
				Log.d(LOG_TAG,"uuid "+uuid);
				msgJson.put("msg",uuid);	
			}
			else if (method.equals("openExternal"))
			{
				// Empty string when the activity started, otherwise the text of the
				// ActivityNotFoundException.
				msgJson.put("msg", openExternal(param));
			}
			else if(method.equals("initIAPs"))	{
				storedResponses.put(instanceId, msgJson);
				// param is parsed here, inside the outer try, so malformed JSON fails as
				// ILLEGAL_JSON rather than IAB_JSON_ERROR.
				initIAB(instanceId, new JSONObject(param));
			}
			else if(method.equals("queryProductsInfoIAPs"))	{
				storedResponses.put(instanceId, msgJson);
				// param must be a JSON array of product IDs.
				queryProductsInfo(instanceId, new JSONArray(param));
			}
			else if(method.equals("purchaseIAPs")) {
				storedResponses.put(instanceId, msgJson);
				purchase(instanceId, new JSONObject(param));
			}
			else if(method.equals("consumeIAPs"))	{
				storedResponses.put(instanceId, msgJson);
				consumeIAPs(instanceId, new JSONObject(param));
			}
			else if(method.equals("requestLanguage"))	{
				msgJson.put("msg",systemLanguage);
			}
			else if(method.equals("requestPushNotificationToken"))	{
				String token = requestPushNotificationToken();
				Log.d(LOG_TAG,"push token "+token);
				msgJson.put("msg",token);
			}
			else if (method.equals("requestFacebookAccessToken"))	{
				// The token is returned at once in the shared response format, so nothing is
				// stored for this request.
				String accessToken = FacebookManager.getInstance().getCurrentAccessToken(instanceId, this);
		        String res = buildFormatedJsonResponse(instanceId,accessToken,null,"success","google","0");
		        msgJson.put("msg",res);
			}
			else if (method.equals("facebookLogin"))	{
				Log.d(LOG_TAG,"Facebook Login called");
				storedResponses.put(instanceId,msgJson);
				// The outcome arrives through onFacebookLoginSuccess, onFacebookLoginCancel or
				// onFacebookLoginError with this instance ID.
				FacebookManager.getInstance().login(ma,instanceId,this);
			}
			else if (method.equals("getAppID"))	{
				msgJson.put("msg",ma.getApplicationContext().getPackageName());
			}
			else{
				// An unknown method is not a failure: the message is still returned, with an error
				// string in "msg".
				msgJson.put("msg", "Method not exist: Wrapper status: ERROR");
			}
		} catch (JSONException e) {
			e.printStackTrace();
			onRequestFailed(instanceId, ExtensionError.ILLEGAL_JSON, e.getMessage());
			return JStoReturn;
		}
		JStoReturn =  msgJson.toString();

		return JStoReturn;
	}
    
    public String requestPushNotificationToken(){
    	// When no token is stored, an empty string is returned instead of null.
    	SharedPreferences settings = ma.getSharedPreferences(APP_SETTINGS, Context.MODE_PRIVATE);
    	 String token = settings.getString(PUSH_TOKEN, null);
         
    	if(token == null){
    		token = "";    
    	}
    	return token;
    }

	/**
	 * Passes the project ID from param straight to the SDK singleton.
	 */
	public void registerDevice(String projectId){
		SpilSdk sdk = SpilSdk.getInstance(ma);
		sdk.registerDevice(projectId);
    }
	
	/**
	 * The string is parsed as a URI and opened with ACTION_VIEW; only ActivityNotFoundException is
	 * caught, and it is reported in the return value rather than as a failed request.
	 */
	public String openExternal(String data){
		String result = "";
		try {
    		Intent intent = new Intent(Intent.ACTION_VIEW);    		
    		Uri uri = Uri.parse( data );
    		intent.setData( uri );
    		ma.startActivity( intent );    
    	} catch ( ActivityNotFoundException e ) {
    		Log.d( LOG_TAG, "Error loading url " + data + ":"+ e.toString());
    		result = e.toString();    		
    	}
		return result;
	}
	
	/**
	 * A caught exception is reported with its own error; a null Info from the call itself leads to
	 * UUID_GENERAL_ERROR.
	 */
	public String getUUID(int instanceId){
		// Returns the Google advertising ID, or null if it could not be read
		AdvertisingIdClient.Info uuid = null;
		
		try {
			// The call blocks while it asks Play services, so handleMessage does not return until
			// it finishes.
			uuid = AdvertisingIdClient.getAdvertisingIdInfo(ma);
		}catch(IOException e){
			onRequestFailed(instanceId, ExtensionError.PLAY_SERVICES_IO_ERROR, e.getMessage());
			return null;
		}catch(GooglePlayServicesRepairableException e){
			onRequestFailed(instanceId, ExtensionError.PLAY_SERVICES_NOT_AVAILABLE, e.getMessage());
			return null;
		}catch(GooglePlayServicesNotAvailableException e){
			onRequestFailed(instanceId, ExtensionError.PLAY_SERVICES_NOT_AVAILABLE, e.getMessage());
			return null;
		}

		String result = null;
		if(uuid == null){
			onRequestFailed(instanceId, ExtensionError.UUID_GENERAL_ERROR);
		}else{
			result = uuid.getId();
		}
		
		return result;
	}
	
	/**
	 * Only one ID is held; a later registration replaces the earlier one.
	 */
	public void registerRewardCallback(int id){
		rewardCallbackInstanceID = id;
	}
	
	public void trackGAScreen(String screenName){
		if(mTracker != null){
		    // The screen name stays set on the tracker, so later hits also carry it until it is
		    // changed.
		    mTracker.setScreenName(screenName);
			mTracker.send(new HitBuilders.ScreenViewBuilder().build());
		}
	}
	
	/**
	 * Expects keys category, action, label and screenName; on a parse error the fields read so far
	 * keep their values and the rest stay empty, and the hits are still sent. For
	 * {"category":"menu","action":"tap"} the missing label throws, so category and action are set,
	 * label and screenName stay "", and both hits go out.
	 */
	public void trackGAEventWithScreen(String jsonData){
		if(mTracker != null){
			String gaCategory = "";
			String gaAction  = "";
			String gaLabel = "";
			String gaScreenName = "";
			
			try {
				JSONObject paramData = new JSONObject(jsonData);            			
				gaCategory = paramData.getString("category");
				gaAction = paramData.getString("action");
				gaLabel = paramData.getString("label");
				gaScreenName = paramData.getString("screenName");
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			// A screen view is sent first so the event that follows is attributed to that screen.
			mTracker.setScreenName(gaScreenName);
			mTracker.send(new HitBuilders.ScreenViewBuilder().build());
			mTracker.send(new HitBuilders.EventBuilder()
								.setCategory(gaCategory)
								.setAction(gaAction)
								.setLabel(gaLabel)
								.build());			
			
			// Clearing the name afterwards keeps later hits from being attributed to this screen.
			mTracker.setScreenName(null);
		}
	}
	
	/**
	 * Same parsing as trackGAEventWithScreen: a missing key leaves the remaining fields empty and
	 * the event is still sent.
	 */
	public void trackGAEvent(String jsonData){
		if(mTracker != null){
			String gaCategory = "";
			String gaAction  = "";
			String gaLabel = "";
			
			try {
				JSONObject paramData = new JSONObject(jsonData);            			
				gaCategory = paramData.getString("category");
				gaAction = paramData.getString("action");
				gaLabel = paramData.getString("label");
								
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			mTracker.send(new HitBuilders.EventBuilder()
										.setCategory(gaCategory)
										.setAction(gaAction)
										.setLabel(gaLabel)
										.build());								
		}
	}
	
	/**
	 * Expects "name" and "data"; an empty "data" string means no custom data, and jsonToMap
	 * returns null for an empty object such as "{}", so either way the event is sent without
	 * custom data.
	 */
	public void trackCrosswalkEvent(final int instanceId, String data){
		String eventName = "";
		HashMap<String, String> customData = null;
		
		try {
			Log.d("Tracking", "Tracking event with data " + data);			
			JSONObject paramData = new JSONObject(data);            			
			eventName = paramData.getString("name");         
            // getString gives the text of a nested JSON object too, so "data" may be an object or
            // a string that holds one.
            if (!(paramData.getString("data")).isEmpty()) {customData = jsonToMap(paramData.getString("data"));}	
			
		} catch (JSONException e) {
			e.printStackTrace();
			// A parse failure is reported and no event is tracked.
			onRequestFailed(instanceId, ExtensionError.XWALK_EVENT_JSON_ERROR, e.getMessage());
			return;
		}
				
		Event  event = new Event();
		Log.d("Tracking", "Tracking event " + eventName);
		event.setName(eventName);
		
		if(customData != null && !customData.isEmpty()){
			 Iterator<Map.Entry<String, String>> iter = customData.entrySet().iterator();
			    while (iter.hasNext()) {
			    	Map.Entry<String, String> entry = iter.next();
			    	Log.d("Tracking", "Adding " + entry.getKey() + " -> " + entry.getValue() );
			    	event.addCustomData(entry.getKey(),entry.getValue());      
			    }
		}

		// Here we pass the listener to our trackEvent method
		SpilSdk.getInstance(ma).trackEvent(event,new EventActionListener(){
			@Override
			public void onResponse(final ResponseEvent responseEvent) {
		        		// The SDK processes the response before it goes back to JavaScript; a null
		        		// response still finishes the request, with an empty string.
		        		SpilSdk.getInstance(SpilSDKEchoExtension.this.ma).processResponseEvent(responseEvent, null);		
		        		if(responseEvent != null){
		        			onRequestFinished(instanceId, responseEvent.toJSONString());
		        		}else{
		        			onRequestFinished(instanceId, "");
		        		}
			}
			
		});	
	}
	
	/**
	 * Expects appId, token and customTargetingJsonObject; a parse error is only logged, and
	 * startFyber is still called with whatever was read. If token is missing, appId is set, token
	 * stays "" and customData stays null.
	 */
	public void startFyber(String data){
		String appId = "";
		String token = "";
		HashMap<String, String> customData = null;

		try {
			JSONObject paramData = new JSONObject(data);            			
			appId = paramData.getString("appId");
			token = paramData.getString("token");
            if (!(paramData.getString("customTargetingJsonObject")).isEmpty()) {customData = jsonToMap(paramData.getString("customTargetingJsonObject"));}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		SpilSdk.getInstance(ma).startFyber(appId,token,customData);
	}
	
	/**
	 * The raw param string is handed to the SDK unparsed.
	 */
	public void showFyber(String data){
		SpilSdk.getInstance(ma).showFyber(data);
	}
	
	/**
	 * Expects adUnitId and customTargetingJsonObject; as in startFyber, a parse error still calls
	 * startDFP with the values read so far.
	 */
	public void startDFP(String data){
		String adUnitId = "";
		HashMap<String, String> customData = null;
		
		try {
			JSONObject paramData = new JSONObject(data);            			
			adUnitId = paramData.getString("adUnitId");
            if (!(paramData.getString("customTargetingJsonObject")).isEmpty()) {customData = jsonToMap(paramData.getString("customTargetingJsonObject"));}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
			
		SpilSdk.getInstance(ma).startDFP(adUnitId,customData);
	}
	
	public void showDFP(String data){
		SpilSdk.getInstance(ma).showDFP(data);
	}
	
	 /**
	  * Expects a boolean "debug" and a string "key"; each call replaces mIab. Setup runs
	  * asynchronously and the request is finished or failed from the listener.
	  */
	 public void initIAB(final int instanceId, JSONObject data) {
	    	try {
	    		mDebugEnabled = data.getBoolean("debug");
				mIab = new IabHelper(ma, data.getString("key"));
				mIab.enableDebugLogging(mDebugEnabled);
		    	mIab.startSetup(new IabHelper.OnIabSetupFinishedListener() {
					@Override
					public void onIabSetupFinished(IabResult result) {
						// mIab may have been cleared by onDestroy before setup finished.
						if(mIab == null)
						{
							onRequestFailed(instanceId, ExtensionError.IAB_NOT_AVAILABLE);
							return;
						}
						if (result.isFailure()) {
							Log.e(LOG_TAG, "Problem setting up in-app billing: " + result);
							onRequestFailed(instanceId, ExtensionError.IAB_SETUP_FAILURE);
							return;
						}
						onRequestFinished(instanceId, "IAPs Init OK");
					}
		    	});
			} catch (IllegalStateException e) {
				Log.e(LOG_TAG, e.toString());
				onRequestFailed(instanceId, ExtensionError.IAB_ILLEGAL_STATE, e.toString());
			} catch (JSONException e) {
				Log.e(LOG_TAG, e.toString());
				onRequestFailed(instanceId, ExtensionError.IAB_JSON_ERROR, e.toString());
			}
	    }

		@Override
		public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
			// Every activity result goes to the billing helper, and true is returned whatever the
			// request code.
			if (mIab != null) {
				mIab.handleActivityResult(requestCode, resultCode, data);
			}
			return true;
		}
		
		
		/**
		 * Set by queryProductsInfo and read by onQueueRequestFinished to choose SKU details in the
		 * requested order.
		 */
		List<String> productList;

		public void queryProductsInfo(final int instanceId, final JSONArray data) {
			productList = new ArrayList<String>();

			 // optString turns non-string entries into text and gives "" for null entries.
			 for(int i = 0 ; i < data.length() ; i++)
			{
				 Log.d(LOG_TAG, "Adding "+data.optString(i));
				 productList.add(data.optString(i));
			} 
			
			 // The query is started on the UI thread; mIab must already exist, so initIAPs has to
			 // come first.
			 ma.runOnUiThread(new Runnable() {
		            @Override
		            public void run() {
		    			try {
							mIab.queryInventoryAsync(true, productList, new IabHelper.QueryInventoryFinishedListener() {
		
								@Override
								public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
		
									if (result.isFailure()) { 
										onRequestFailed(instanceId, ExtensionError.QUERY_PRODUCTS_INVENTORY_ERROR, result.getMessage());
										return;
									}	
									
									// Kept so purchase and consumeIAPs can check and update owned
									// items.
									mInv = inventory;	
									onQueueRequestFinished(instanceId, inventory);
								}
							});
						} catch (IllegalStateException e) {
							Log.e(LOG_TAG, e.toString());
							onRequestFailed(instanceId, ExtensionError.QUERY_PRODUCTS_ILLEGAL_STATE, e.getMessage());
						}
		            }
			 });
		}
		
		
		
		/**
		 * Products are listed in productList order, and IDs the inventory has no details for are
		 * skipped. The reply carries the product array plus a map whose "owned" entry lists every
		 * purchase the inventory reports, not only the requested IDs.
		 */
		public void onQueueRequestFinished(int instanceId, Inventory inv){
			List<SkuDetails> skuList = new ArrayList<SkuDetails>();
			for(int i = 0; i < productList.size() ; i++) {
				SkuDetails skuD = inv.getSkuDetails(productList.get(i));
				if(skuD != null) {
					skuList.add(skuD);
				}
			}	
			try {
				JSONObject object = new JSONObject();
				JSONArray formatedResponse = new JSONArray();

				for (SkuDetails sku : skuList) {
                    if(sku != null) {
                        JSONObject o = new JSONObject();
                        o.put("productId", sku.getSku());
                        // Drops a trailing space-and-parenthesis group from the title, e.g. "100
                        // Coins (My Game)" becomes "100 Coins".
                        String t = sku.getTitle().replaceAll("\\s\\(.+\\)$", "");
                        o.put("title", t);
                        o.put("description", sku.getDescription());
                        o.put("price", sku.getPrice());
						o.put("currency", sku.getPriceCurrencyCode());
						// The price is given in micros, so 1990000 becomes 1.99.
						double amount = sku.getPriceAmountMicros() / 1e6;
						o.put("amount", amount);
                        formatedResponse.put(o);
                    }
				}
				object.put("data", formatedResponse);

				HashMap<String, Object> ownedPurchases = new HashMap<String, Object>();
                JSONArray ownedItems = new JSONArray();
				for (Purchase p : inv.getAllPurchases()) {
                    JSONObject jsonPurchase = jsonFromPurchase(p);
					ownedItems.put(jsonPurchase);
				}
                ownedPurchases.put("owned", ownedItems);
                onRequestFinished(instanceId, formatedResponse, ownedPurchases);
			} catch (JSONException e) {
				Log.e(LOG_TAG, e.toString());
                onRequestFailed(instanceId, ExtensionError.QUEUE_REQUEST_ERROR);
			}
		}
		
		/**
		 * Converts a purchase to the JSON shape that is sent back for queries, purchases and
		 * consumes.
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
		 * Expects "payload" and "productId"; the payload goes to launchPurchaseFlow and the result
		 * arrives in the listener.
		 */
		public void purchase(final int instanceId, JSONObject data) {
			try {
				String payload = data.getString("payload");
				final String productId = data.getString("productId");
				if(mIab == null) {
					onRequestFailed(instanceId, ExtensionError.IAB_NOT_AVAILABLE);
					return;
				}
				mIab.launchPurchaseFlow(ma, productId, RC_REQUEST, new IabHelper.OnIabPurchaseFinishedListener() {	
					@Override
					public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
						// Only a successful result for an "inapp" item in purchase state 0 is
						// accepted; any other type or state fails the request with its own error.
						if (result.isFailure()) {
							onRequestFailed(instanceId, ExtensionError.PURCHASE_ERROR, result.getMessage());
							return;
						} else if (!"inapp".equals(purchase.getItemType())) {
							onRequestFailed(instanceId, ExtensionError.PURCHASE_ERROR_ITEM_TYPE);
							return;
						} else if (purchase.getPurchaseState() != 0) {
							onRequestFailed(instanceId, ExtensionError.PURCHASE_ERROR_STATE);
							return;
						} else {
							// add the purchase to the inventory
										
							if (!mInv.hasPurchase(purchase.getSku(), purchase.getOrderId())) {
								mInv.addPurchase(purchase);
							} else {
								Log.w(LOG_TAG, purchase.getSku() + " is already in inventory, skipped adding");
							}
								
							try {
								onRequestFinished(instanceId, jsonFromPurchase(purchase));
							} catch (JSONException e) {
								Log.e(LOG_TAG, e.toString());
								onRequestFailed(instanceId, ExtensionError.PURCHASE_JSON_ERROR, e.toString());
							}
						}			
					}
				}, payload);
			} catch (JSONException e) {
				Log.e(LOG_TAG, e.toString());
				onRequestFailed(instanceId, ExtensionError.PURCHASE_JSON_ERROR, e.toString());
			} catch (IllegalStateException e) {
				Log.e(LOG_TAG, e.toString());
				onRequestFailed(instanceId, ExtensionError.PURCHASE_ILLEGAL_STATE, e.toString());

			}
		}
		
		/**
		 * Expects "productId" and "orderID"; consumption starts only when the inventory holds that
		 * purchase, and it is looked up there by order ID.
		 */
		private void consumeIAPs(final int instanceId, JSONObject productJson) {
			try {
				String productId = productJson.getString("productId");
				final String orderId = productJson.getString("orderID");
				if (mInv.hasPurchase(productId, orderId)) {
					ma.runOnUiThread(new Runnable() {
				        @Override
				        public void run() {
							try {
								// Runs on the UI thread like the product query; the listener
								// reports the result under the same instance ID.
								mIab.consumeAsync(mInv.getPurchase(orderId), new IabHelper.OnConsumeFinishedListener() {
									@Override
									public void onConsumeFinished(Purchase purchase, IabResult result) {
										if (result.isFailure()) {
											onRequestFailed(instanceId, ExtensionError.CONSUME_ASYNC_ERROR, result.getMessage());
										} else if (purchase.getPurchaseState() == 0) {
											try {
												// The result is sent first, then the consumed
												// purchase is erased from the inventory so it no
												// longer shows as owned.
												onRequestFinished(instanceId, jsonFromPurchase(purchase));	
												if (mInv.hasPurchase(purchase.getSku(), purchase.getOrderId())) {
													mInv.erasePurchase(purchase.getOrderId());
												} 
											} catch (JSONException e) {
												Log.e(LOG_TAG, e.toString());
												onRequestFailed(instanceId, ExtensionError.CONSUME_ASYNC_JSON_ERROR, e.getMessage());
											}
										} else {
											onRequestFailed(instanceId, ExtensionError.CONSUME_ASYNC_ERROR_WRONG_STATE);
										}
									} 
								});
							} catch (IllegalStateException e) {
								Log.e(LOG_TAG, e.toString());
								onRequestFailed(instanceId, ExtensionError.CONSUME_ASYNC_ILLEGAL_STATE, e.getMessage());
							}
				        }
					});
				}
			} catch (JSONException e) {
				Log.e(LOG_TAG, e.toString());
				onRequestFailed(instanceId, ExtensionError.CONSUME_ASYNC_JSON_ERROR, e.getMessage());
			}
		}

    @Override
    public void onFacebookTokenChanged(AccessToken currentAccessToken) {
    }

    /**
     * Reads the current token from the Facebook SDK at the moment login succeeds.
     */
    public void onFacebookLoginSuccess(int instanceId) {
        Log.i("TOKEN", "SENDE TOKEN onFacebookLoginSuccess");
        onRequestFinished(instanceId, AccessToken.getCurrentAccessToken().getToken());
    }

    public void onFacebookLoginCancel(int instanceId) {
        onRequestFailed(instanceId, ExtensionError.FACEBOOK_LOGIN_ERROR);
    }

    public void onFacebookLoginError(int instanceId, FacebookException exception) {
        onRequestFailed(instanceId, ExtensionError.FACEBOOK_LOGIN_ERROR, exception.getMessage());

    }

    @Override
    public void onResume(){
		
		// Ad results are checked each time the activity resumes; they are reported only when a
		// reward callback is registered.
		String adData = SpilSdk.getInstance(ma).processAdResponse();	
		

		if(adData != null && rewardCallbackInstanceID > -1){
			
    		ResponseEvent responseEvent = ResponseEvent.Build(adData);   		    		   			    		
    		
			if(responseEvent != null){
				// The callback ID is not reset, so every later resume with ad data reports under
				// the same ID.
				onRequestFinished(rewardCallbackInstanceID, responseEvent.toJSONString());
			}else{
				onRequestFailed(rewardCallbackInstanceID, ExtensionError.ERROR_RESUMING_FROM_AD);			
			}
		
			
		}
		
			
	}
    
    @Override
    public void onDestroy()    {
        if(mIab != null) {
            mIab.dispose();
        }
        // Cleared so that later purchase calls and setup callbacks treat billing as unavailable.
        mIab = null;       
        storedResponses.clear();
        FacebookManager.getInstance().StopAccessTokenTracker();
    }
    
    @Override
	public void onCreate(){	   
	   systemLanguage = Locale.getDefault().getLanguage();
	}
    
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
    }
	
	
    /**
     * Each value is read with getString, so numbers and nested objects become their text; an empty
     * object gives null instead of an empty map.
     */
    private HashMap<String, String> jsonToMap(String t) throws JSONException {
    	 
	    HashMap<String, String> map = new HashMap<String, String>();JSONObject jObject = new JSONObject(t);
	    Iterator<?> keys = jObject.keys();
	 
	    while( keys.hasNext() ){
	        String key = (String)keys.next();
	        String value = jObject.getString(key);
	        map.put(key, value);
	 
	    }
	    if(map.isEmpty()){
	    	map = null;
	    }
	    return map;
    }
		

}
