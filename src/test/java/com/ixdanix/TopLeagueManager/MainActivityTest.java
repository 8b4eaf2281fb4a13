/*
 * Checks how MainActivity starts: the URL the game view loads, the extensions registered with
 * their asset scripts, remote debugging switched off, RegistrationService started, and the splash
 * giving way to the game view once the main looper runs. startUrl launches with a "json_object"
 * extra to show how a push payload changes the start URL.
 */
package com.ixdanix.TopLeagueManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.ixdanix.TopLeagueManager.push.RegistrationService;

import java.util.Scanner;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xwalk.core.XWalkExtension;
import org.xwalk.core.XWalkPreferences;
import org.xwalk.core.XWalkView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Launches with the given text as the "json_object" extra and returns the URL the game view
     * loaded.
     */
    private static String startUrl(String jsonObject) throws Exception {
        Intent intent = new Intent();
        intent.putExtra("json_object", jsonObject);
        MainActivity activity = AppHarness.launch(intent).get();
        return ((XWalkView) activity.findViewById(R.id.activity_main)).getUrl();
    }

    @Test
    public void startLoadsTheGameRegistersExtensionsAndReplacesTheSplash() throws Exception {
        final MainActivity activity = AppHarness.launch().get();
        final View game = activity.findViewById(R.id.activity_main);
        final View splash = activity.findViewById(R.id.splashImage);

        assertEquals("http://game-host.example", ((XWalkView) game).getUrl());
        // Pairs of extension name and the asset file whose whole text must equal that extension's
        // JS API.
        String[][] extensions = {{"echo", "SpilSDKEchoExtension.js"}, {"wrapperChartboost", "ChartboostExtension.js"},
                {"wrapperAdjust", "GenericExtension.js"}};
        for (String[] extension : extensions) {
            // The "\\A" delimiter makes next() return the whole stream as one token.
            Scanner script = new Scanner(activity.getAssets().open(extension[1])).useDelimiter("\\A");
            assertEquals(extension[0], script.next(), XWalkExtension.getExtension(extension[0]).getJsApi());
        }
        assertFalse(XWalkPreferences.getValue(XWalkPreferences.REMOTE_DEBUGGING));
        Intent service = shadowOf(activity).getNextStartedService();
        assertEquals(RegistrationService.class.getName(), service.getComponent().getClassName());
        // Right after setup the game is hidden behind the splash; the swap happens only while
        // await runs the main looper.
        assertEquals(View.GONE, game.getVisibility());
        assertEquals(View.VISIBLE, splash.getVisibility());

        AppHarness.await(new Callable<Boolean>() {
            public Boolean call() {
                return game.getVisibility() == View.VISIBLE;
            }
        });
        assertEquals(View.GONE, splash.getVisibility());
    }

    @Test
    public void pushStartUrlIsFollowedOnlyOnTheSameAuthority() throws Exception {
        assertEquals("http://game-host.example/cup?id=3", startUrl("{\"relative_start_url\":\"/cup?id=3\"}"));
        assertEquals("http://game-host.example", startUrl("{\"relative_start_url\":\".evil.example/\"}"));
        assertEquals("http://game-host.example", startUrl("{\"relative_start_url\":"));
    }
}
