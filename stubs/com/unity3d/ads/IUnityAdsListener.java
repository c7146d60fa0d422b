// Stand-in for the Unity Ads 2.x/3.x SDK's IUnityAdsListener (com.unity3d.ads): the callbacks
// UnityAds reports a placement's state through.
package com.unity3d.ads;

public interface IUnityAdsListener {
    void onUnityAdsReady(String placementId);

    void onUnityAdsStart(String placementId);

    void onUnityAdsFinish(String placementId, UnityAds.FinishState result);

    void onUnityAdsError(UnityAds.UnityAdsError error, String message);
}
