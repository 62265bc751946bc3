// Stand-in for the Google Mobile Ads SDK (pre-20 API), for building and testing this library only.
// An app uses the real SDK (com.google.android.gms:play-services-ads) instead.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdLeftApplication() {
    }

    public void onAdOpened() {
    }

    public void onAdLoaded() {
    }

    public void onAdClicked() {
    }
}
