// Stand-in for the ad SDK, which no registry serves: it has no fill, so it shows no ad.
package com.startapp.sdk.adsbase;

import android.content.Context;

public class StartAppSDK {
    /**
     * Empty here, unlike the real SDK setup.
     */
    public static void init(Context context, String appId, boolean returnAdsEnabled) {}
}
