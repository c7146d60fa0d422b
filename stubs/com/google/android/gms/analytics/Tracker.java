// Stand-in for Google Analytics v4's Tracker: each hit is stamped with the current screen name
// and written to the log; nothing is sent anywhere.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class Tracker {
    private boolean exceptionReporting, advertisingIdCollection, autoActivityTracking;
    private String screenName;

    /**
     * These flags are only stored here; the real Tracker acts on them, for example by reporting
     * uncaught exceptions.
     */
    public void enableExceptionReporting(boolean enable) { exceptionReporting = enable; }
    public void enableAdvertisingIdCollection(boolean enable) { advertisingIdCollection = enable; }
    public void enableAutoActivityTracking(boolean enable) { autoActivityTracking = enable; }

    public void setScreenName(String name) {
        screenName = name;
    }

    public void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<String, String>(params);
        if (screenName != null) hit.put("&cd", screenName);
        Log.d("Tracker", hit.toString());
    }
}
