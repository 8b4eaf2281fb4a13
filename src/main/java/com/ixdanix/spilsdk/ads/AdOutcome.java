package com.ixdanix.spilsdk.ads;

import android.content.Context;

import com.ixdanix.spilsdk.events.response.ResponseEvent;

/**
 * Saves an ad's outcome where SpilSdk.processAdResponse reads it: "adResponse" in the preferences
 * named after the package, as an advertisement response.
 */
public class AdOutcome {

    /**
     * @param reward the reward paid, or null for a format without one
     */
    public static void save(Context context, String provider, String action, String adType, Integer reward) {
        ResponseEvent responseEvent = new ResponseEvent();
        responseEvent.setName("advertisement");
        responseEvent.setType("advertisement");
        responseEvent.setAction(action);
        responseEvent.addData("provider", provider);
        responseEvent.addData("adType", adType);
        responseEvent.addData("reward", reward);
        context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).edit()
                .putString("adResponse", responseEvent.toJSONString()).apply();
    }
}
