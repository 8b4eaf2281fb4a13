/*
 * Bridges JavaScript requests to the Chartboost ad SDK and reports SDK events back to JavaScript.
 * handleMessage stores each request, then on the UI thread dispatches "init" or a cache or show
 * call for interstitials or rewarded videos, answering through the inherited request callbacks.
 * "init" starts the SDK once with an appId and appSignature. A delegate installed at init turns
 * most SDK events into calls of wrapperChartboost.triggerCallback on the main activity through
 * sendCallback. The initialized flag gates all lifecycle forwarding, so lifecycle calls before
 * init do nothing.
 */
package com.ixdanix.TopLeagueManager;

import android.app.Activity;
import android.util.Log;

import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.ChartboostDelegate;
import com.chartboost.sdk.Libraries.CBLogging;
import com.chartboost.sdk.Model.CBError;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ChartboostExtension extends  ExtensionActivity{
	private static String name = "wrapperChartboost";
	private String LOG_TAG = "ChartBoostExtension";
	
	/**
	 * Built in the constructor but only handed to Chartboost inside initializeChartboost, so no
	 * events are reported before init.
	 */
	private ChartboostDelegate delegate;
	public MainActivity mainActivity;
	/**
	 * Set once by initializeChartboost; it guards repeated starts and every lifecycle forward.
	 */
	private boolean initialized = false;
    
    public ChartboostExtension(String jsAPI, MainActivity mainActivity){
		super(name, jsAPI);
		
		this.mainActivity = mainActivity;
		// Replaces the map made by the base constructor; the base request callbacks read this same
		// field.
		this.storedResponses = new HashMap<Integer, JSONObject>();
		
		this.delegate = new ChartboostDelegate(){
			// The should* overrides keep the SDK's default answers and send nothing to JavaScript.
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
				// The method name reaches JavaScript exactly as spelled here, so listeners must
				// match this string.
				sendCallback("didCacheInterstital", location);
			}
	
			@Override
			public void didFailToLoadInterstitial(String location, CBError.CBImpressionError error) {
				super.didFailToLoadInterstitial(location, error);
				// Failure events report only the location; the CBError detail is not put in the
				// payload.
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
	
			// Click-recording failures and click confirmation pauses go to the default handler
			// only, with no JavaScript callback.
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
				// A null location is dropped by org.json's put, so this payload holds only the
				// method and reward 0.
				sendCallback("didInitialize", null);
			}
		};
	}
    
    // Call javascript callback when chartboost results change
    final private void sendCallback(String callbackName, String location){
    	// Two-argument form for events without a reward; it always sends reward 0.
    	this.sendCallback(callbackName, location, 0);
    }
    /**
     * Builds {method, location, reward} and runs wrapperChartboost.triggerCallback(<json>) in the
     * main activity's JavaScript. For example, a cached interstitial at "Default" yields method
     * "didCacheInterstital", location "Default" and reward 0. If the object cannot be built, the
     * event is only logged and JavaScript never hears of it.
     */
    final private void sendCallback(String callbackName, String location, int reward){
    	try{
    		JSONObject data = new JSONObject();
    		
    		data.put("method", callbackName);
    		data.put("location", location);
    		data.put("reward", reward);
    		
    		this.mainActivity.sendJavascript(name + ".triggerCallback("+data.toString()+")");
    	}catch(JSONException ex){
    		Log.d(LOG_TAG, "Can not construct callback object for ("+callbackName+", "+location+")");
    	}
    }
    
    /**
     * Runs only on the first init; later init requests skip these SDK calls but are still answered
     * as successful by handleMessage. onStart is called here because the activity's own onStart
     * was not forwarded while initialized was false.
     */
    private void initializeChartboost(String appId, String appSignature){
		if(!initialized){
			Chartboost.startWithAppId(this.mainActivity, appId, appSignature);
			Chartboost.setLoggingLevel(CBLogging.Level.ALL);
			Chartboost.onCreate(this.mainActivity);
			Chartboost.onStart(this.mainActivity);
			Chartboost.setDelegate(this.delegate);
	
			initialized = true;
		}
	}
	
	/**
	 * Every cache and show helper uses the fixed location "Default". None of them reports whether
	 * an ad was available; that arrives later through the delegate.
	 */
	private void cacheInterstital(String location){
		Chartboost.cacheInterstitial(location);
	}
	
	private void showInterstitial(String location){
		Chartboost.showInterstitial(location);
	}
	
	private void cacheRewardedVideo(String location){
		Chartboost.cacheRewardedVideo(location);
	}
	
    private void showRewardedVideo(String location){
    	Chartboost.showRewardedVideo(location);
    }

	@Override
	public String handleMessage(final int instanceID, final JSONObject responseJSON) {
        // Chartboost calls are made on the UI thread; the result is sent through the request callbacks
        this.storedResponses.put(instanceID, responseJSON);
        // The request was stored before this post, so the runnable's onRequestFinished or
        // onRequestFailed can find and remove it.
        this.mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    String method = responseJSON.getString("method");

                    // Used to handle the parameters the platform needs to know on initialization
                    String param = responseJSON.getString("param");

                    // "param" is read for every method, so even cache and show requests without it
                    // fail as ILLEGAL_JSON; only init reads its contents.
                    switch(method) {
                        case "init":
                            // init expects param as a JSON string such as
                            // {"appId":"...","appSignature":"..."}; a missing key also ends in
                            // ILLEGAL_JSON.
                            JSONObject paramObject = new JSONObject(param);

                            ChartboostExtension.this.initializeChartboost(paramObject.getString("appId"), paramObject.getString("appSignature"));

                            ChartboostExtension.this.onRequestFinished(instanceID, "");
                            break;
                        case "cacheInterstitial":
                            ChartboostExtension.this.cacheInterstital("Default");
                            // Success here means the call was made, not that an ad was cached or
                            // shown.
                            ChartboostExtension.this.onRequestFinished(instanceID, "");
                            break;
                        case "showInterstitial":
                            ChartboostExtension.this.showInterstitial("Default");
                            ChartboostExtension.this.onRequestFinished(instanceID, "");
                            break;
                        case "cacheRewardedVideo":
                            ChartboostExtension.this.cacheRewardedVideo("Default");
                            ChartboostExtension.this.onRequestFinished(instanceID, "");
                            break;
                        case "showRewardedVideo":
                            ChartboostExtension.this.showRewardedVideo("Default");
                            ChartboostExtension.this.onRequestFinished(instanceID, "");
                            break;
                        default:
                            // Unknown methods are answered with REQUEST_FINISHED_ERROR and a
                            // message naming the method.
                            ChartboostExtension.this.onRequestFailed(instanceID, ExtensionError.REQUEST_FINISHED_ERROR, "Method " + method + " does not match any known command");
                            break;
                    }
                } catch (JSONException ex) {
                    Log.e(LOG_TAG, ex.toString());
                    ChartboostExtension.this.onRequestFailed(instanceID, ExtensionError.ILLEGAL_JSON);
                }
            }
        });

        // Returned before the runnable has run, so onMessage itself posts nothing.
        return null;
	}
	
	@Override
	public void onStart(){
		// Lifecycle forwards are no-ops until init has started the SDK.
		if(initialized){
			Chartboost.onStart(this.mainActivity);
		}
	}
	
	@Override
	public void onResume(){
		if(initialized){
			Chartboost.onResume(this.mainActivity);
		}
	}
	
	@Override
	public void onPause(){
		if(initialized){
			Chartboost.onPause(this.mainActivity);
		}
	}
	
	@Override
	public void onStop(){
		if(initialized){
			Chartboost.onStop(this.mainActivity);
		}
	}
	
	@Override
	public void onDestroy(){
		if(initialized){
			Chartboost.onDestroy(this.mainActivity);
		}
	}
	@Override
	public boolean onBackPressed(){
		// Before init this returns true, the same as the base default; afterwards it returns what
		// Chartboost.onBackPressed reports.
		if(initialized){
			return Chartboost.onBackPressed();
		}
		
		return true;
	}
	
}
