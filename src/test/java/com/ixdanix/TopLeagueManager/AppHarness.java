package com.ixdanix.TopLeagueManager;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.ixdanix.spilsdk.SpilSdkBase;
import com.ixdanix.spilsdk.backend.SdkBackend;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.xwalk.core.XWalkExtension;

/**
 * Runs the app as its host does: the SDK's backend stand-in listening, MainActivity created,
 * started and resumed, and the page's messages handed to the extensions by name.
 */
public final class AppHarness {
    public static SdkBackend backend;

    private AppHarness() {
    }

    /** Clears the singletons that outlive a test, starts the backend and launches MainActivity. */
    public static ActivityController<MainActivity> launch(Intent intent) throws Exception {
        clearStatic(SpilSdkBase.class, "mInstance");
        clearStatic(FacebookManager.class, "mInstance");
        SpilSdkBase.started = false;
        if (backend == null) {
            backend = SdkBackend.start(SdkBackend.DEFAULT_PORT);
        }
        backend.reset();
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    public static ActivityController<MainActivity> launch() throws Exception {
        return launch(null);
    }

    private static void clearStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    /** Hands the page's message {"method": method, "param": param} to the extension. */
    public static void send(String extension, int instanceId, String method, String param) throws Exception {
        JSONObject message = new JSONObject();
        message.put("method", method);
        if (param != null) {
            message.put("param", param);
        }
        XWalkExtension.getExtension(extension).onMessage(instanceId, message.toString());
    }

    /** The replies that the extension posted to this instance's page. */
    public static List<String> replies(String extension, int instanceId) {
        return XWalkExtension.getExtension(extension).getPostedMessages(instanceId);
    }

    /** The "msg" envelope of the last reply to the instance, waiting up to 15 s for one. */
    public static JSONObject lastReply(final String extension, final int instanceId) throws Exception {
        await(new Callable<Boolean>() {
            public Boolean call() {
                return !replies(extension, instanceId).isEmpty();
            }
        });
        List<String> all = replies(extension, instanceId);
        return new JSONObject(all.get(all.size() - 1));
    }

    /** Runs the main looper and waits, up to 15 s, until the condition holds. */
    public static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in 15 s");
            }
            Thread.sleep(20);
        }
    }
}
