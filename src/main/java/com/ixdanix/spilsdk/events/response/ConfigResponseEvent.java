package com.ixdanix.spilsdk.events.response;

/**
 * A response carrying the game's config as its data.
 */
public class ConfigResponseEvent extends ResponseEvent {

    public ConfigResponseEvent() {
        setType("config");
    }

    public String getConfigJSON() {
        return getData().toString();
    }
}
