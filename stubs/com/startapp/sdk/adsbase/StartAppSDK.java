// Stand-in for the StartApp ad SDK: ads are not rebuilt here. It keeps the member the app calls.
package com.startapp.sdk.adsbase;

import android.content.Context;

public class StartAppSDK {

    /** Nothing is sent: there is no ad network here. */
    public static void setUserConsent(Context context, String type, long timestamp, boolean enabled) {
    }
}
