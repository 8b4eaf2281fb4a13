/*
 * Checks the echo extension's non-billing methods (analytics, Facebook login, opening a link,
 * language and app id) by sending page messages through AppHarness and reading the "msg" of the
 * last reply for each instance id. The GoogleAnalytics, LoginManager and Robolectric shadows
 * record sent hits and started activities, so each test checks both what the extension answered
 * and what it passed on.
 */
package com.ixdanix.TopLeagueManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.facebook.FacebookActivity;
import com.facebook.login.LoginManager;
import com.google.android.gms.analytics.GoogleAnalytics;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class EchoServicesTest {

    /**
     * The raw "msg" text, which for some methods is plain text rather than JSON.
     */
    private static String msg(int id) throws Exception {
        return AppHarness.lastReply("echo", id).getString("msg");
    }

    /**
     * For replies whose msg is a JSON object with status and data.
     */
    private static JSONObject envelope(int id) throws Exception {
        return new JSONObject(msg(id));
    }

    @Test
    public void gaHitsAreSentOnlyAfterInitGA() throws Exception {
        MainActivity activity = AppHarness.launch().get();
        AppHarness.send("echo", 1, "trackGAScreen", "Early");
        assertEquals(0, GoogleAnalytics.getInstance(activity).getSentHits().size());

        AppHarness.send("echo", 2, "initGA", "UA-TEST-2");
        assertEquals("GA Tracker initialized with UA-TEST-2", msg(2));
        AppHarness.send("echo", 3, "trackGAScreen", "Lobby");
        AppHarness.send("echo", 4, "trackGAEvent", "{\"category\":\"c\",\"action\":\"a\",\"label\":\"l\"}");
        AppHarness.send("echo", 5, "trackGAEventWithScreen",
                "{\"category\":\"shop\",\"action\":\"buy\",\"label\":\"gold\",\"screenName\":\"Shop\"}");
        AppHarness.send("echo", 6, "trackGAEvent", "{\"category\":\"c2\",\"action\":\"a2\",\"label\":\"l2\"}");

        List<Map<String, String>> hits = GoogleAnalytics.getInstance(activity).getSentHits();
        assertEquals(5, hits.size());
        for (Map<String, String> hit : hits) {
            assertEquals("UA-TEST-2", hit.get("trackingId"));
        }
        // Event hits carry the last screen set: hit 1 gets "Lobby" from the earlier trackGAScreen.
        assertEquals("Lobby", hits.get(0).get("screenName"));
        assertEquals("c", hits.get(1).get("category"));
        assertEquals("Lobby", hits.get(1).get("screenName"));
        assertEquals("Shop", hits.get(2).get("screenName"));
        assertEquals("buy", hits.get(3).get("action"));
        assertEquals("Shop", hits.get(3).get("screenName"));
        // the screen name is cleared after trackGAEventWithScreen
        assertNull(hits.get(4).get("screenName"));
    }

    @Test
    public void defaultTrackerComesFromGlobalTrackerXml() {
        AnalyticsApplication application = (AnalyticsApplication) RuntimeEnvironment.getApplication();
        assertEquals("UA-00000000-1", application.getDefaultTracker().getTrackingId());
    }

    @Test
    public void facebookLoginAndAccessToken() throws Exception {
        MainActivity activity = AppHarness.launch().get();
        ShadowActivity shadow = shadowOf(activity);
        // Logging out first makes the token request answer with empty data.
        LoginManager.getInstance().logOut();
        AppHarness.send("echo", 1, "requestFacebookAccessToken", "");
        assertEquals("", envelope(1).getString("data"));

        AppHarness.send("echo", 2, "facebookLogin", "");
        // facebookLogin starts FacebookActivity for a result; the extension answers only once that
        // result comes back.
        Intent signIn = shadow.getNextStartedActivityForResult().intent;
        assertEquals(FacebookActivity.class.getName(), signIn.getComponent().getClassName());
        Intent result = new Intent().putExtra(LoginManager.EXTRA_ACCESS_TOKEN, "token-7")
                .putExtra(LoginManager.EXTRA_USER_ID, "user-7");
        shadow.receiveResult(signIn, Activity.RESULT_OK, result);
        assertEquals("token-7", envelope(2).getString("data"));
        AppHarness.send("echo", 3, "requestFacebookAccessToken", "");
        assertEquals("token-7", envelope(3).getString("data"));

        AppHarness.send("echo", 4, "facebookLogin", "");
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        // A cancel with no data and a cancel with an error both answer 141; with an error, its
        // text ends data after " - ".
        assertEquals(141, envelope(4).getInt("errorCode"));

        AppHarness.send("echo", 5, "facebookLogin", "");
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED,
                new Intent().putExtra(LoginManager.EXTRA_ERROR, "denied"));
        assertEquals(141, envelope(5).getInt("errorCode"));
        assertTrue(envelope(5).getString("data").endsWith(" - denied"));
    }

    @Test
    public void openExternalLanguageAppIdAndUnknownMethod() throws Exception {
        MainActivity activity = AppHarness.launch().get();
        // With activity checks on, startActivity throws ActivityNotFoundException when nothing
        // resolves the intent, and the reply text starts with that class name.
        shadowOf(activity.getApplication()).checkActivities(true);
        String uri = "https://example.com/news";
        AppHarness.send("echo", 1, "openExternal", uri);
        assertTrue(msg(1).startsWith("android.content.ActivityNotFoundException"));

        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.example.browser";
        browser.activityInfo.name = "Browser";
        // Once a browser resolves ACTION_VIEW for this uri, the reply is empty and the started
        // intent carries the uri.
        shadowOf(activity.getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)), browser);
        AppHarness.send("echo", 2, "openExternal", uri);
        assertEquals("", msg(2));
        assertEquals(uri, shadowOf(activity).getNextStartedActivity().getDataString());

        AppHarness.send("echo", 3, "requestLanguage", "");
        assertEquals(Locale.getDefault().getLanguage(), msg(3));
        AppHarness.send("echo", 4, "getAppID", "");
        assertEquals("com.ixdanix.TopLeagueManager", msg(4));
        AppHarness.send("echo", 5, "noSuchMethod", "");
        // An unknown method answers this plain text rather than a JSON envelope.
        assertEquals("Method not exist: Wrapper status: ERROR", msg(5));
    }
}
