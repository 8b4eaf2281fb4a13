/*
 * Robolectric test of social login through SpilSocialActivity. interact asks the SDK for a network
 * action and then builds the activity the SDK started. getPersonInfo's result is read from the
 * last log line under the SpilSDK tag. A Facebook login result stores the user as the current
 * person. A non-Facebook login finishes without starting Facebook's login screen and leaves the
 * person unchanged. A Facebook logout empties the person and clears the access token.
 */
package com.ixdanix.spilsdk.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.login.LoginManager;
import com.ixdanix.TopLeagueManager.AppHarness;
import com.ixdanix.spilsdk.SpilSdk;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SpilSocialActivityTest {

    /** Asks the SDK for the interaction and runs the screen it started. */
    private static Activity interact(SpilSdk sdk, String networkName, String action) {
        sdk.interactWithSocialNetwork(networkName, action);
        // The SDK starts the screen from the application, so the intent is taken from the
        // application's shadow, not the main activity's.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SpilSocialActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(SpilSocialActivity.class, started).setup().get();
    }

    private static String loggedPerson() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("SpilSDK");
        // The newest entry is taken, so each check reads the output of the getPersonInfo call just
        // before it.
        return logs.get(logs.size() - 1).msg;
    }

    @Test
    public void facebookLoginKeepsPersonAndLogoutForgetsIt() throws Exception {
        Activity main = AppHarness.launch().get();
        SpilSdk sdk = SpilSdk.getInstance(main);
        sdk.getPersonInfo();
        assertEquals("{}", loggedPerson());

        Activity login = interact(sdk, "facebook", "login");
        // The login screen must have started Facebook's sign-in for a result. The test answers it
        // with a user id and token.
        Intent signIn = shadowOf(login).getNextStartedActivityForResult().intent;
        shadowOf(login).receiveResult(signIn, Activity.RESULT_OK, new Intent()
                .putExtra(LoginManager.EXTRA_ACCESS_TOKEN, "token-9").putExtra(LoginManager.EXTRA_USER_ID, "user-9"));
        assertTrue(login.isFinishing());
        sdk.getPersonInfo();
        assertEquals("user-9", new JSONObject(loggedPerson()).getString("userId"));

        Activity other = interact(sdk, "twitter", "login");
        assertTrue(other.isFinishing());
        // Drains every intent started for a result and checks that none used Facebook's login
        // request code.
        for (IntentForResult started; (started = shadowOf(other).getNextStartedActivityForResult()) != null; ) {
            assertNotEquals(LoginManager.REQUEST_CODE, started.requestCode);
        }
        // The Facebook user stored earlier is still the person.
        assertEquals("user-9", new JSONObject(Person.convertToJson(main)).getString("userId"));

        Activity logout = interact(sdk, "facebook", "logout");
        assertTrue(logout.isFinishing());
        assertEquals("{}", Person.convertToJson(main));
        // Logging out must both empty the stored person ("{}") and clear Facebook's current token.
        assertNull(AccessToken.getCurrentAccessToken());
    }
}
