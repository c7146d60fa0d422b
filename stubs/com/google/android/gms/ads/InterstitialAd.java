// Stand-in for Google Mobile Ads' InterstitialAd: nothing is ever loaded, so nothing is shown.
package com.google.android.gms.ads;

public class InterstitialAd {
    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}
