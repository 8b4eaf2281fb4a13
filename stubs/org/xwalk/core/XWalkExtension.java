/*
 * Stand-in for Crosswalk's XWalkExtension. Creating an extension registers it with the runtime under
 * its name; the runtime (a test or the start command) hands a page's message to it by that name with
 * onMessage or onSyncMessage, and the replies that the extension posts are kept for each instance.
 */
package org.xwalk.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class XWalkExtension {
    private static final Map<String, XWalkExtension> registered = new HashMap<String, XWalkExtension>();

    private final String name;
    private final String jsApi;
    private final Map<Integer, List<String>> posted = new HashMap<Integer, List<String>>();

    public XWalkExtension(String name, String jsApi) {
        this.name = name;
        this.jsApi = jsApi;
        synchronized (registered) {
            registered.put(name, this);
        }
    }

    /** The extension that the runtime knows under this name, or null. */
    public static XWalkExtension getExtension(String name) {
        synchronized (registered) {
            return registered.get(name);
        }
    }

    public String getExtensionName() {
        return name;
    }

    public String getJsApi() {
        return jsApi;
    }

    /** Delivers a reply to the page of this instance. */
    public void postMessage(int instanceId, String message) {
        synchronized (posted) {
            List<String> messages = posted.get(instanceId);
            if (messages == null) {
                messages = new ArrayList<String>();
                posted.put(instanceId, messages);
            }
            messages.add(message);
        }
    }

    /** The replies delivered to this instance's page so far, oldest first. */
    public List<String> getPostedMessages(int instanceId) {
        synchronized (posted) {
            List<String> messages = posted.get(instanceId);
            return messages == null ? new ArrayList<String>() : new ArrayList<String>(messages);
        }
    }

    public abstract void onMessage(int instanceId, String message);

    public abstract String onSyncMessage(int instanceId, String message);
}
