// Stand-in for the Unity Ads 2.x/3.x SDK (com.unity3d.ads.UnityAds) without a video network: no
// placement has a video until markReady is called for it (a test's own call); showing a ready
// placement plays nothing and reports its start and a completed finish to the listener, after which
// the placement is not ready again.
package com.unity3d.ads;

import android.app.Activity;

import java.util.HashSet;
import java.util.Set;

public final class UnityAds {

    public enum FinishState { ERROR, SKIPPED, COMPLETED }

    public enum UnityAdsError { NOT_INITIALIZED, SHOW_ERROR }

    private static IUnityAdsListener listener;
    private static boolean initialized;
    private static boolean debugMode;
    private static final Set<String> readyPlacements = new HashSet<String>();

    private UnityAds() {
    }

    /**
     * gameId and testMode are ignored, while the real SDK uses them to register the game and to
     * serve test ads.
     */
    public static void initialize(Activity activity, String gameId, IUnityAdsListener adsListener, boolean testMode) {
        listener = adsListener;
        initialized = true;
        for (String placementId : readyPlacements.toArray(new String[0])) {
            listener.onUnityAdsReady(placementId);
        }
    }

    /**
     * Only stored; nothing in this stub reads it, while the real SDK turns its debug logging on or
     * off.
     */
    public static void setDebugMode(boolean debug) {
        debugMode = debug;
    }

    public static boolean isReady(String placementId) {
        return initialized && readyPlacements.contains(placementId);
    }

    public static void show(Activity activity, String placementId) {
        if (listener == null) {
            return;
        }
        if (!initialized) {
            listener.onUnityAdsError(UnityAdsError.NOT_INITIALIZED, "Unity Ads is not initialized");
        } else if (!readyPlacements.remove(placementId)) {
            listener.onUnityAdsError(UnityAdsError.SHOW_ERROR, "Placement " + placementId + " is not ready");
        } else {
            listener.onUnityAdsStart(placementId);
            listener.onUnityAdsFinish(placementId, FinishState.COMPLETED);
        }
    }

    /** Gives the placement a video to show (for tests); tells the listener once initialized. */
    public static void markReady(String placementId) {
        readyPlacements.add(placementId);
        if (initialized && listener != null) {
            listener.onUnityAdsReady(placementId);
        }
    }
}
