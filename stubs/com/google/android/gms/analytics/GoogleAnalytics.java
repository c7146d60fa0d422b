// Stand-in for Google Analytics v4's GoogleAnalytics (the service is retired): makes trackers
// that keep their hits on the device; nothing is sent anywhere.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {
    private static GoogleAnalytics instance;
    private int dispatchPeriod = 1800;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) instance = new GoogleAnalytics();
        return instance;
    }

    public void setLocalDispatchPeriod(int seconds) {
        dispatchPeriod = seconds;
    }

    /**
     * The config resource is ignored here; the real GoogleAnalytics reads the tracker's settings
     * from it.
     */
    public Tracker newTracker(int configResId) {
        return new Tracker();
    }
}
