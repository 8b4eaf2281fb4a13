/*
 * Hosts the game in an XWalk web view and fans Android lifecycle events out to a fixed list of
 * native extensions. onCreate initialises Facebook, builds the extensions from JavaScript sources
 * in the assets, shows a splash image for five seconds, starts push registration and loads the
 * start URL, which a push intent can extend with a relative path. Lifecycle, back-press,
 * configuration and activity-result callbacks go to the extensions in registration order, and
 * create, pause, resume and destroy also go to the SpilSdk. Each start and resume reapplies
 * fullscreen, using sticky immersive mode where the platform supports it.
 */
package com.ixdanix.TopLeagueManager;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.ValueCallback;

import com.ixdanix.TopLeagueManager.push.RegistrationService;
import com.ixdanix.spilsdk.SpilSdk;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;
import org.xwalk.core.XWalkPreferences;
import org.xwalk.core.XWalkView;

public class MainActivity extends Activity {
    private final String TAG = getClass().getName();
    private String LOG_TAG = "MainActivity";
    /**
     * Order matters: onBackPressed and onActivityResult stop at the first extension that reports
     * the event as handled.
     */
    private List<ExtensionActivity> registeredExtensions;
    private View decorView;
    private XWalkView mXWalkView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Initialize Facebook with the application context
        super.onCreate(savedInstanceState);
        // Runs before the extensions are built so the SDK and the token tracker exist by the time
        // sdkExtension is registered as the token callback below.
        FacebookManager.getInstance().Init(getApplicationContext());

        // Remote debugging of the web view is allowed only when the app is built debuggable.
        XWalkPreferences.setValue(XWalkPreferences.REMOTE_DEBUGGING, (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);

        setContentView(R.layout.activity_main);
        decorView = getWindow().getDecorView();

        registeredExtensions = new ArrayList<ExtensionActivity>();

        // Each extension receives the text of its script asset; a missing asset yields an empty
        // string rather than an error.
        SpilSDKEchoExtension sdkExtension = new SpilSDKEchoExtension(getSourceFromJSFile("SpilSDKEchoExtension.js"), this);
        // Must happen before any token change is reported, since the tracker started in Init calls
        // this callback directly.
        FacebookManager.getInstance().StartAccessTokenTracker(sdkExtension);

        ChartboostExtension chartboostExtension = new ChartboostExtension(getSourceFromJSFile("ChartboostExtension.js"), this);
        AdjustExtension adjustExtension = new AdjustExtension(getSourceFromJSFile("GenericExtension.js"), this.getApplication());

        registeredExtensions.add(sdkExtension);
        registeredExtensions.add(chartboostExtension);
        registeredExtensions.add(adjustExtension);

        // Setup the XWalkView
        mXWalkView = findViewById(R.id.activity_main);

        // The timer runs the task once after 5000 ms on its own thread, cancels itself, and posts
        // the view swap to the UI thread because views may only be touched there.
        final Timer splashTimer = new Timer();
        TimerTask splashTimerTask = new TimerTask() {
            @Override
            public void run() {
                splashTimer.cancel();
                MainActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        findViewById(R.id.splashImage).setVisibility(View.GONE);
                        findViewById(R.id.activity_main).setVisibility(View.VISIBLE);
                    }
                });
            }
        };
        splashTimer.schedule(splashTimerTask, 5000);

        // Push notification part
        // Start the push registration service
        Intent i = new Intent(this, RegistrationService.class);
        startService(i);

        // A push intent may carry a relative start url
        String relativeURL = "";
        Intent intent = getIntent();
        // The json_object extra holds a JSON string whose relative_start_url field is appended to
        // the base URL; a missing field or bad JSON only logs and leaves the suffix empty.
        if( intent != null && intent.getExtras() != null ){
            try {
                String jsonString = intent.getExtras().getString("json_object");
                if (jsonString != null) {
                    Log.i("Push Intent", jsonString);
                    JSONObject jsonObj = new JSONObject(jsonString);
                    relativeURL = jsonObj.getString("relative_start_url");
                    Log.i("Push Intent", relativeURL);
                }
            } catch (Exception e) {
                Log.e("JSON", "Error parse json");
            }
        }

        final String baseURL = "http://game-host.example";
        String startURL = baseURL + relativeURL;
        if (!isOnSameAuthority(baseURL, startURL)) {
            Log.e("Push Intent", "Ignoring relative start url: " + relativeURL);
            startURL = baseURL;
        }
        mXWalkView.load(startURL, null);

        // Extensions are created before the page is requested but receive onCreate only after load
        // has been called.
        for (ExtensionActivity act : registeredExtensions) {
            act.onCreate();
        }

        final SpilSdk spilSdk = SpilSdk.getInstance(this);
        spilSdk.onCreate();

        XWalkPreferences.setValue(XWalkPreferences.REMOTE_DEBUGGING, (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);

    }

    /**
     * Runs the given script in the web view; the callback only logs the script and the value it
     * evaluated to.
     */
    public void sendJavascript(final String json) {
        mXWalkView.evaluateJavascript(json, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String s) {
                Log.d(LOG_TAG, "Executed "  + json + ", received " + s);
            }
        });
    }

    /**
     * Clears the listeners and the force-not-fullscreen flag left by an earlier mode, so leanMode
     * and immersiveMode each start from the same window state.
     */
    protected void resetWindow() {
        decorView.setOnFocusChangeListener(null);
        decorView.setOnSystemUiVisibilityChangeListener(null);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
    }

    /**
     * Sticky immersive mode needs API level 19 (KitKat) or later.
     */
    protected boolean isImmersiveModeSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    /**
     * Hides the status and navigation bars without the sticky flag, so the system may show them
     * again on user interaction, and they stay visible until the mode is reapplied on the next
     * start or resume.
     */
    protected void leanMode() {
        resetWindow();

        decorView.setOnSystemUiVisibilityChangeListener(null);
        int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_FULLSCREEN;
        decorView.setSystemUiVisibility(uiOptions);
    }

    protected void immersiveMode() {
        resetWindow();

        // On newer versions of Android we have to go the extra effort...
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // The same flag set is repeated in both listeners below, which reapply it when the window
        // regains focus or the system changes bar visibility, so the bars hide again after being
        // revealed.
        decorView.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION

                        // Sticky immersive
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

        // Register to restore the state when it gets screwed up
        decorView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    decorView.setSystemUiVisibility(
                            View.SYSTEM_UI_FLAG_FULLSCREEN
                                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION

                                    // Sticky immersive
                                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
                }
            }
        });

        // Register to restore the state when it gets screwed up
        decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {

            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                decorView.setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION

                                // Sticky immersive
                                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

            }

        });
    }

    @Override
    public void onDestroy() {
        // SpilSdk is notified before the extensions on destroy, pause and resume; start and stop
        // go only to the extensions.
        super.onDestroy();

        final SpilSdk spilSdk = SpilSdk.getInstance(this);
        spilSdk.onDestroy();

        for (ExtensionActivity act : registeredExtensions) {
            act.onDestroy();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        final SpilSdk spilSdk = SpilSdk.getInstance(this);
        spilSdk.onPause();

        for (ExtensionActivity act : registeredExtensions) {
            act.onPause();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        for (ExtensionActivity act : registeredExtensions) {
            act.onStart();
        }

        // Applied on both start and resume so the chosen mode is restored whenever the activity
        // returns to the foreground.
        if (isImmersiveModeSupported()) {
            // (Currently) for a perfect/clean fullscreen experience immersive mode is required on KitKat
            immersiveMode();
        } else {
            // Otherwise fall back to lean mode
            leanMode();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        final SpilSdk spilSdk = SpilSdk.getInstance(this);
        spilSdk.onResume();

        for (ExtensionActivity act : registeredExtensions) {
            act.onResume();
        }


        if (isImmersiveModeSupported()) {
            // (Currently) for a perfect/clean fullscreen experience immersive mode is required on KitKat
            immersiveMode();
        } else {
            // Otherwise fall back to lean mode
            leanMode();
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        for (ExtensionActivity act : registeredExtensions) {
            act.onStop();
        }
    }

    @Override
    public void onBackPressed() {
        // Each extension is asked in order until one returns true; if none does, the default
        // handling runs, which finishes the activity.
        boolean wasHandled = false;
        for (ExtensionActivity act : registeredExtensions) {
            wasHandled = act.onBackPressed();
            if (wasHandled) {
                break;
            }
        }

        if (!wasHandled) {
            super.onBackPressed();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        for (ExtensionActivity act : registeredExtensions) {
            act.onConfigurationChanged(newConfig);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
        // Stops at the first extension that claims the result, but the Facebook manager below
        // always receives it too, so login results arrive even if an extension claimed the code.
        for (ExtensionActivity act : registeredExtensions) {
            if (act.onActivityResult(requestCode, resultCode, data)) {
                break;
            }
        }

        FacebookManager.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Compares the encoded authority (user info, host and port) of both URLs; a base URL without
     * an authority never matches.
     */
    private static boolean isOnSameAuthority(String baseURL, String url) {
        String baseAuthority = Uri.parse(baseURL).getEncodedAuthority();
        String authority = Uri.parse(url).getEncodedAuthority();
        return baseAuthority != null && baseAuthority.equals(authority);
    }

    /**
     * Reads an asset line by line, ending each line with a newline; on a read error it returns
     * whatever was read so far, and the whole source is logged.
     */
    private String getSourceFromJSFile(String filename) {
        String extentionJSSource = "";
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(getAssets().open(filename)));
            String mLine;
            while ((mLine = reader.readLine()) != null) {
                extentionJSSource += mLine + "\n";
            }
        } catch (IOException e) {
            // ignored, whatever was read so far is returned
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    // ignored
                }
            }
        }
        Log.i(LOG_TAG, extentionJSSource);
        return extentionJSSource;
    }
}
