/*
 * Follows the push token through its life: empty before registration, fetched by
 * RegistrationService and stored in shared preferences, kept on later runs, cleared by a token
 * refresh and then fetched again, and reported to the page through requestPushNotificationToken.
 * runRegistration takes the service intent the app queued and calls onHandleIntent on the test
 * thread.
 */
package com.ixdanix.TopLeagueManager.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.gcm.GcmListenerService;
import com.google.android.gms.iid.InstanceID;
import com.ixdanix.TopLeagueManager.AppHarness;
import com.ixdanix.TopLeagueManager.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /**
     * The reply's msg is the stored token, or "" when none is stored.
     */
    private static String pushToken(int id) throws Exception {
        AppHarness.send("echo", id, "requestPushNotificationToken", "");
        return AppHarness.lastReply("echo", id).getString("msg");
    }

    /** Runs the RegistrationService that the app started, as the system does. */
    private static void runRegistration(Application app) {
        // getNextStartedService removes the intent it returns, so each run needs a fresh start,
        // which is why the test starts the service again before the second run.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(RegistrationService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(RegistrationService.class, started).create().get().onHandleIntent(started);
    }

    @Test
    public void registrationKeepsOneTokenUntilRefreshed() throws Exception {
        AppHarness.launch();
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences settings = app.getSharedPreferences(RegistrationService.APP_SETTINGS, Context.MODE_PRIVATE);
        InstanceID instanceId = InstanceID.getInstance(app);
        String sender = app.getString(R.string.gcm_defaultSenderId);
        // No registration has run yet, so nothing is stored.
        assertEquals("", pushToken(1));

        runRegistration(app);
        String first = settings.getString(RegistrationService.PUSH_TOKEN, null);
        assertEquals(instanceId.getToken(sender, "GCM"), first);
        assertEquals(first, pushToken(2));

        // a token is fetched once: a second run keeps it although the servers now give another
        instanceId.deleteInstanceID();
        app.startService(new Intent(app, RegistrationService.class));
        runRegistration(app);
        assertEquals(first, settings.getString(RegistrationService.PUSH_TOKEN, null));

        // onTokenRefresh clears the stored token and starts RegistrationService, which the
        // following runRegistration then runs.
        Robolectric.buildService(TokenRefreshListenerService.class).create().get().onTokenRefresh();
        assertNull(settings.getString(RegistrationService.PUSH_TOKEN, null));
        runRegistration(app);
        String renewed = settings.getString(RegistrationService.PUSH_TOKEN, null);
        assertNotEquals(first, renewed);
        assertEquals(instanceId.getToken(sender, "GCM"), renewed);

        // A received GCM message from the sender must leave the stored token unchanged.
        Intent message = new Intent(GcmListenerService.ACTION_RECEIVE).putExtra("from", sender).putExtra("text", "hi");
        Robolectric.buildService(NotificationsListenerService.class, message).create().startCommand(0, 1);
        assertEquals(renewed, pushToken(3));
    }
}
