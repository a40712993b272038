/*
 * Holds app-wide static values: version number, theme colors as ARGB ints, timing intervals and
 * navigation labels. It also has small helpers for dp conversion, compact number formatting,
 * category pricing and colors, and reading flags from the "viral_prefs" preferences. The colors
 * are parsed once, when the class loads.
 */
package com.draronia.videos;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;

public final class AppConstants {
    private AppConstants() {}

    // ── VERSION ───────────────────────────────────────────────
    public static final int APP_VERSION = 13;

    // ── COLORS (Crisp Black & Red Theme) ──────────────────────
    public static final int RED             = Color.parseColor("#E50914");
    public static final int RED_DARK        = Color.parseColor("#B20710");
    /**
     * The eight-digit form is AARRGGBB, so this is the brand red at alpha 0x33, while RED_SEMI
     * uses alpha 0xDD.
     */
    public static final int RED_GLOW        = Color.parseColor("#33E50914");
    public static final int RED_SEMI        = Color.parseColor("#DDE50914");
    public static final int RED_LIGHT       = Color.parseColor("#FF3333");

    // Backgrounds
    public static final int BG              = Color.parseColor("#0A0A0A"); // Sleek dark gray/black
    public static final int CARD_BG         = Color.parseColor("#141414"); // Contrast card surface
    public static final int BG_ELEVATED     = Color.parseColor("#1A1A1A"); // Elevated elements
    public static final int BG_SURFACE      = Color.parseColor("#111111");
    public static final int BG_INPUT        = Color.parseColor("#0D0D0D");
    public static final int BG_NAV          = Color.parseColor("#0F0F0F");

    // Text Colors
    public static final int TEXT_PRIMARY    = Color.WHITE;
    public static final int TEXT_SECONDARY  = Color.parseColor("#CCCCCC");
    public static final int TEXT_TERTIARY   = Color.parseColor("#999999");
    public static final int TEXT_MUTED      = Color.parseColor("#888888");
    public static final int TEXT_DARK       = Color.parseColor("#555555");
    public static final int TEXT_HINT       = Color.parseColor("#444444");
    public static final int TEXT_DISABLED   = Color.parseColor("#333333");

    // Borders & Dividers
    public static final int BORDER          = Color.parseColor("#1A1A1A");
    public static final int BORDER_SEC      = Color.parseColor("#2A2A2A");
    public static final int BORDER_SUBTLE   = Color.parseColor("#222222");

    // Accent Colors
    public static final int GOLD            = Color.parseColor("#FFD700");
    public static final int GOLD_DARK       = Color.parseColor("#FFA500");
    public static final int GREEN           = Color.parseColor("#4ADE80");
    public static final int GREEN_SUCCESS   = Color.parseColor("#16A34A");
    public static final int GREEN_DARK      = Color.parseColor("#0D7A30");
    public static final int ORANGE          = Color.parseColor("#FF9000");
    public static final int ORANGE_LIGHT    = Color.parseColor("#FF6B35");
    public static final int TG_BLUE         = Color.parseColor("#2AABEE");
    public static final int PURPLE          = Color.parseColor("#8B5CF6");
    public static final int PINK            = Color.parseColor("#EC4899");
    public static final int ERROR_RED       = Color.parseColor("#FF5555");
    public static final int WARNING_ORANGE  = Color.parseColor("#FF9000");

    // Overlays
    public static final int OVERLAY_DARK    = Color.parseColor("#AA000000");
    public static final int OVERLAY_LIGHT   = Color.parseColor("#99000000");
    public static final int WATERMARK_BG    = Color.parseColor("#88000000");
    public static final int WATERMARK_TEXT = Color.parseColor("#CCFFFFFF");


    // ── HELPERS ───────────────────────────────────────────────
    public static int dp(Context ctx, int v) {
        // Same dp-to-pixel conversion as AdsManager.dp. The cast truncates, so 3 dp at density 1.5
        // becomes 4 px.
        return (int) TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, v,
            ctx.getResources().getDisplayMetrics());
    }

    public static String formatViews(int v) {
        // One decimal in the default locale: 1_500_000 gives "1.5M" and 1_234 gives "1.2K". Values
        // below 1000, including negatives, print as-is.
        if (v >= 1_000_000) return String.format("%.1fM", v / 1_000_000.0);
        if (v >= 1_000)     return String.format("%.1fK", v / 1_000.0);
        return String.valueOf(v);
    }

    public static String formatCoins(int coins) {
        if (coins >= 1_000_000) return String.format("%.1fM", coins / 1_000_000.0);
        // The K branch rounds to a whole number: 1_500 gives "2K", and 999_999 gives "1000K"
        // because it stays under the M threshold.
        if (coins >= 1_000)     return String.format("%.0fK", coins / 1_000.0);
        return String.valueOf(coins);
    }

    public static String formatNumber(int n) {
        // Same thresholds and output as formatViews.
        if (n >= 1_000_000) return String.format("%.1fM", n / 1_000_000.0);
        if (n >= 1_000)     return String.format("%.1fK", n / 1_000.0);
        return String.valueOf(n);
    }

    public static int getVideoCost(String category) {
        if (category == null) return 0;
        // Matching ignores case. "vip" and "ultra" share the 50000 cost, and null or unknown
        // categories cost 0.
        switch (category.toLowerCase()) {
            case "premium":   return 5000;
            case "exclusive": return 100;
            case "vip":
            case "ultra":     return 50000;
            default:          return 0;
        }
    }

    /**
     * Returns two colors: the category accent first, then black or white as the contrasting color.
     * Null, unknown and "ultra" all get the gray pair, even though getVideoCost prices "ultra".
     */
    public static int[] getCategoryColors(String category) {
        if (category == null)
            return new int[]{Color.parseColor("#333333"), Color.parseColor("#AAAAAA")};
        switch (category.toLowerCase()) {
            case "vip":       return new int[]{GOLD,   Color.BLACK};
            case "premium":   return new int[]{RED,    Color.WHITE};
            case "exclusive": return new int[]{ORANGE, Color.BLACK};
            default:          return new int[]{Color.parseColor("#333333"), Color.parseColor("#AAAAAA")};
        }
    }

    public static boolean isAdFree(Context ctx) {
        // Defaults to false when the key is absent. AntiClone.isAdFreeTampered can reset this same
        // entry.
        return ctx.getSharedPreferences("viral_prefs", Context.MODE_PRIVATE).getBoolean("ad_free", false);
    }

    public static boolean isAdmin(Context ctx) {
        // Read from the same preferences file, defaulting to false when the key is absent.
        return ctx.getSharedPreferences("viral_prefs", Context.MODE_PRIVATE).getBoolean("is_admin", false);
    }

    // ── TIMING & INTERVALS ────────────────────────────────────
    public static final int SPLASH_DURATION_MS = 3500;
    public static final int HEARTBEAT_INITIAL_DELAY_MS = 2000;
    public static final int HEARTBEAT_INTERVAL_MS = 30000;
    /**
     * 10 * 60 * 1000 = 600000 ms, well within int range.
     */
    public static final int CHANNEL_CACHE_DURATION_MS = 10 * 60 * 1000; // 10 minutes
    public static final int WINNERS_POPUP_COOLDOWN_MS = 60 * 60 * 1000; // 1 hour
    public static final int AD_INTERVAL_ITEMS = 6; // Ad every 6 items

    // ── APP CONFIGURATION ─────────────────────────────────────
    public static final String APP_NAME = "Viral Videos";

    // ── NAVIGATION TABS ───────────────────────────────────────
    public static final String[] NAV_TABS      = {"Home", "Trending", "New", "Upload", "Profile"};
    /**
     * Aligned by index with NAV_TABS, so both arrays must keep the same length and order.
     */
    public static final String[] NAV_ICONS     = {"🏠",   "🔥",       "✨",  "📤",     "👤"};
    // Variant for profile screen (no Upload tab)
    public static final String[] NAV_TABS_PROFILE  = {"Home", "Trending", "New", "Profile"};
    /**
     * The four-entry variant with Upload removed, also aligned by index with its tab names.
     */
    public static final String[] NAV_ICONS_PROFILE = {"🏠",   "🔥",       "✨",  "👤"};
}
