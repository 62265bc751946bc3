// Stand-in for the Google Mobile Ads SDK (pre-20 API), for building and testing this library only.
// An app uses the real SDK (com.google.android.gms:play-services-ads) instead.
// loadAd answers later on the main looper: loaded for an id that starts with "ca-app-pub-",
// else failed with error 1 (an invalid request). A click on the view is the user tapping the ad.
// It shows as a "Test ad" label on a solid blue box, in place of the ad's creative.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {
    private String adUnitId = "";
    AdListener adListener = new AdListener() {
    };

    public AdView(Context context) {
        super(context);
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        setPadding(padding, padding, padding, padding);
        setGravity(Gravity.CENTER);
        setBackgroundColor(0xFF1565C0);
        setTextColor(Color.WHITE);
        setText("Test ad");
    }

    /**
     * The size is ignored in this stub. The real AdView draws the ad at the given size.
     */
    public void setAdSize(AdSize adSize) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest adRequest) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (adUnitId.startsWith("ca-app-pub-")) {
                    adListener.onAdLoaded();
                } else {
                    adListener.onAdFailedToLoad(1);
                }
            }
        });
    }

    @Override
    public boolean performClick() {
        super.performClick();
        adListener.onAdClicked();
        adListener.onAdLeftApplication();
        return true;
    }
}
