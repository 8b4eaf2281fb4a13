package com.ixdanix.TopLeagueManager;

import android.view.View;

import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xwalk.core.XWalkView;

/**
 * The app's start in its host (not part of the test suite):
 * mvn -B -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 * Robolectric launches MainActivity through create, start and resume with the SDK's backend
 * stand-in listening, and this prints what a person would see.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        long started = System.currentTimeMillis();
        final MainActivity activity = AppHarness.launch().get();
        final XWalkView game = (XWalkView) activity.findViewById(R.id.activity_main);
        System.out.println("Game view loaded " + game.getUrl());
        System.out.println("Splash shown: " + (activity.findViewById(R.id.splashImage).getVisibility() == View.VISIBLE));

        AppHarness.await(new Callable<Boolean>() {
            public Boolean call() {
                return game.getVisibility() == View.VISIBLE && AppHarness.backend.received().size() >= 3;
            }
        });
        System.out.println("Game view shown, splash gone after " + (System.currentTimeMillis() - started) + " ms");
        for (JSONObject event : AppHarness.backend.received()) {
            System.out.println("Backend received: " + event);
        }
        AppHarness.backend.stop();
        AppHarness.backend = null;
    }
}
