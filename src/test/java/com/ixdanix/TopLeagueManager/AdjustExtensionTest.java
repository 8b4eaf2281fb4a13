/*
 * Robolectric tests of the "wrapperAdjust" extension, driven through AppHarness the way a page
 * would drive it. Each test launches MainActivity, sends messages by id and method, and checks two
 * things: the status or errorCode in the reply's msg envelope, and what the Adjust class reports
 * it received. The tests cover init, tracking with parameters and revenue, the rejection of bad
 * tokens, methods and JSON, and the forwarding of the activity's pause and resume.
 */
package com.ixdanix.TopLeagueManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEvent;

import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.xwalk.core.XWalkExtension;

@RunWith(RobolectricTestRunner.class)
public class AdjustExtensionTest {
    /**
     * The name that messages are sent to and that replies are read back from.
     */
    private static final String ADJUST = "wrapperAdjust";

    /** Sends the page's message and returns the "msg" envelope of its reply. */
    private static JSONObject call(int id, String method, String param) throws Exception {
        AppHarness.send(ADJUST, id, method, param);
        // The reply's msg field holds JSON as text, so it is parsed a second time.
        return new JSONObject(AppHarness.lastReply(ADJUST, id).getString("msg"));
    }

    /**
     * Init with an app token must succeed before track is tried.
     */
    private static void launchAndInit() throws Exception {
        AppHarness.launch();
        assertEquals("success", call(1, "init", "app-token").getString("status"));
    }

    @Test
    public void initStartsTheSdkAndTrackSendsParametersAndRevenue() throws Exception {
        launchAndInit();
        // Init sets the production environment.
        assertEquals("app-token", Adjust.getConfig().getAppToken());
        assertEquals(AdjustConfig.ENVIRONMENT_PRODUCTION, Adjust.getConfig().getEnvironment());

        // The track parameter carries an event token, callback and partner parameter maps, and a
        // revenue with amount and currency.
        JSONObject msg = call(2, "track", "{\"event\":\"abc123\",\"callback\":{\"user\":\"u1\"},"
                + "\"partner\":{\"club\":\"c9\"},\"revenue\":{\"amount\":1.99,\"currency\":\"EUR\"}}");
        assertEquals("success", msg.getString("status"));
        List<AdjustEvent> events = Adjust.getTrackedEvents();
        assertEquals(1, events.size());
        AdjustEvent event = events.get(0);
        assertEquals("abc123", event.getEventToken());
        assertEquals(Collections.singletonMap("user", "u1"), event.getCallbackParameters());
        assertEquals(Collections.singletonMap("club", "c9"), event.getPartnerParameters());
        // A delta of 0 requires the amount to match exactly.
        assertEquals(1.99, event.getRevenue(), 0);
        assertEquals("EUR", event.getCurrency());
    }

    @Test
    public void onlySixCharacterTokensAreTrackedAndRevenueNeedsCurrencyAndPositiveAmount() throws Exception {
        launchAndInit();
        // The three rejected calls use ids 10, 11 and 12, so their replies stay apart from the
        // later ids 4 and 5.
        int id = 10;
        // A five-character token, a seven-character token and a missing token each end in
        // REQUEST_FINISHED_ERROR.
        for (String param : new String[] {"{\"event\":\"abc12\"}", "{\"event\":\"abc1234\"}", "{}"}) {
            assertEquals(ExtensionError.REQUEST_FINISHED_ERROR.getCode(), call(id++, "track", param).getInt("errorCode"));
        }
        assertTrue(Adjust.getTrackedEvents().isEmpty());

        // Revenue without a currency; this reply is not checked, but the event is still tracked.
        call(4, "track", "{\"event\":\"abc123\",\"revenue\":{\"amount\":2}}");
        JSONObject msg = call(5, "track", "{\"event\":\"abc123\",\"revenue\":{\"amount\":0,\"currency\":\"EUR\"}}");
        assertEquals("success", msg.getString("status"));
        // Both events are tracked, and the loop shows that neither the missing currency nor the
        // zero amount left a revenue on them.
        assertEquals(2, Adjust.getTrackedEvents().size());
        for (AdjustEvent event : Adjust.getTrackedEvents()) {
            assertNull(event.getRevenue());
        }
    }

    @Test
    public void unknownMethodsAndBadJsonFail() throws Exception {
        launchAndInit();
        // An unknown method gives ILLEGAL_METHOD, and the reply's data ends with the method name
        // followed by "unknown".
        JSONObject unknown = call(2, "refund", "");
        assertEquals(ExtensionError.ILLEGAL_METHOD.getCode(), unknown.getInt("errorCode"));
        assertTrue(unknown.getString("data").endsWith("refund unknown"));

        assertEquals(ExtensionError.ILLEGAL_JSON.getCode(), call(3, "track", "abc123").getInt("errorCode"));
        // Both text that is not JSON and a null parameter give ILLEGAL_JSON.
        assertEquals(ExtensionError.ILLEGAL_JSON.getCode(), call(4, "track", null).getInt("errorCode"));
        // Raw text goes straight to the extension's onMessage, bypassing the harness, and the
        // reply holds only its msg key.
        XWalkExtension.getExtension(ADJUST).onMessage(5, "not json");
        JSONObject reply = AppHarness.lastReply(ADJUST, 5);
        assertEquals(1, reply.length());
        assertEquals(ExtensionError.ILLEGAL_JSON.getCode(), new JSONObject(reply.getString("msg")).getInt("errorCode"));
        assertTrue(Adjust.getTrackedEvents().isEmpty());
    }

    @Test
    public void resumeAndPauseReachTheSdk() throws Exception {
        // launch returns the controller, so the test can drive pause and resume and see the Adjust
        // state follow each step.
        ActivityController<MainActivity> controller = AppHarness.launch();
        assertTrue(Adjust.isResumed());
        controller.pause();
        assertFalse(Adjust.isResumed());
        controller.resume();
        assertTrue(Adjust.isResumed());
    }
}
