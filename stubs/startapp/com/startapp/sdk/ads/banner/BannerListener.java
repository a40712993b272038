// Stand-in for the ad SDK, which no registry serves: it has no fill, so it shows no ad.
package com.startapp.sdk.ads.banner;

import android.view.View;

public interface BannerListener {
    void onReceiveAd(View banner);
    void onFailedToReceiveAd(View banner);
    void onClick(View banner);
    void onImpression(View banner);
}
