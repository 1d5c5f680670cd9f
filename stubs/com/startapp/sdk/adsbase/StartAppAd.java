// Stand-in for the StartApp ad SDK: ads are not rebuilt here. It keeps the members the app calls
// and shows no ad.
package com.startapp.sdk.adsbase;

import android.app.Activity;
import android.content.Context;

public class StartAppAd {

    /** Shows nothing: there is no ad network here. */
    public static void showAd(Context context) {
    }

    public static void disableSplash() {
    }

    /** The real SDK may show an ad on leaving; this one lets the back press go on. */
    public static void onBackPressed(Activity activity) {
    }
}
