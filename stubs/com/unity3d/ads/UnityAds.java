// Stand-in for the Unity Ads SDK: ads are not rebuilt here. It keeps the members the app calls;
// initialization always fails, so no ad is ever loaded or shown.
package com.unity3d.ads;

import android.app.Activity;
import android.content.Context;

public final class UnityAds {

    public enum UnityAdsInitializationError { INTERNAL_ERROR }

    public enum UnityAdsLoadError { INITIALIZE_FAILED }

    private UnityAds() {}

    public static void initialize(Context context, String gameId, boolean testMode,
                                  IUnityAdsInitializationListener listener) {
        if (listener != null)
            listener.onInitializationFailed(UnityAdsInitializationError.INTERNAL_ERROR, "No ad service");
    }

    public static void load(String placementId, IUnityAdsLoadListener listener) {
        if (listener != null)
            listener.onUnityAdsFailedToLoad(placementId, UnityAdsLoadError.INITIALIZE_FAILED, "No ad service");
    }

    /** Shows nothing: there is no ad network here. */
    public static void show(Activity activity, String placementId, UnityAdsShowOptions options, Object listener) {
    }
}
