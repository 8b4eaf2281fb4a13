package com.ixdanix.spilsdk.events.response;

/**
 * A response that shows a web page over the game (action "show", data.url) or tells that the page
 * was closed (action "close", with the page's data).
 */
public class OverlayResponseEvent extends ResponseEvent {

    public OverlayResponseEvent() {
        setType("overlay");
    }

    public String getUrl() {
        return getData().optString("url", null);
    }
}
