/*
 * Stand-in for Google's DFP ad request: the custom targeting that an ad is requested with.
 */
package com.google.android.gms.ads.doubleclick;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps only custom targeting; the real request also carries keywords, location and test devices.
 */
public class PublisherAdRequest {

    private final Map<String, String> customTargeting;

    private PublisherAdRequest(Map<String, String> customTargeting) {
        this.customTargeting = customTargeting;
    }

    public Map<String, String> getCustomTargeting() {
        return customTargeting;
    }

    public static class Builder {
        private final Map<String, String> customTargeting = new HashMap<String, String>();

        public Builder addCustomTargeting(String key, String value) {
            customTargeting.put(key, value);
            return this;
        }

        public PublisherAdRequest build() {
            return new PublisherAdRequest(new HashMap<String, String>(customTargeting));
        }
    }
}
