/*
 * Drives the wrapperChartboost extension with page messages and checks two outputs: the JSON reply
 * to each message and the scripts evaluated on the game view. SDK events reach the page as
 * wrapperChartboost.triggerCallback(json) calls, and events() reduces each one to "method location
 * reward". The tests read Chartboost.getAppId, clickAd and getLifecycleCalls to see what reached
 * the SDK.
 */
package com.ixdanix.TopLeagueManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.chartboost.sdk.Chartboost;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.xwalk.core.XWalkExtension;
import org.xwalk.core.XWalkView;

@RunWith(RobolectricTestRunner.class)
public class ChartboostExtensionTest {
    private static final String CB = "wrapperChartboost";
    /**
     * Scripts that start with this prefix are SDK events; any other evaluated script is ignored.
     */
    private static final String PREFIX = CB + ".triggerCallback(";
    /**
     * Both keys are needed: init with appId alone is answered ILLEGAL_JSON.
     */
    private static final String APP = "{\"appId\":\"app-1\",\"appSignature\":\"sig-1\"}";

    private MainActivity activity;

    /** Sends the page's message and returns the "msg" envelope of its reply. */
    private static JSONObject call(int id, String method, String param) throws Exception {
        AppHarness.send(CB, id, method, param);
        return new JSONObject(AppHarness.lastReply(CB, id).getString("msg"));
    }

    /**
     * Success replies to these methods carry an empty data string.
     */
    private static void assertAnswered(JSONObject msg) throws Exception {
        assertEquals("success", msg.getString("status"));
        assertEquals("", msg.getString("data"));
    }

    /** The SDK events the page received, as "method location reward". */
    private List<String> events() throws Exception {
        List<String> events = new ArrayList<String>();
        for (String script : ((XWalkView) activity.findViewById(R.id.activity_main)).getEvaluatedScripts()) {
            if (script.startsWith(PREFIX)) {
                // Cuts the prefix and the closing bracket, leaving the JSON argument. optString
                // gives "" when location is absent, which is why the init event reads
                // "didInitialize  0" with two spaces.
                JSONObject data = new JSONObject(script.substring(PREFIX.length(), script.length() - 1));
                events.add(data.getString("method") + " " + data.optString("location") + " " + data.getInt("reward"));
            }
        }
        return events;
    }

    private ChartboostExtension launchAndInit() throws Exception {
        // Init is answered before the extension is returned, so events always begin with
        // didInitialize.
        activity = AppHarness.launch().get();
        assertAnswered(call(1, "init", APP));
        return (ChartboostExtension) XWalkExtension.getExtension(CB);
    }

    @Test
    public void initStartsTheSdkOnceAndTheReadyEventReachesThePage() throws Exception {
        launchAndInit();
        assertEquals("app-1", Chartboost.getAppId());
        assertEquals(Arrays.asList("didInitialize  0"), events());

        assertAnswered(call(2, "init", "{\"appId\":\"app-2\",\"appSignature\":\"sig-2\"}"));
        assertEquals("app-1", Chartboost.getAppId());
        assertEquals(Arrays.asList("didInitialize  0"), events());
    }

    @Test
    public void interstitialIsCachedShownAndClosedByBackOrClick() throws Exception {
        ChartboostExtension extension = launchAndInit();
        assertAnswered(call(2, "showInterstitial", ""));
        assertAnswered(call(3, "cacheInterstitial", ""));
        assertAnswered(call(4, "showInterstitial", ""));
        assertTrue(extension.onBackPressed());
        assertFalse(extension.onBackPressed());
        call(5, "cacheInterstitial", "");
        call(6, "showInterstitial", "");
        assertTrue(Chartboost.clickAd());

        assertEquals(Arrays.asList("didInitialize  0",
                "didFailToLoadInterstitial Default 0",
                "didCacheInterstital Default 0",
                "didDisplayInterstitial Default 0",
                "didCloseInterstitial Default 0", "didDismissInterstitial Default 0",
                "didCacheInterstital Default 0", "didDisplayInterstitial Default 0",
                "didClickInterstitial Default 0",
                "didCloseInterstitial Default 0", "didDismissInterstitial Default 0"), events());
    }

    @Test
    public void rewardedVideoIsCachedShownAndPaysItsReward() throws Exception {
        launchAndInit();
        assertAnswered(call(2, "showRewardedVideo", ""));
        assertAnswered(call(3, "cacheRewardedVideo", ""));
        assertAnswered(call(4, "showRewardedVideo", ""));

        assertEquals(Arrays.asList("didInitialize  0",
                "didFailToLoadRewardedVideo Default 0",
                "didCacheRewardedVideo Default 0",
                "willDisplayVideo Default 0",
                "didDisplayRewardedVideo Default 0",
                "didCompleteRewardedVideo Default 10",
                "didCloseRewardedVideo Default 0",
                "didDismissRewardedVideo Default 0"), events());
    }

    @Test
    public void badMessagesFailAndStartNothing() throws Exception {
        activity = AppHarness.launch().get();

        JSONObject unknown = call(1, "showMoreApps", "");
        assertEquals("error", unknown.getString("status"));
        assertEquals(ExtensionError.REQUEST_FINISHED_ERROR.getCode(), unknown.getInt("errorCode"));
        assertTrue(unknown.getString("data").contains("Method showMoreApps does not match"));

        assertEquals(ExtensionError.ILLEGAL_JSON.getCode(), call(2, "init", null).getInt("errorCode"));
        assertEquals(ExtensionError.ILLEGAL_JSON.getCode(), call(3, "init", "{\"appId\":\"app-1\"}").getInt("errorCode"));
        assertEquals(new ArrayList<String>(), events());
        // Still not initialized: the back button gets the default answer.
        assertTrue(((ChartboostExtension) XWalkExtension.getExtension(CB)).onBackPressed());
    }

    @Test
    public void lifecycleAndBackButtonReachTheSdkOnlyAfterInit() throws Exception {
        ActivityController<MainActivity> controller = AppHarness.launch();
        activity = controller.get();
        ChartboostExtension extension = (ChartboostExtension) XWalkExtension.getExtension(CB);
        List<String> before = Chartboost.getLifecycleCalls();
        controller.pause().stop().restart().resume();
        assertTrue(extension.onBackPressed());
        assertEquals(before, Chartboost.getLifecycleCalls());

        assertAnswered(call(1, "init", APP));
        controller.pause().stop().restart().resume();
        // Initialized with no ad shown, back is not consumed.
        assertFalse(extension.onBackPressed());
        controller.pause().stop().destroy();
        assertEquals(Arrays.asList("onCreate", "onStart", "onPause", "onStop", "onStart", "onResume",
                "onPause", "onStop", "onDestroy"), Chartboost.getLifecycleCalls());
    }
}
