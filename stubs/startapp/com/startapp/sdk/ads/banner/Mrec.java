// Stand-in for the ad SDK, which no registry serves: it has no fill, so it shows no ad.
package com.startapp.sdk.ads.banner;

import android.app.Activity;

/** The medium-rectangle banner; like Banner, it never fills. */
public class Mrec extends Banner {
    public Mrec(Activity activity, BannerListener listener) {
        super(activity, listener);
    }
}
