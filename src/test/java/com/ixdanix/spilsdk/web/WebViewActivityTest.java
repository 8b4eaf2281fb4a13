/*
 * Robolectric tests of the web overlay that a backend answer of type overlay opens. awaitOverlay
 * waits for the SDK to start WebViewActivity and builds it from that intent. The WebView must load
 * the answer's url. The page closes the overlay through the JavaScript object registered as
 * SpilSdk, then the back press finishes the activity. Only then does the tracking caller hear one
 * close response carrying the page's data, and the backend receives an "overlay" event with that
 * data plus a ts field. When a page's trackEvent request opens the overlay, its reply likewise
 * waits until the overlay closes.
 */
package com.ixdanix.spilsdk.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.ixdanix.TopLeagueManager.AppHarness;
import com.ixdanix.spilsdk.SdkEventPipelineTest;
import com.ixdanix.spilsdk.SpilSdk;
import com.ixdanix.spilsdk.events.Event;
import com.ixdanix.spilsdk.events.EventActionListener;
import com.ixdanix.spilsdk.events.response.ResponseEvent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {

    /**
     * Scripted backend answer: type overlay and action show open the overlay on the given url.
     */
    private static final String SHOW = "{\"name\":\"openShop\",\"type\":\"overlay\",\"action\":\"show\",\"data\":{\"url\":\"http://game-host.example/shop\"}}";

    /** Waits for the overlay that the SDK starts and shows it. */
    private static WebViewActivity awaitOverlay() throws Exception {
        // The intent is carried out of the lambda in a one-element array, and the poll repeats
        // until the SDK has started an activity.
        final Intent[] started = new Intent[1];
        AppHarness.await(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        assertEquals(WebViewActivity.class.getName(), started[0].getComponent().getClassName());
        return Robolectric.buildActivity(WebViewActivity.class, started[0]).setup().get();
    }

    private static WebView webView(WebViewActivity overlay) {
        // The WebView is expected as the first child of the activity's content view.
        return (WebView) ((ViewGroup) overlay.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void overlayShownByTheBackendReportsItsCloseToTheListener() throws Exception {
        SpilSdk sdk = SpilSdk.getInstance(AppHarness.launch().get());
        AppHarness.backend.respondTo("openShop", SHOW);
        final List<ResponseEvent> heard = new ArrayList<ResponseEvent>();
        Event event = new Event();
        event.setName("openShop");
        sdk.trackEvent(event, new EventActionListener() {
            public void onResponse(ResponseEvent responseEvent) {
                heard.add(responseEvent);
            }
        });

        WebViewActivity overlay = awaitOverlay();
        WebView webView = webView(overlay);
        assertEquals("http://game-host.example/shop", shadowOf(webView).getLastLoadedUrl());
        // While the overlay is open, the listener has heard nothing.
        assertTrue(heard.isEmpty());

        Object page = shadowOf(webView).getJavascriptInterface("SpilSdk");
        // The bridge object is called by reflection with the page's close data, as the page's
        // script would call it.
        page.getClass().getMethod("close", String.class).invoke(page, "{\"bought\":\"sword\"}");
        // Runs any main-thread work the close call queued, before the back press.
        shadowOf(Looper.getMainLooper()).idle();
        overlay.onBackPressed();
        assertTrue(overlay.isFinishing());
        assertEquals(1, heard.size());
        assertEquals("close", heard.get(0).getAction());
        // The single close response carries the data the page passed to close.
        assertEquals("sword", heard.get(0).getData().getString("bought"));

        // The close is also reported to the backend as an overlay event whose data keeps the
        // page's fields and gains ts.
        JSONObject closed = SdkEventPipelineTest.awaitEvent("overlay");
        assertEquals("sword", closed.getJSONObject("data").getString("bought"));
        assertTrue(closed.getJSONObject("data").has("ts"));
    }

    @Test
    public void pageHearsTheCloseOfItsOverlay() throws Exception {
        AppHarness.launch();
        AppHarness.backend.respondTo("openShop", SHOW);
        AppHarness.send("echo", 5, "trackEvent", "{\"name\":\"openShop\",\"data\":\"\"}");

        WebViewActivity overlay = awaitOverlay();
        // The page's request is still unanswered while the overlay is shown.
        assertTrue(AppHarness.replies("echo", 5).isEmpty());
        overlay.onBackPressed();

        // After the back press, the reply's "msg" holds a response of type overlay and action
        // close.
        JSONObject reply = new JSONObject(AppHarness.lastReply("echo", 5).getString("msg"));
        JSONObject response = new JSONObject(reply.getString("data"));
        assertEquals("overlay", response.getString("type"));
        assertEquals("close", response.getString("action"));
    }
}
