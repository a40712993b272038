// Stand-in for the ad SDK, which no registry serves: it has no fill, so it shows no ad.
package com.startapp.sdk.adsbase;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.startapp.sdk.adsbase.adlisteners.AdDisplayListener;

/** A full-screen ad that never loads: isReady() stays false and no ad is ever shown. */
public class StartAppAd implements Ad {
    public enum AdMode { AUTOMATIC, REWARDED_VIDEO }

    public StartAppAd(Context context) {}

    public static void disableSplash() {}

    /**
     * Empty here; the real loadAd fetches an ad.
     */
    public void loadAd() {}

    public void loadAd(AdMode mode) {}

    /**
     * Fixed false; a real ad becomes ready once loaded.
     */
    public boolean isReady() { return false; }

    public void showAd() {}

    /** Reports adNotDisplayed on the main thread, as a real SDK does on no fill. */
    public void showAd(AdDisplayListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.adNotDisplayed(this));
    }
}
