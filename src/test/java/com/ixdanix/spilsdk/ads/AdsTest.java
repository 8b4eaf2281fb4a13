/*
 * Robolectric tests of the SDK's ad handling through the page bridge, the backend and the shared
 * preferences. The page can start and show DFP and Fyber directly, or the backend's
 * advertisementInit answer can start both networks. A showAd answer picks the network, with DFP
 * chosen first when it is listed. An ad's outcome reaches the page's registered reward callback
 * only after the activity pauses and resumes, and only once. requestUUID must answer the
 * advertising id, or an error code that depends on the exception the lookup throws.
 */
package com.ixdanix.spilsdk.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.fyber.Fyber;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.ixdanix.TopLeagueManager.AppHarness;
import com.ixdanix.TopLeagueManager.MainActivity;
import com.ixdanix.spilsdk.SpilSdk;
import com.ixdanix.spilsdk.events.Event;
import com.ixdanix.spilsdk.events.EventActionListener;
import com.ixdanix.spilsdk.events.response.ResponseEvent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    /**
     * Same two-step parse as in SdkEventPipelineTest: the reply's "msg" field holds the envelope
     * as JSON text.
     */
    private static JSONObject envelope(String reply) throws Exception {
        return new JSONObject(new JSONObject(reply).getString("msg"));
    }

    /** Registers the page's reward callback, comes back to the app and gives the ad outcome the page got. */
    private static JSONObject outcomeOnResume(ActivityController<MainActivity> controller, int id) throws Exception {
        // Each call registers a new callback id, so lastReply for that id can only be this outcome
        // and not one from an earlier show.
        AppHarness.send("echo", id, "registerRewardCallback", "");
        // The pending outcome is handed to the page on resume, not when the ad is shown.
        controller.pause().resume();
        JSONObject envelope = envelope(AppHarness.lastReply("echo", id).toString());
        assertEquals("success", envelope.getString("status"));
        return new JSONObject(envelope.getString("data"));
    }

    @Test
    public void echoStartsAndShowsDfpAndTheOutcomeReachesThePageOnce() throws Exception {
        ActivityController<MainActivity> controller = AppHarness.launch();
        AppHarness.send("echo", 1, "registerRewardCallback", "");
        // customTargetingJsonObject is itself JSON text. Its {"age":20} must end up as the string
        // map age = "20", both on the ad request and in the static dfpCustomTargeting.
        AppHarness.send("echo", 2, "startDFP", "{\"adUnitId\":\"/6499/unit\",\"customTargetingJsonObject\":\"{\\\"age\\\":20}\"}");
        assertEquals("startDFP: Wrapper status: OK", AppHarness.lastReply("echo", 2).getString("msg"));
        assertEquals("/6499/unit", SpilSdk.mPublisherInterstitialAd.getAdUnitId());
        assertEquals(Collections.singletonMap("age", "20"), SpilSdk.mPublisherInterstitialAd.getRequest().getCustomTargeting());
        assertEquals(Collections.singletonMap("age", "20"), SpilSdk.dfpCustomTargeting);

        AppHarness.send("echo", 3, "showDFP", "interstitial");
        assertEquals("showDFP: Wrapper status: OK", AppHarness.lastReply("echo", 3).getString("msg"));
        // After showDFP, the interstitial must already be loaded again for the next show.
        assertTrue("the next ad is loaded", SpilSdk.mPublisherInterstitialAd.isLoaded());
        controller.pause().resume();
        // Callback 1, registered before the show, receives the close outcome with provider dfp and
        // adType interstitial.
        JSONObject outcome = new JSONObject(envelope(AppHarness.lastReply("echo", 1).toString()).getString("data"));
        assertEquals("advertisement", outcome.getString("type"));
        assertEquals("close", outcome.getString("action"));
        assertEquals("dfp", outcome.getJSONObject("data").getString("provider"));
        assertEquals("interstitial", outcome.getJSONObject("data").getString("adType"));
        // A second pause and resume must not deliver anything more, so callback 1 keeps exactly
        // one reply.
        controller.pause().resume();
        assertEquals(1, AppHarness.replies("echo", 1).size());

        // An empty targeting string must clear dfpCustomTargeting to null and leave the new
        // request without targeting, while an ad is still loaded.
        AppHarness.send("echo", 4, "startDFP", "{\"adUnitId\":\"/6499/other\",\"customTargetingJsonObject\":\"\"}");
        assertNull(SpilSdk.dfpCustomTargeting);
        assertTrue(SpilSdk.mPublisherInterstitialAd.getRequest().getCustomTargeting().isEmpty());
        assertTrue(SpilSdk.mPublisherInterstitialAd.isLoaded());
    }

    @Test
    public void echoStartsFyberAndItsRewardOrNoAdReachesThePage() throws Exception {
        ActivityController<MainActivity> controller = AppHarness.launch();
        AppHarness.send("echo", 1, "startFyber", "{\"appId\":\"echoApp\",\"token\":\"tok\",\"customTargetingJsonObject\":\"\"}");
        assertEquals("startFyber: Wrapper status: OK", AppHarness.lastReply("echo", 1).getString("msg"));
        assertEquals("echoApp", Fyber.getStarted().getAppId());
        assertEquals("tok", Fyber.getStarted().getSecurityToken());
        // An empty targeting string gives Fyber no parameters.
        assertTrue(Fyber.getStarted().getParameters().isEmpty());

        AppHarness.send("echo", 2, "showFyber", "rewardVideo");
        assertEquals("showFyber: Wrapper status: OK", AppHarness.lastReply("echo", 2).getString("msg"));
        // A rewarded video outcome has action reward and the amount Fyber.VIDEO_REWARD.
        JSONObject reward = outcomeOnResume(controller, 3);
        assertEquals("reward", reward.getString("action"));
        assertEquals("fyber", reward.getJSONObject("data").getString("provider"));
        assertEquals(Fyber.VIDEO_REWARD, reward.getJSONObject("data").getInt("reward"));

        AppHarness.send("echo", 4, "showFyber", "offerWall");
        // For the offer wall the page is told notAvailable, with the adType it asked for.
        JSONObject none = outcomeOnResume(controller, 5);
        assertEquals("notAvailable", none.getString("action"));
        assertEquals("offerWall", none.getJSONObject("data").getString("adType"));
    }

    @Test
    public void backendInitStartsEachNetworkAndShowPrefersDfp() throws Exception {
        ActivityController<MainActivity> controller = AppHarness.launch();
        final SpilSdk sdk = SpilSdk.getInstance(controller.get());
        // The backend's init answer carries settings for both networks, each with the same tier =
        // gold targeting.
        AppHarness.backend.respondTo("advertisementInit", "{\"name\":\"advertisementInit\",\"type\":\"advertisement\",\"action\":\"init\",\"data\":{"
                + "\"dfp\":{\"adUnitId\":\"/1/initUnit\",\"customTargeting\":{\"tier\":\"gold\"}},"
                + "\"fyber\":{\"appId\":\"initApp\",\"token\":\"initToken\",\"customTargeting\":{\"tier\":\"gold\"}}}}");
        // The reply is scripted after launch. The test pauses and resumes, then waits until both
        // networks have been started with these settings.
        controller.pause().resume();
        AppHarness.await(() -> Fyber.getStarted() != null && Fyber.getStarted().getAppId().equals("initApp")
                && SpilSdk.mPublisherInterstitialAd != null && SpilSdk.mPublisherInterstitialAd.getAdUnitId().equals("/1/initUnit"));
        assertEquals("initToken", Fyber.getStarted().getSecurityToken());
        // The customTargeting object becomes a string map, both for Fyber's parameters and for the
        // DFP request.
        assertEquals(Collections.singletonMap("tier", "gold"), Fyber.getStarted().getParameters());
        assertEquals(Collections.singletonMap("tier", "gold"), SpilSdk.mPublisherInterstitialAd.getRequest().getCustomTargeting());

        final List<ResponseEvent> told = new ArrayList<ResponseEvent>();
        sdk.setOnEventReceived(new EventActionListener() {
            public void onResponse(ResponseEvent responseEvent) {
                if ("showAd".equals(responseEvent.getName())) {
                    told.add(responseEvent);
                }
            }
        });
        // Round 0 offers both networks and expects dfp. Round 1 offers only Fyber and expects
        // fyber. processAdResponse gives the chosen outcome as JSON text.
        String[] shows = {"\"dfp\":{\"adType\":\"interstitial\"},\"fyber\":{\"adType\":\"rewardVideo\"}", "\"fyber\":{\"adType\":\"rewardVideo\"}"};
        String[] providers = {"dfp", "fyber"};
        for (int i = 0; i < shows.length; i++) {
            AppHarness.backend.respondTo("showAd", "{\"name\":\"showAd\",\"type\":\"advertisement\",\"action\":\"show\",\"data\":{" + shows[i] + "}}");
            Event event = new Event();
            event.setName("showAd");
            sdk.trackEvent(event);
            // A final copy of the round number for the lambda, which cannot capture i.
            final int count = i + 1;
            // Waits until the listener has heard this round's showAd answer before the outcome is
            // read.
            AppHarness.await(() -> told.size() == count);
            assertEquals("show", told.get(i).getAction());
            JSONObject outcome = new JSONObject(sdk.processAdResponse());
            assertEquals(providers[i], outcome.getJSONObject("data").getString("provider"));
        }
    }

    @Test
    public void savedOutcomeThatIsNotAResponseAnswersErrorResumingFromAd() throws Exception {
        ActivityController<MainActivity> controller = AppHarness.launch();
        AppHarness.send("echo", 1, "registerRewardCallback", "");
        MainActivity activity = controller.get();
        // The SDK keeps a pending outcome in the app's private preferences named after the
        // package, under adResponse. Writing "closed" there puts a pending outcome in place that
        // is not a response object.
        activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE).edit().putString("adResponse", "closed").apply();
        controller.pause().resume();
        JSONObject envelope = envelope(AppHarness.lastReply("echo", 1).toString());
        assertEquals("error", envelope.getString("status"));
        // That unreadable outcome reaches the page on resume as an error with code 41.
        assertEquals("41", envelope.getString("errorCode"));
    }

    @Test
    public void requestUUIDAnswersTheKeptAdvertisingIdOrTheServiceError() throws Exception {
        AppHarness.launch();
        AppHarness.send("echo", 1, "requestUUID", "");
        String id = AppHarness.lastReply("echo", 1).getString("msg");
        // 36 is the length of a UUID in text form: 32 hex digits plus 4 hyphens.
        assertEquals(36, id.length());
        AppHarness.send("echo", 2, "requestUUID", "");
        // A second request answers the same id.
        assertEquals(id, AppHarness.lastReply("echo", 2).getString("msg"));

        // Each failure is paired with its expected code: IOException gives "1",
        // GooglePlayServicesNotAvailableException gives "2". The error's data must end with the
        // exception message.
        Exception[] failures = {new IOException("offline"), new GooglePlayServicesNotAvailableException(9)};
        String[] codes = {"1", "2"};
        try {
            for (int i = 0; i < failures.length; i++) {
                AdvertisingIdClient.setFailure(failures[i]);
                AppHarness.send("echo", 3 + i, "requestUUID", "");
                List<String> replies = AppHarness.replies("echo", 3 + i);
                // A failing lookup must produce exactly one reply for that request.
                assertEquals(1, replies.size());
                JSONObject error = envelope(replies.get(0));
                assertEquals(codes[i], error.getString("errorCode"));
                assertTrue(error.getString("data").endsWith(failures[i].getMessage()));
            }
        } finally {
            // The failure setting is static, so it is cleared even if an assertion fails, keeping
            // later tests' lookups working.
            AdvertisingIdClient.setFailure(null);
        }
    }
}
