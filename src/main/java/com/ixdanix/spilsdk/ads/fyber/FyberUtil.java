package com.ixdanix.spilsdk.ads.fyber;

import android.content.Context;

import com.fyber.Fyber;
import com.ixdanix.spilsdk.ads.AdOutcome;

import java.util.Map;

/**
 * Starts the Fyber network and shows its ads. Each outcome is saved for SpilSdk.processAdResponse.
 */
public class FyberUtil {

    private Context context;

    private FyberUtil(Context context) {
        this.context = context;
    }

    public static FyberUtil getInstance(Context context) {
        return new FyberUtil(context);
    }

    /**
     * Starts Fyber for the app with its security token and the custom targeting (null for none).
     */
    public void startFyber(String appId, String token, Map<String,String> customTargeting) {
        Fyber fyber = Fyber.with(appId, context).withSecurityToken(token);
        if (customTargeting != null) {
            fyber.withParameters(customTargeting);
        }
        fyber.start();
    }

    /**
     * Shows an ad of adType. The outcome is saved as action "reward" (with the reward), "close" or
     * "notAvailable".
     */
    public void showFyber(String adType) {
        Fyber.show(adType, new Fyber.AdListener() {
            @Override
            public void onAdClosed(String adType, int reward) {
                AdOutcome.save(context, "fyber", reward > 0 ? "reward" : "close", adType, reward);
            }

            @Override
            public void onAdNotAvailable(String adType) {
                AdOutcome.save(context, "fyber", "notAvailable", adType, 0);
            }
        });
    }
}
