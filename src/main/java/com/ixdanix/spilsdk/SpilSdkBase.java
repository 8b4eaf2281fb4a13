/*
 * Core of the SDK: a lazily created singleton that adds device, app and session fields to every
 * tracked event and hands the event to DataSenderJob through a Trigger scheduler. Each send arms a
 * 10-second main-thread timeout that re-queues the event unless a response arrives first. Each
 * response is paired with a fresh listener id in actionListenerList and passed to the subclass's
 * processResponseEvent. The host activity must forward onCreate, onResume and onPause, which drive
 * the config request, session start and stop, and a 60-second heartbeat.
 */
package com.ixdanix.spilsdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.github.airk.trigger.Trigger;
import com.ixdanix.spilsdk.events.Event;
import com.ixdanix.spilsdk.events.EventActionListener;
import com.ixdanix.spilsdk.events.HeartbeatEvent;
import com.ixdanix.spilsdk.events.response.ResponseEvent;
import com.ixdanix.spilsdk.pushnotifications.NotificationManager;
import com.ixdanix.spilsdk.sender.DataSenderJob;
import com.ixdanix.spilsdk.social.Person;
import com.ixdanix.spilsdk.social.SpilSocialActivity;
import com.ixdanix.spilsdk.utils.gcm.GCMUtils;
import com.ixdanix.spilsdk.utils.gcm.RegisterDevice;
import com.ixdanix.spilsdk.utils.session.DeviceUtil;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

/**
 * The main SDK class
 */
public abstract class SpilSdkBase {

    private final String TAG = "SpilSDK";
    /**
     * Subclasses supply advertisement start, config access, response routing and storage of data
     * handed back from trackSpecialEvent.
     */
    protected abstract void advertisementInit();
    public abstract String getConfigAll();
    public abstract String getConfigValue(String key);
    public abstract void requestConfig();
    public abstract void processResponseEvent(ResponseEvent responseEvent, String listenerId);
    public abstract void sendDataToUnity(String data);

    /**
     * Bound to the main looper, so heartbeat events are tracked on the UI thread.
     */
    private Handler handler;


    /**
     * Created on the first getInstance call; the context of that first call is kept, and the
     * arguments of later calls are ignored.
     */
    private static SpilSdk mInstance = null;
    private Context context;

    /**
     * Maps generated listener ids to per-event listeners. Insertion order lets the trim in
     * trackEvent drop the oldest entries first, and values may be null when no listener was given.
     */
    public LinkedHashMap<String,EventActionListener> actionListenerList = new LinkedHashMap<String,EventActionListener>();
    public EventActionListener globalEventActionListener;

    private Runnable runnable;
    private String projectID;

    /**
     * Static, so it is shared across instances. It makes sessionStart fire once per start/stop
     * cycle even when onResume is called repeatedly.
     */
    public static boolean started = false;
    private Trigger trigger;


    /**
     * The session is started here and again on every reportActivityStart.
     */
    public SpilSdkBase(Context context) {
        DeviceUtil.startSession(context);
        this.context = context;
        handler = new Handler(Looper.getMainLooper());
        trigger = Trigger.getInstance(context);
    }

    /**
     * Singleton
     * @param activity the calling Activity
     * @return instance of the SDK
     */
    public static SpilSdk getInstance(Activity activity) {
        if(mInstance == null) {
            mInstance = new SpilSdk(activity);
        }
        return mInstance;
    }


    /**
     * Singleton
     * @param context the calling context
     * @return instance of the SDK
     */
    public static SpilSdk getInstance(Context context) {
        // Same lazy creation as the Activity overload; whichever overload runs first decides
        // whether the stored context is an Activity.
        if(mInstance == null) {
            mInstance = new SpilSdk(context);
        }
        return mInstance;
    }


    /**
     * Implement an EventActionListener to receive callbacks from events sent to the SDK
     * @param evl the event action listener
     */
    public void setOnEventReceived(EventActionListener evl){
        // The global listener receives queued notices, shows and generic responses in addition to
        // any per-event listener.
        globalEventActionListener = evl;
    }



    public void trackEvent(Event event){
        trackEvent(event, null);
    }


    /**
     * Sends an event; if no response arrives within 10 seconds it is queued
     * @param event the Event to send
     * @param actionListener the target action listener
     */
    public void trackEvent(final Event event, final EventActionListener actionListener){
        try {
            Log.i(TAG, "track_event " + event.getName());
            // Every event is stamped with these fields before sending, so callers only set the
            // name and their own data.
            event.addData("uid", RegisterDevice.getSharedUID(context));
            event.addData("gcmId", GCMUtils.getGCMID(context));
            event.addData("locale", context.getResources().getConfiguration().locale.getLanguage());
            try {
                PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                event.addData("appVersion", pInfo.versionName);
            }
            catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            event.addData("apiVersion", "1.4");
            event.addData("os", "Android");
            event.addData("osVersion", Build.VERSION.RELEASE);
            event.addData("deviceModel", Build.MANUFACTURER + " " + Build.MODEL);
            event.addData("packageName", context.getPackageName());
            Calendar cal = Calendar.getInstance(TimeZone.getDefault());
            // The zone offset plus the DST offset, in milliseconds, is converted to minutes. For
            // example, 3600000 + 3600000 gives 7200000 / 60000 = "120", and a zone at minus five
            // hours without DST gives "-300".
            String tzOffset = (String.valueOf((cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET)) / (60 * 1000)));
            event.addData("timezoneOffset", tzOffset);
            event.addData("tto", DeviceUtil.getTotalTimeOpen(context));
            event.addData("sessionId", DeviceUtil.getSessionId(context));

            final Handler handlerEvent = new Handler(Looper.getMainLooper());

            // Timeout path: the pending job is cancelled, and a non-heartbeat event is re-added
            // marked as queued, with both listeners told through a "queued" response. Heartbeats
            // are simply dropped.
            final Runnable r = new Runnable() {
                public void run() {
                    try {
                        trigger.cancel(event.getEventId());
                        if (!(event instanceof HeartbeatEvent)) {
                            event.setQueued(true);
                            DataSenderJob.addJob(trigger, event, null);
                            ResponseEvent responseEvent = new ResponseEvent();
                            responseEvent.setName(event.getName());
                            responseEvent.setType("queued");
                            if (actionListener != null) {
                                actionListener.onResponse(responseEvent);
                            }
                            if (globalEventActionListener != null) {
                                globalEventActionListener.onResponse(responseEvent);
                            }
                        }else {
                            Log.i(TAG, "eventCanceled");
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
            // If no response arrives within 10000 ms, the event is re-queued; a response after
            // that point no longer affects the queued copy.
            handlerEvent.postDelayed(r, 10000);
            DataSenderJob.addJob(trigger, event, new EventActionListener() {
                @Override
                public void onResponse(ResponseEvent responseEvent) {
                    // A new id is generated per response, so repeated responses to one event each
                    // get their own entry.
                    final String listenerId = UUID.randomUUID().toString();
                    // Once the map holds more than 100 entries, the 50 oldest are removed. For
                    // example, 101 entries shrink to 51, and the put below makes 52.
                    if(actionListenerList.size() > 100){
                        int n = 50;
                        int c = 0;
                        for (Iterator<String> it = actionListenerList.keySet().iterator(); it.hasNext();) {
                            if(c == n){
                                break;
                            }
                            c++;
                            it.next();
                            //IMPORTANT to remove from linked HashMap
                            it.remove();
                        }
                    }
                    actionListenerList.put(listenerId, actionListener);
                    processResponseEvent(responseEvent, listenerId);
                    // Cancelling the timeout after the response is handled stops the event from
                    // also being queued as unanswered.
                    handlerEvent.removeCallbacks(r);
                }
            });
        }catch(Exception e){
            // Any failure while building or sending is swallowed, so the event is neither sent nor
            // queued.
            e.printStackTrace();
        }
    }


    public void onCreate() {
        // The config request is sent first; the app status report follows.
        requestConfig();
        RegisterDevice.reportAppStatus(context);
    }

    public void onResume() {
        reportActivityStart();
    }

    public void onPause() {
        reportActivityStop();
    }

    public void onDestroy() {
    }

    /**
     * Reports to every activity start
     */
    public void reportActivityStart(){
        // The session and advertisement init run on every activity start, but sessionStart and the
        // heartbeat start only on the first start since the last stop.
        DeviceUtil.startSession(context);
        advertisementInit();
        if(!started){
            started = true;
            Event event = new Event();
            event.setName("sessionStart");
            trackEvent(event, null);
            startHeartbeatSession();
        }
    }

    /**
     * Reports to every activity stop
     */
    public void reportActivityStop(){
        // The stop is reported only once per cycle, and the heartbeat is cancelled along with the
        // session.
        if(started) {
            started = false;
            Event event = new Event();
            event.setName("sessionStop");
            trackEvent(event, null);
            DeviceUtil.stopSession(context);
            stopHeartbeatSession();
        }
    }

    private void startHeartbeatSession(){
        // The runnable reposts itself every 60000 ms, so one chain keeps running until
        // stopHeartbeatSession removes it.
        runnable = new Runnable() {
            public void run() {
                HeartbeatEvent event = new HeartbeatEvent();
                event.setName("heartBeat");
                trackEvent(event, null);
                handler.postDelayed(this, 60000);
            }
        };
        handler.postDelayed(runnable, 60000);
    }

    private void stopHeartbeatSession(){
        handler.removeCallbacks(runnable);
    }

    /**
     * Uses a <code>HashMap</code> to track data to an existing event
     * @param eventName the target event name
     * @param parameters the data to track alongside the event, using a <code>HashMap</code>
     */
    public void trackSpecialEvent(String eventName, HashMap<String,String> parameters){
        Event event = new Event();
        event.setName(eventName);
        // Parameters go into custom data, unlike updateGamedData, which writes into the event's
        // main data.
        if(parameters != null && !parameters.isEmpty()){
            //iterate
            for (Map.Entry<String, String> entry : parameters.entrySet()) {
                event.addCustomData(entry.getKey(), entry.getValue());
            }
        }
        trackEvent(event, new EventActionListener() {
            @Override
            public void onResponse(ResponseEvent responseEvent) {
                // The response is passed on with no listener id and then stored as JSON, to be
                // picked up through getRewardData.
                processResponseEvent(responseEvent,null);
                sendDataToUnity(responseEvent.toJSONString());
            }
        });
    }


    /**
     * Update gamedata
     * @param values the player object data, using a <code>HashMap</code>
     */
    public void updateGamedData(HashMap<String,String> values){
        // A null map sends nothing, while an empty map still sends a bare playerDataStatus event.
        if(values != null){
            Event event = new Event();
            event.setName("playerDataStatus");
            //iterate
            for (Map.Entry<String, String> entry : values.entrySet()) {
                event.addData(entry.getKey(), entry.getValue());
            }
            trackEvent(event, null);
        }

    }

    /**
     * Registers the device to a Google Cloud Messaging Project
     * @param projectID Google Cloud Messaging target Project ID
     */
    public void registerDevice(String projectID){
        // The project id is kept and notifications are enabled before registration starts.
        this.projectID = projectID;
        NotificationManager.enableNotifications(this.context);
        RegisterDevice.register(this.context, projectID);
    }

    /**
     * Enables notifications
     */
    public void enableNotifications(){
        NotificationManager.enableNotifications(context.getApplicationContext());
    }

    /**
     * Disables notifications
     */
    public void disableNotifications(){
        NotificationManager.disableNotifications(context.getApplicationContext());
    }

    /**
     * Sends an event related to a push notification
     * @param uniqueNotificationID the target notification ID
     * @param name the event name
     */
    public void sendNotificationEvent(String uniqueNotificationID, String name){
        Event event = new Event();
        event.setName(name);
        // The id is sent as custom data, as processNotification does when it reports
        // notificationOpened.
        event.addCustomData("uniqueNotificationId", uniqueNotificationID);
        trackEvent(event, null);
    }

    /**
     * Sends interactions to social networks
     * @param networkName the target netwrok name related to the action
     * @param action the target action
     */
    public void interactWithSocialNetwork(String networkName, String action){
        Log.d(TAG, "Social network: "+networkName + " Action: " + action);
        Intent intent = new Intent(context.getApplicationContext(), com.ixdanix.spilsdk.social.SpilSocialActivity.class);
        intent.putExtra("networkName", networkName);
        intent.putExtra("action", action);
        // Needed because the social activity is started from the application context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.getApplicationContext().startActivity(intent);
    }

    /**
     * Logs social network information related to the device's user
     */
    public void getPersonInfo(){
        // The person data is only logged; nothing is returned to the caller.
        String person = Person.convertToJson(context);
        Log.d(TAG, person);
    }


}
