// Stand-in for the Google Mobile Ads SDK (pre-20 API), for building and testing this library only.
// An app uses the real SDK (com.google.android.gms:play-services-ads) instead.
package com.google.android.gms.ads;

public class AdRequest {
    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
