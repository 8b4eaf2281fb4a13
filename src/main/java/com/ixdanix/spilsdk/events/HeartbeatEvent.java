package com.ixdanix.spilsdk.events;

/**
 * The periodic heartbeat of a running session. Unlike other events it is dropped, not queued,
 * when no response arrives in time.
 */
public class HeartbeatEvent extends Event {
}
