/*
 * Handles the server responses that SpilSdkBase routes back from tracked events, choosing by
 * response type. Overlay responses open a web view activity, advertisement responses start or show
 * DFP or Fyber through their util singletons, config responses go to ConfigUtil, and any other
 * response goes to the listeners. Listener ids index the inherited actionListenerList, and an
 * entry is removed once its response is final, which for overlays is the close action. Config
 * reads, notification extras, a read-once ad response and a reward-data slot are exposed for the
 * host app to poll.
 */
package com.ixdanix.spilsdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.ads.doubleclick.PublisherInterstitialAd;
import com.ixdanix.spilsdk.ads.dfp.DFPUtil;
import com.ixdanix.spilsdk.ads.fyber.FyberUtil;
import com.ixdanix.spilsdk.events.Event;
import com.ixdanix.spilsdk.events.EventActionListener;
import com.ixdanix.spilsdk.events.response.AdvertisementResponseEvent;
import com.ixdanix.spilsdk.events.response.ConfigResponseEvent;
import com.ixdanix.spilsdk.events.response.OverlayResponseEvent;
import com.ixdanix.spilsdk.events.response.ResponseEvent;
import com.ixdanix.spilsdk.utils.config.ConfigUtil;
import com.ixdanix.spilsdk.web.WebViewActivity;

import java.util.Map;

/**
 * The main SDK class
 */
public class SpilSdk extends SpilSdkBase {

    private final String TAG = "SpilSDK";

    /**
     * Application context
     */
    private Context context;
    /**
     * A single slot shared by all instances: each sendDataToUnity overwrites it and getRewardData
     * empties it, so only the newest value since the last read survives.
     */
    private static String rewardData = null;
    public static PublisherInterstitialAd mPublisherInterstitialAd;
    public static Map<String,String> dfpCustomTargeting;

    /**
     * The context is kept for starting activities, reading preferences and reaching the ad
     * utilities. processNotification additionally needs it to be an Activity.
     */
    public SpilSdk(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * listenerId may be null, as trackSpecialEvent passes it. In that case no per-event listener
     * is looked up, and the later remove calls find nothing to drop.
     */
    public void processResponseEvent(ResponseEvent responseEvent, String listenerId){
        EventActionListener actionListener = null;
        if(listenerId != null){
            actionListener = this.actionListenerList.get(listenerId);
        }
        if (responseEvent != null) {
            Log.i(TAG, "eventReceived: " + responseEvent);
            if (responseEvent instanceof OverlayResponseEvent){
                // The listener id is passed in the intent, and the entry stays in
                // actionListenerList here. It is removed only by a later close response, unlike in
                // the generic branch.
                if (responseEvent.getAction().equals("show")) {
                    Log.i(TAG, "showOverlay");
                    Intent intent = new Intent(context.getApplicationContext(), com.ixdanix.spilsdk.web.WebViewActivity.class);
                    intent.putExtra("webViewUrl", ((OverlayResponseEvent) responseEvent).getUrl());
                    intent.putExtra("actionListener", listenerId);
                    // Required because the activity is started from the application context, which
                    // has no task of its own.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.getApplicationContext().startActivity(intent);
                    if(this.globalEventActionListener != null){
                        this.globalEventActionListener.onResponse(responseEvent);
                    }
                }
                // An overlay response whose action is neither "show" nor "close" falls through
                // both checks and is ignored.
                if (responseEvent.getAction().equals("close")) {
                    Log.i(TAG, "webresponse event");
                    //notify the listener, then remove it from the list
                    if (actionListener != null) {
                        Log.i(TAG, "with action listener");
                        actionListener.onResponse(responseEvent);
                    }
                    actionListenerList.remove(listenerId);
                    // The response timestamp is copied into its data before the response is turned
                    // back into an Event, so the tracked close event carries it.
                    responseEvent.addData("ts",responseEvent.getTs());
                    Event event = ResponseEvent.toEvent(responseEvent);
                    // The close is re-tracked through the singleton's trackEvent, so it gets the
                    // standard device fields, and its own response later comes back through this
                    // method.
                    SpilSdk.getInstance(context).trackEvent(event, null);
                }
            }else if(responseEvent instanceof AdvertisementResponseEvent){
                // On init, every network whose object is present is started, so DFP and Fyber can
                // both be initialised from one response.
                if(responseEvent.getAction().equals("init")){
                    if(((AdvertisementResponseEvent)responseEvent).getDfpObject() != null){
                        startDFP(((AdvertisementResponseEvent)responseEvent).getDfpObject().getAdUnitId(), ((AdvertisementResponseEvent)responseEvent).getDfpObject().getCustomTargeting());
                    }
                    if(((AdvertisementResponseEvent)responseEvent).getFyberObject() != null){
                        startFyber(((AdvertisementResponseEvent)responseEvent).getFyberObject().getAppId(), ((AdvertisementResponseEvent)responseEvent).getFyberObject().getToken(), ((AdvertisementResponseEvent)responseEvent).getFyberObject().getCustomTargeting());
                    }
                }else if(responseEvent.getAction().equals("show")){
                    // On show, DFP wins when both objects are present, and Fyber is used only when
                    // there is no DFP object. The global listener is told in either case, but not
                    // when neither object exists.
                    if(((AdvertisementResponseEvent)responseEvent).getDfpObject() != null){
                        showDFP(((AdvertisementResponseEvent)responseEvent).getDfpObject().getAdType());
                        if(this.globalEventActionListener != null){
                            this.globalEventActionListener.onResponse(responseEvent);
                        }
                    }else if(((AdvertisementResponseEvent)responseEvent).getFyberObject() != null){
                        showFyber(((AdvertisementResponseEvent)responseEvent).getFyberObject().getAdType());
                        if(this.globalEventActionListener != null){
                            this.globalEventActionListener.onResponse(responseEvent);
                        }
                    }
                }
            }else if(responseEvent instanceof ConfigResponseEvent){
                // Config responses reach neither listener, and their listener id is not removed.
                // Such entries leave actionListenerList only through the size trim in trackEvent.
                String configJSOn = ((ConfigResponseEvent)responseEvent).getConfigJSON();
                ConfigUtil.processConfigJSON(configJSOn, context);
            }else{
                // For all other response types, the per-event listener and the global listener
                // both receive the response, and the listener id is then dropped.
                if (actionListener != null) {
                    actionListener.onResponse(responseEvent);
                }
                if(this.globalEventActionListener != null){
                    this.globalEventActionListener.onResponse(responseEvent);
                }
                actionListenerList.remove(listenerId);
            }
        }
    }

    /**
     * Called by trackSpecialEvent's listener with the response JSON; a later call replaces a value
     * that has not yet been read.
     */
    public void sendDataToUnity(String data){
        rewardData = data;
    }


    /**
     * Get the last stored reward data and clear it
     * @return the stored reward data, or null if there is none
     */
    public String getRewardData(){
        String data = rewardData;
        rewardData = null;
        return data;
    }

    @Override
    protected void advertisementInit(){
        // Runs on every activity start via reportActivityStart. It only sends an event, and any
        // advertisement response returns through trackEvent's callback into processResponseEvent.
        Event event = new Event();
        event.setName("advertisementInit");
        trackEvent(event, null);
    }

    /**
     * The start and show methods only delegate to the DFPUtil and FyberUtil singletons obtained
     * with this context.
     */
    public void startDFP(String adUnitId, Map<String,String> customTargeting){
        DFPUtil.getInstance(context).startDFP(adUnitId, customTargeting);
    }

    public void startFyber(String appId, String token, Map<String,String> customTargeting){
        FyberUtil.getInstance(context).startFyber(appId, token, customTargeting);
    }

    public void showDFP(String adType){
        DFPUtil.getInstance(context).showDFP(adType);
    }

    public void showFyber(String adType){
        FyberUtil.getInstance(context).showFyber(adType);
    }

    @Override
    public void requestConfig(){
        // The config arrives later as a ConfigResponseEvent, which processResponseEvent hands to
        // ConfigUtil; getConfigAll and getConfigValue read what that step stored.
        Event event = new Event();
        event.setName("requestConfig");
        trackEvent(event, null);
    }

    @Override
    public String getConfigAll(){
        return ConfigUtil.getConfigAll(context);
    }

    @Override
    public String getConfigValue(String key){
        return ConfigUtil.getConfigValue(key, context);
    }

    /**
     * Reads the launch intent of the activity the SDK was built with, so context must be an
     * Activity or the cast throws ClassCastException. Only a payload is returned; a destination or
     * a bare notification id yields null after the open is reported.
     */
    public String processNotification(){
        Activity activity = (Activity)context;
        Bundle extras = activity.getIntent().getExtras();
        if (extras != null) {
            String uniqueNotificationID = activity.getIntent().getExtras().getString("uniqueNotificationID");
            String destination = activity.getIntent().getExtras().getString("destination");
            String payload = activity.getIntent().getExtras().getString("payload");
            if(uniqueNotificationID != null){
                // A payload returns early, so no notificationOpened event is sent for it.
                if(payload != null){  //Received a payload
                    return payload;
                }
                if(destination != null){ //Received a destination
                    sendNotificationEvent(uniqueNotificationID, "notificationOpened");
                    //open the app market page of the destination
                    final Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("market://details?id=" + destination));
                    activity.startActivity(intent);
                }else{
                    sendNotificationEvent(uniqueNotificationID, "notificationOpened");
                }
            }
        }
        return null;
    }

    public String processAdResponse(){
        // The preferences file is named after the package, and the value is read at most once: it
        // is removed right after reading, so a second call returns null until "adResponse" is
        // written again.
        SharedPreferences sharedPreferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        String response = sharedPreferences.getString("adResponse", null);
        sharedPreferences.edit().remove("adResponse").apply();
        return response;
    }


}
