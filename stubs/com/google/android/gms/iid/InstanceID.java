/*
 * Stand-in for GCM's InstanceID: gives the app a push token per sender and scope, made at random on first
 * request and kept until deleted. One instance per application.
 */
package com.google.android.gms.iid;

import android.content.Context;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class InstanceID {
    private static InstanceID instance;

    private final Context context;
    private final Map<String, String> tokens = new HashMap<String, String>();

    private InstanceID(Context context) {
        this.context = context;
    }

    public static synchronized InstanceID getInstance(Context context) {
        Context application = context.getApplicationContext();
        if (instance == null || instance.context != application) {
            instance = new InstanceID(application);
        }
        return instance;
    }

    public synchronized String getToken(String authorizedEntity, String scope) throws IOException {
        String key = authorizedEntity + "/" + scope;
        String token = tokens.get(key);
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
            tokens.put(key, token);
        }
        return token;
    }

    /** Drops every token; the next getToken makes new ones. */
    public synchronized void deleteInstanceID() throws IOException {
        tokens.clear();
    }
}
