/*
 * Robolectric tests that drive the SDK's event pipeline end to end through AppHarness. Events go
 * in either as trackEvent requests sent by the page or as direct SpilSdk calls. They must show up
 * in the log that AppHarness.backend records, and the backend's scripted answers must come back as
 * page replies, listener calls or values the SDK keeps. received and awaitEvent read that log by
 * event name. awaitEvent is public because WebViewActivityTest waits on backend events with it.
 * The backend is set up per test through respondTo, withhold and reset.
 */
package com.ixdanix.spilsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.iid.InstanceID;
import com.ixdanix.TopLeagueManager.AppHarness;
import com.ixdanix.TopLeagueManager.MainActivity;
import com.ixdanix.spilsdk.events.Event;
import com.ixdanix.spilsdk.events.EventActionListener;
import com.ixdanix.spilsdk.events.response.ResponseEvent;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SdkEventPipelineTest {

    /**
     * Walks everything the backend has recorded, in the order it gives them, and keeps the events
     * whose "name" equals the argument. A recorded event with no name makes getString throw, which
     * fails the calling test.
     */
    public static List<JSONObject> received(String name) throws Exception {
        List<JSONObject> events = new ArrayList<JSONObject>();
        for (JSONObject event : AppHarness.backend.received()) {
            if (event.getString("name").equals(name)) {
                events.add(event);
            }
        }
        return events;
    }

    /** Waits until the backend has an event of this name and gives the last one. */
    public static JSONObject awaitEvent(final String name) throws Exception {
        // The callable only reports that a match exists, so the list is read again after the wait
        // to get the event itself.
        AppHarness.await(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return !received(name).isEmpty();
            }
        });
        List<JSONObject> events = received(name);
        // When a name repeats, for example a first send and a later queued copy, the newest event
        // is returned.
        return events.get(events.size() - 1);
    }

    /**
     * Page replies carry their payload as a JSON string under "msg", so the text is parsed twice:
     * {"msg":"{\"errorCode\":\"21\"}"} yields the inner object with errorCode 21.
     */
    private static JSONObject envelope(String reply) throws Exception {
        return new JSONObject(new JSONObject(reply).getString("msg"));
    }

    /**
     * The event carries only a name. Tests send it as a marker and, once it has arrived, check
     * that some other event did not arrive before it.
     */
    private static void track(SpilSdk sdk, String name) {
        Event event = new Event();
        event.setName(name);
        sdk.trackEvent(event);
    }

    @Test
    public void pageEventReachesTheBackendAndItsReplyComesBack() throws Exception {
        AppHarness.launch();
        // Scripts the backend's answer for levelUp events. The page should get this object back,
        // and the backend should record the event the SDK built.
        AppHarness.backend.respondTo("levelUp", "{\"name\":\"levelUp\",\"type\":\"reward\",\"action\":\"grant\",\"ts\":7,\"data\":{\"coins\":5}}");
        // The payload's "data" is a JSON string nested inside the JSON request. The SDK forwards
        // its fields as customData, so level appears there (checked below).
        AppHarness.send("echo", 1, "trackEvent", "{\"name\":\"levelUp\",\"data\":\"{\\\"level\\\":3}\"}");

        // Three parses: the reply, its "msg" envelope, and the backend response stored as a string
        // under "data".
        JSONObject response = new JSONObject(envelope(AppHarness.lastReply("echo", 1).toString()).getString("data"));
        assertEquals("levelUp", response.getString("name"));
        assertEquals("grant", response.getString("action"));
        assertEquals(7, response.getLong("ts"));
        assertEquals(5, response.getJSONObject("data").getInt("coins"));

        JSONObject sent = awaitEvent("levelUp");
        assertEquals("3", sent.getJSONObject("customData").getString("level"));
        // Delivered on the first try, so the event is not marked as a queued resend.
        assertFalse(sent.getBoolean("queued"));
        JSONObject data = sent.getJSONObject("data");
        // Each of these device and session fields must be present in the data of the event the SDK
        // sent.
        for (String key : new String[] {"uid", "sessionId", "tto", "packageName", "appVersion", "os", "locale"}) {
            assertTrue(key, data.has(key));
        }

        // A payload that is not JSON gets an error reply with code 21 instead of reaching the
        // backend.
        AppHarness.send("echo", 2, "trackEvent", "not json");
        // The error reply is awaited rather than read at once.
        AppHarness.await(() -> !AppHarness.replies("echo", 2).isEmpty());
        assertEquals("21", envelope(AppHarness.replies("echo", 2).get(0)).getString("errorCode"));

        // Build must give null both for text that is not JSON and for an object with only a type.
        assertNull(ResponseEvent.Build("not json"));
        assertNull(ResponseEvent.Build("{\"type\":\"overlay\"}"));
    }

    @Test
    public void eventWithoutReplyIn10sIsAnsweredQueuedAndSentAgainQueued() throws Exception {
        MainActivity activity = AppHarness.launch().get();
        final List<ResponseEvent> global = new ArrayList<ResponseEvent>();
        SpilSdk.getInstance(activity).setOnEventReceived(new EventActionListener() {
            public void onResponse(ResponseEvent responseEvent) {
                if ("slow".equals(responseEvent.getName())) {
                    global.add(responseEvent);
                }
            }
        });
        // withhold keeps the backend from answering slow; the test then expects no slow event to
        // be recorded while it holds.
        AppHarness.backend.withhold("slow");
        AppHarness.send("echo", 3, "trackEvent", "{\"name\":\"slow\",\"data\":\"\"}");
        // Moves the main looper's clock ahead 10 seconds. After that the SDK must already have
        // answered both the page and the global listener with a response of type "queued".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));

        JSONObject response = new JSONObject(envelope(AppHarness.lastReply("echo", 3).toString()).getString("data"));
        assertEquals("queued", response.getString("type"));
        assertEquals("queued", global.get(0).getType());
        assertTrue(received("slow").isEmpty());

        // Once the withhold is lifted, the SDK's resend must reach the backend flagged queued =
        // true.
        AppHarness.backend.reset();
        assertTrue(awaitEvent("slow").getBoolean("queued"));
    }

    @Test
    public void sessionEventsFollowTheLifecycle() throws Exception {
        ActivityController<MainActivity> controller = AppHarness.launch();
        SpilSdk sdk = SpilSdk.getInstance(controller.get());
        // Launching must produce requestConfig, appStatus, advertisementInit and sessionStart. The
        // sessionStart id is kept to compare with later events.
        awaitEvent("requestConfig");
        awaitEvent("appStatus");
        awaitEvent("advertisementInit");
        String session = awaitEvent("sessionStart").getJSONObject("data").getString("sessionId");

        // 60 seconds of idle main-looper time must yield a heartBeat carrying the same session id.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals(session, awaitEvent("heartBeat").getJSONObject("data").getString("sessionId"));

        controller.pause();
        // Both the activity pause and the SDK's onPause are called. Exactly one sessionStop for
        // the current session is expected afterwards.
        sdk.onPause();
        assertEquals(session, awaitEvent("sessionStop").getJSONObject("data").getString("sessionId"));
        controller.resume();
        // A new session: a sessionStart with another id (queued copies repeat the first one's id).
        final Set<String> sessions = new HashSet<String>();
        // Ids are collected across polls into a set. The wait ends once two distinct session ids
        // have been seen, whatever the number of sessionStart events.
        AppHarness.await(() -> {
            for (JSONObject start : received("sessionStart")) {
                sessions.add(start.getJSONObject("data").getString("sessionId"));
            }
            return sessions.size() == 2;
        });
        // Resuming must not produce a second sessionStop.
        assertEquals(1, received("sessionStop").size());
    }

    @Test
    public void configResponseIsKept() throws Exception {
        final SpilSdk sdk = SpilSdk.getInstance(AppHarness.launch().get());
        // The config reply's data holds a plain value and a nested object.
        AppHarness.backend.respondTo("requestConfig", "{\"name\":\"requestConfig\",\"type\":\"config\",\"data\":{\"level\":\"7\",\"shop\":{\"open\":true}}}");
        sdk.requestConfig();
        // requestConfig answers asynchronously, so the test waits until a value is kept.
        AppHarness.await(() -> sdk.getConfigValue("level") != null);

        assertEquals("7", sdk.getConfigValue("level"));
        // A nested object comes back from getConfigValue as JSON text. A missing key gives null,
        // and getConfigAll gives the whole data object as text.
        assertTrue(new JSONObject(sdk.getConfigValue("shop")).getBoolean("open"));
        assertNull(sdk.getConfigValue("missing"));
        assertEquals("7", new JSONObject(sdk.getConfigAll()).getString("level"));
    }

    @Test
    public void specialEventRewardAndPlayerData() throws Exception {
        final SpilSdk sdk = SpilSdk.getInstance(AppHarness.launch().get());
        AppHarness.backend.respondTo("dailyBonus", "{\"name\":\"dailyBonus\",\"type\":\"reward\",\"data\":{\"coins\":10}}");
        HashMap<String, String> parameters = new HashMap<String, String>();
        parameters.put("day", "2");
        // The parameter map must reach the backend as the event's customData (day = "2", checked
        // below).
        sdk.trackSpecialEvent("dailyBonus", parameters);
        final String[] reward = new String[1];
        // The value is captured inside the poll itself, through a one-element array because
        // lambdas need effectively final locals. A second read would already give null, since
        // getRewardData hands a reward out once: first {"data":{"coins":10}}, then null.
        AppHarness.await(() -> (reward[0] = sdk.getRewardData()) != null);
        assertEquals(10, new JSONObject(reward[0]).getJSONObject("data").getInt("coins"));
        assertNull(sdk.getRewardData());
        assertEquals("2", awaitEvent("dailyBonus").getJSONObject("customData").getString("day"));

        // A null map must send nothing. After the marker arrives, only the one playerDataStatus
        // from the real map may be in the log.
        sdk.updateGamedData(null);
        sdk.updateGamedData(parameters);
        // The map's entries are expected directly in the playerDataStatus event's data.
        assertEquals("2", awaitEvent("playerDataStatus").getJSONObject("data").getString("day"));
        track(sdk, "marker");
        awaitEvent("marker");
        assertEquals(1, received("playerDataStatus").size());
    }

    @Test
    public void registeredDeviceAndNotificationsAreReported() throws Exception {
        MainActivity activity = AppHarness.launch().get();
        // Before any device registration, appStatus reports notifications as false.
        assertFalse(awaitEvent("appStatus").getJSONObject("data").getBoolean("notifications"));
        AppHarness.send("echo", 4, "registerDevice", "12345");
        assertEquals("registerDevice: Wrapper status: OK", AppHarness.lastReply("echo", 4).getString("msg"));
        // The token InstanceID gives for sender 12345 is the one expected as gcmId in later
        // events.
        String token = InstanceID.getInstance(activity).getToken("12345", "GCM");
        final SpilSdk sdk = SpilSdk.getInstance(activity);
        // Waits until GCMUtils has an id stored, so the next tracked event can carry it.
        AppHarness.await(() -> com.ixdanix.spilsdk.utils.gcm.GCMUtils.getGCMID(activity) != null);
        track(sdk, "afterRegister");
        assertEquals(token, awaitEvent("afterRegister").getJSONObject("data").getString("gcmId"));

        // Each fresh launch reports appStatus again. After registering it must say notifications =
        // true, and after disableNotifications false.
        AppHarness.launch();
        assertTrue(awaitEvent("appStatus").getJSONObject("data").getBoolean("notifications"));
        SpilSdk.getInstance(activity).disableNotifications();
        AppHarness.launch();
        assertFalse(awaitEvent("appStatus").getJSONObject("data").getBoolean("notifications"));
    }

    /**
     * Builds a launch intent like one from a tapped notification: one content extra plus the
     * notification id "n1".
     */
    private static MainActivity launchFromPush(String key, String value) throws Exception {
        Intent intent = new Intent();
        intent.putExtra(key, value);
        intent.putExtra("uniqueNotificationID", "n1");
        return AppHarness.launch(intent).get();
    }

    @Test
    public void pushOpenedIntentIsProcessed() throws Exception {
        // A "payload" extra is returned as-is by processNotification.
        assertEquals("gift", SpilSdk.getInstance(launchFromPush("payload", "gift")).processNotification());

        MainActivity activity = launchFromPush("destination", "com.example.other");
        assertNull(SpilSdk.getInstance(activity).processNotification());
        assertEquals("market://details?id=com.example.other", shadowOf(activity).getNextStartedActivity().getDataString());
        assertEquals("n1", awaitEvent("notificationOpened").getJSONObject("customData").getString("uniqueNotificationId"));

        activity = launchFromPush("destination", "com.example.other");
        // The id extra is removed after launch. The test therefore expects processNotification to
        // read the intent at call time, and then expects no notificationOpened event before the
        // marker.
        activity.getIntent().removeExtra("uniqueNotificationID");
        SpilSdk sdk = SpilSdk.getInstance(activity);
        assertNull(sdk.processNotification());
        track(sdk, "marker");
        awaitEvent("marker");
        assertTrue(received("notificationOpened").isEmpty());
    }
}
