// Stand-in for Google Mobile Ads' NativeAd (legacy native formats): the base of a loaded ad.
package com.google.android.gms.ads.formats;

import android.graphics.drawable.Drawable;

public abstract class NativeAd {
    public abstract static class Image {
        public abstract Drawable getDrawable();
    }
}
