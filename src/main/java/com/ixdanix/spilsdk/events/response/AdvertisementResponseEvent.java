package com.ixdanix.spilsdk.events.response;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A response about ads (action "init" or "show"). data.dfp and data.fyber each describe one
 * provider: {"adUnitId", "customTargeting": {...}, "adType"} and
 * {"appId", "token", "customTargeting": {...}, "adType"}.
 */
public class AdvertisementResponseEvent extends ResponseEvent {

    public AdvertisementResponseEvent() {
        setType("advertisement");
    }

    /**
     * @return the DFP part of the data, or null when there is none
     */
    public AdProvider getDfpObject() {
        JSONObject dfp = getData().optJSONObject("dfp");
        return dfp == null ? null : new AdProvider(dfp);
    }

    /**
     * @return the Fyber part of the data, or null when there is none
     */
    public AdProvider getFyberObject() {
        JSONObject fyber = getData().optJSONObject("fyber");
        return fyber == null ? null : new AdProvider(fyber);
    }

    /**
     * One ad provider's part of the response.
     */
    public static class AdProvider {
        private final JSONObject json;

        AdProvider(JSONObject json) {
            this.json = json;
        }

        public String getAdUnitId() {
            return json.optString("adUnitId", null);
        }

        public String getAppId() {
            return json.optString("appId", null);
        }

        public String getToken() {
            return json.optString("token", null);
        }

        public String getAdType() {
            return json.optString("adType", null);
        }

        public Map<String, String> getCustomTargeting() {
            Map<String, String> customTargeting = new HashMap<String, String>();
            JSONObject targeting = json.optJSONObject("customTargeting");
            if (targeting != null) {
                Iterator<String> keys = targeting.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    customTargeting.put(key, targeting.optString(key));
                }
            }
            return customTargeting;
        }
    }
}
