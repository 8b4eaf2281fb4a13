/*
 * Stand-in for Google's DFP interstitial: a request for an ad unit loads an ad at once, and a show
 * displays the loaded ad and closes it at once, telling the listener each step.
 */
package com.google.android.gms.ads.doubleclick;

import android.content.Context;

import com.google.android.gms.ads.AdListener;

public class PublisherInterstitialAd {

    private final Context context;
    private String adUnitId;
    private AdListener adListener;
    private PublisherAdRequest request;
    private boolean loaded;

    public PublisherInterstitialAd(Context context) {
        this.context = context;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /** The request of the last load. */
    public PublisherAdRequest getRequest() {
        return request;
    }

    public void loadAd(PublisherAdRequest request) {
        this.request = request;
        loaded = true;
        if (adListener != null) {
            adListener.onAdLoaded();
        }
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        if (!loaded) {
            return;
        }
        loaded = false;
        if (adListener != null) {
            adListener.onAdOpened();
            adListener.onAdClosed();
        }
    }
}
