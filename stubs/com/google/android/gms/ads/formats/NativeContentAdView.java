// Stand-in for Google Mobile Ads' NativeContentAdView: the layout root that names the views
// showing each part of a content ad.
package com.google.android.gms.ads.formats;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class NativeContentAdView extends FrameLayout {
    private View headlineView, imageView, bodyView, callToActionView, logoView, advertiserView;
    private NativeAd nativeAd;

    public NativeContentAdView(Context context) {
        super(context);
    }

    public NativeContentAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setHeadlineView(View v) { headlineView = v; }
    public View getHeadlineView() { return headlineView; }
    public void setImageView(View v) { imageView = v; }
    public View getImageView() { return imageView; }
    public void setBodyView(View v) { bodyView = v; }
    public View getBodyView() { return bodyView; }
    public void setCallToActionView(View v) { callToActionView = v; }
    public View getCallToActionView() { return callToActionView; }
    public void setLogoView(View v) { logoView = v; }
    public View getLogoView() { return logoView; }
    public void setAdvertiserView(View v) { advertiserView = v; }
    public View getAdvertiserView() { return advertiserView; }
    /**
     * Only keeps the ad; the real view registers it so clicks and impressions on the named views
     * are tracked.
     */
    public void setNativeAd(NativeAd ad) { nativeAd = ad; }
}
