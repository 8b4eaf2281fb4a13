package com.ixdanix.spilsdk.ads.dfp;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherInterstitialAd;
import com.ixdanix.spilsdk.SpilSdk;
import com.ixdanix.spilsdk.ads.AdOutcome;

import java.util.Map;

/**
 * Loads and shows DFP interstitials. The loaded ad and its targeting are kept in SpilSdk, so every
 * instance works on the same ad.
 */
public class DFPUtil {

    private static final String TAG = "DFPUtil";

    private Context context;

    private DFPUtil(Context context) {
        this.context = context;
    }

    public static DFPUtil getInstance(Context context) {
        return new DFPUtil(context);
    }

    /**
     * Replaces the ad with one for adUnitId and requests it with the custom targeting (null for
     * none).
     */
    public void startDFP(String adUnitId, Map<String,String> customTargeting) {
        SpilSdk.dfpCustomTargeting = customTargeting;
        SpilSdk.mPublisherInterstitialAd = new PublisherInterstitialAd(context);
        SpilSdk.mPublisherInterstitialAd.setAdUnitId(adUnitId);
        requestNewInterstitial();
    }

    /**
     * Shows the loaded ad. When it closes, the outcome is saved for SpilSdk.processAdResponse and
     * the next ad is requested.
     */
    public void showDFP(final String adType) {
        final PublisherInterstitialAd ad = SpilSdk.mPublisherInterstitialAd;
        if (ad == null || !ad.isLoaded()) {
            Log.i(TAG, "No DFP ad loaded");
            return;
        }
        ad.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                AdOutcome.save(context, "dfp", "close", adType, null);
                requestNewInterstitial();
            }
        });
        ad.show();
    }

    private void requestNewInterstitial() {
        PublisherAdRequest.Builder builder = new PublisherAdRequest.Builder();
        if (SpilSdk.dfpCustomTargeting != null) {
            for (Map.Entry<String, String> entry : SpilSdk.dfpCustomTargeting.entrySet()) {
                builder.addCustomTargeting(entry.getKey(), entry.getValue());
            }
        }
        SpilSdk.mPublisherInterstitialAd.loadAd(builder.build());
    }
}
