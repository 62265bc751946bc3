// Stand-in for the Google Mobile Ads SDK (pre-20 API), for building and testing this library only.
// An app uses the real SDK (com.google.android.gms:play-services-ads) instead.
// It loads as AdView does; show() opens a Dialog whose content, clicked, is the user tapping the ad.
package com.google.android.gms.ads;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

public class InterstitialAd {
    private final AdView adView;

    public InterstitialAd(Context context) {
        this.adView = new AdView(context);
    }

    public void setAdUnitId(String adUnitId) {
        adView.setAdUnitId(adUnitId);
    }

    public void setAdListener(AdListener adListener) {
        adView.setAdListener(adListener);
    }

    public void loadAd(AdRequest adRequest) {
        adView.loadAd(adRequest);
    }

    /**
     * This stub shows even when nothing has loaded. The real SDK shows only a loaded ad.
     */
    public void show() {
        Dialog dialog = new Dialog(adView.getContext());
        dialog.setContentView(adView);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                adView.adListener.onAdClosed();
            }
        });
        dialog.show();
        adView.adListener.onAdOpened();
    }
}
