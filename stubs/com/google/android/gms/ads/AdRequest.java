// Stand-in for Google Mobile Ads' AdRequest: a request carries nothing here.
package com.google.android.gms.ads;

public class AdRequest {
    // the SDK's "no ad to show" error code, reported by every load here
    public static final int ERROR_CODE_NO_FILL = 3;

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
