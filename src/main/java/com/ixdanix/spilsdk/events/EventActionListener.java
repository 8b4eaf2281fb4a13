package com.ixdanix.spilsdk.events;

import com.ixdanix.spilsdk.events.response.ResponseEvent;

/**
 * Receives the backend's response to an event, on the main thread.
 */
public interface EventActionListener {
    void onResponse(ResponseEvent responseEvent);
}
