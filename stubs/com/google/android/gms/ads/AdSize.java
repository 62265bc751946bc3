// Stand-in for the Google Mobile Ads SDK (pre-20 API), for building and testing this library only.
// An app uses the real SDK (com.google.android.gms:play-services-ads) instead.
package com.google.android.gms.ads;

public class AdSize {
    public static final AdSize SMART_BANNER = new AdSize();
}
