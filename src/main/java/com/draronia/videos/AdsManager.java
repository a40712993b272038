/*
 * Shows StartApp ads from static methods that share one initialized flag and two preloaded ad
 * objects. init has to run first: it starts the SDK and preloads an interstitial and a rewarded
 * video. Each show call then uses the preloaded object if there is one and at once starts loading
 * its replacement. The banner and MREC methods fill a LinearLayout that the caller passes in. If
 * no ad arrives, or building the view throws, they swap it for a tappable card that opens a fixed
 * web link. The other public methods are aliases that forward to the banner or MREC path, or do
 * nothing.
 */
package com.draronia.videos;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.startapp.sdk.ads.banner.Banner;
import com.startapp.sdk.ads.banner.BannerListener;
import com.startapp.sdk.ads.banner.Mrec;
import com.startapp.sdk.adsbase.Ad;
import com.startapp.sdk.adsbase.StartAppAd;
import com.startapp.sdk.adsbase.StartAppSDK;
import com.startapp.sdk.adsbase.adlisteners.AdDisplayListener;

public class AdsManager {

    private static final String STARTAPP_ID      = "YOUR_STARTAPP_APP_ID";
    private static final String ADSTERRA_SMARTLINK =
        "https://www.profitablecpmratenetwork.com/YOUR_SMARTLINK_ID?key=YOUR_SMARTLINK_KEY";

    /**
     * Set only after every step in init succeeds, so an init that throws partway is attempted
     * again on the next call.
     */
    private static boolean   initialized = false;
    /**
     * Both stay null until init reaches them; the show methods check for null and fall back to a
     * fresh unloaded object.
     */
    private static StartAppAd interstitialAd = null;
    private static StartAppAd rewardedAd     = null;

    // ── INIT ──────────────────────────────────────────────────
    public static void init(Activity a) {
        // Makes repeated init calls from several activities harmless after the first success.
        if (initialized) return;
        try {
            StartAppSDK.init(a, STARTAPP_ID, false);
            // Turns off the SDK's own splash ad, so ads appear only through the methods below.
            StartAppAd.disableSplash();
            interstitialAd = new StartAppAd(a);
            interstitialAd.loadAd();
            rewardedAd = new StartAppAd(a);
            rewardedAd.loadAd(StartAppAd.AdMode.REWARDED_VIDEO);
            initialized = true;
        } catch (Exception ignored) {}
    }

    // ── INTERSTITIAL ──────────────────────────────────────────
    public static void showInterstitial(Activity a) {
        try {
            // The ad is shown only once isReady reports a completed load. After showing, a newly
            // created object starts loading so the next call has its own ad.
            if (interstitialAd != null && interstitialAd.isReady()) {
                interstitialAd.showAd();
                interstitialAd = new StartAppAd(a);
                interstitialAd.loadAd();
            } else {
                // Fallback calls showAd on a fresh object without waiting for a load.
                // interstitialAd is left in place, so it can still become ready for a later call.
                new StartAppAd(a).showAd();
            }
        } catch (Exception ignored) {}
    }

    // ── REWARDED ──────────────────────────────────────────────
    public static void showRewarded(Activity a, Runnable onRewarded) {
        try {
            // When init never ran, this uses an object that was never loaded, so the
            // adNotDisplayed path below is the likely outcome.
            StartAppAd ra = rewardedAd != null ? rewardedAd : new StartAppAd(a);
            ra.showAd(new AdDisplayListener() {
                public void adHidden(Ad ad) {
                    // The reward runs whenever the ad is closed. It is posted to the UI thread so
                    // the callback can touch views.
                    a.runOnUiThread(() -> { if (onRewarded != null) onRewarded.run(); });
                }
                public void adDisplayed(Ad ad) {}
                public void adClicked(Ad ad) {}
                // When the rewarded ad can't show, a plain ad is tried and the reward is still
                // granted. Every path (hidden, not displayed, exception) ends in onRewarded.
                public void adNotDisplayed(Ad ad) {
                    a.runOnUiThread(() -> {
                        try { new StartAppAd(a).showAd(); } catch (Exception e) {}
                        if (onRewarded != null) onRewarded.run();
                    });
                }
            });
            // The replacement starts loading right after showAd returns, before the user closes
            // the ad. The listener keeps its own reference ra, so reassigning the field does not
            // affect it.
            rewardedAd = new StartAppAd(a);
            rewardedAd.loadAd(StartAppAd.AdMode.REWARDED_VIDEO);
        } catch (Exception e) {
            // If showing throws, the caller still gets its reward callback.
            if (onRewarded != null) onRewarded.run();
        }
    }

    // ── BANNER (StartApp) ─────────────────────────────────────
    public static void showBanner(Activity a, LinearLayout container) {
        // A null container makes this a no-op rather than a crash.
        if (container == null) return;
        try {
            // Clearing first keeps repeated calls from stacking several banners or cards in the
            // same container.
            container.removeAllViews();
            Banner banner = new Banner(a, new BannerListener() {
                public void onReceiveAd(View v) {}
                public void onFailedToReceiveAd(View v) {
                    // A missing fill replaces the banner with the small smartlink card in the same
                    // container.
                    a.runOnUiThread(() -> showSmartlinkButton(a, container, "small"));
                }
                public void onClick(View v) {}
                public void onImpression(View v) {}
            });
            banner.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
            container.addView(banner);
        } catch (Exception e) {
            showSmartlinkButton(a, container, "small");
        }
    }

    // ── MREC (StartApp large banner) ──────────────────────────
    public static void showMrec(Activity a, LinearLayout container) {
        if (container == null) return;
        try {
            container.removeAllViews();
            // Same flow as showBanner, but with the larger MREC view and the "large" fallback
            // card.
            Mrec mrec = new Mrec(a, new BannerListener() {
                public void onReceiveAd(View v) {}
                public void onFailedToReceiveAd(View v) {
                    a.runOnUiThread(() -> showSmartlinkButton(a, container, "large"));
                }
                public void onClick(View v) {}
                public void onImpression(View v) {}
            });
            mrec.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
            container.addView(mrec);
        } catch (Exception e) {
            showSmartlinkButton(a, container, "large");
        }
    }

    // ── SMARTLINK BUTTON (fallback kapag walang fill ang banner) ──
    public static void showSmartlinkButton(Activity a, LinearLayout container, String size) {
        // Builds the fallback card entirely in code. A null container returns early, and any
        // layout exception leaves the container however far it got.
        if (container == null) return;
        try {
            container.removeAllViews();

            LinearLayout card = new LinearLayout(a);
            card.setOrientation(LinearLayout.HORIZONTAL);
            card.setGravity(Gravity.CENTER);

            GradientDrawable bg = new GradientDrawable();
            bg.setCornerRadius(dp(a, 8));

            // Only the exact string "large" gives the two-line card with an arrow. Any other
            // value, including null, gives the one-line label.
            if ("large".equals(size)) {
                card.setPadding(dp(a,16), dp(a,20), dp(a,16), dp(a,20));
                bg.setColor(Color.parseColor("#1A1A2E"));
                // The stroke width is 1 raw pixel, not converted through dp.
                bg.setStroke(1, Color.parseColor("#E50914"));
                card.setBackground(bg);

                LinearLayout textCol = new LinearLayout(a);
                textCol.setOrientation(LinearLayout.VERTICAL);
                // Width 0 with weight 1 lets the text column take all remaining width, which
                // pushes the arrow to the right edge.
                textCol.setLayoutParams(new LinearLayout.LayoutParams(
                    0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));

                TextView title = new TextView(a);
                title.setText("🔥 Sponsored Content");
                title.setTextColor(Color.WHITE);
                title.setTextSize(13);
                title.setTypeface(Typeface.DEFAULT_BOLD);
                textCol.addView(title);

                TextView sub = new TextView(a);
                sub.setText("Tap to see exclusive offers");
                sub.setTextColor(0xFF888888);
                sub.setTextSize(10);
                textCol.addView(sub);

                card.addView(textCol);

                TextView arrow = new TextView(a);
                arrow.setText("→");
                arrow.setTextColor(Color.parseColor("#E50914"));
                arrow.setTextSize(18);
                arrow.setTypeface(Typeface.DEFAULT_BOLD);
                card.addView(arrow);

            } else {
                card.setPadding(dp(a,10), dp(a,8), dp(a,10), dp(a,8));
                bg.setColor(0xFF151515);
                card.setBackground(bg);

                TextView label = new TextView(a);
                label.setText("📢  Sponsored  →");
                label.setTextColor(0xFF999999);
                label.setTextSize(10);
                label.setGravity(Gravity.CENTER);
                label.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
                card.addView(label);
            }

            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
            // Margins are in dp, so on a density of 2.0 the card gets 20 px side gaps and 8 px top
            // and bottom gaps.
            lp.setMargins(dp(a,10), dp(a,4), dp(a,10), dp(a,4));
            card.setLayoutParams(lp);

            // The tap opens the link with ACTION_VIEW. If no app can handle it, the exception is
            // swallowed and nothing happens.
            card.setOnClickListener(v -> {
                try {
                    Intent intent = new Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse(ADSTERRA_SMARTLINK));
                    a.startActivity(intent);
                } catch (Exception ignored) {}
            });

            container.addView(card);
        } catch (Exception e) {}
    }

    // ── CONVENIENCE ALIASES ───────────────────────────────────
    public static void showSlimBanner(Activity a, LinearLayout c) {
        // The slim and mini aliases both use the standard banner path, while the main and
        // native-interstitial aliases use MREC.
        showBanner(a, c);
    }

    public static void showMainBanner(Activity a, LinearLayout c) {
        showMrec(a, c);
    }

    public static void showMiniBanner(Activity a, LinearLayout c) {
        showBanner(a, c);
    }

    public static void showNativeInterstitial(Activity a, LinearLayout c) {
        showMrec(a, c);
    }

    // ── JUICY MOBILE — legacy names, routed to StartApp ───────
    public static void showJuicyMobileBanner(Activity a, LinearLayout c) {
        // The legacy names are crossed over: the "mobile banner" goes to MREC and the "large
        // banner" goes to the standard banner.
        showMrec(a, c);
    }

    public static void showJuicyLargeBanner(Activity a, LinearLayout c) {
        showBanner(a, c);
    }

    /**
     * Leaves the container untouched; nothing is added or removed.
     */
    public static void showJuicyPopunder(Activity a, LinearLayout c) {
        // No-op
    }

    public static void showJuicyFloat(Activity a, LinearLayout c) {
        // No-op
    }

    public static void showJuicyNativeInterstitial(Activity a, LinearLayout c) {
        showMrec(a, c);
    }

    // ── HELPER ────────────────────────────────────────────────
    private static int dp(Context c, int v) {
        // Converts dp to pixels using screen density, and the cast truncates. For example, 8 dp at
        // density 2.75 is 22.0, giving 22 px.
        return (int) TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, v, c.getResources().getDisplayMetrics());
    }
}
