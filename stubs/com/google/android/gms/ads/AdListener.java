/*
 * Stand-in for Google Mobile Ads' AdListener: the events of an ad's life, each empty unless
 * overridden.
 */
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdOpened() {
    }

    public void onAdClosed() {
    }
}
