/*
 * Keeps the signed-in user's session and profile in one private SharedPreferences file, so these
 * fields can be read without a network call. saveUser copies fields from a backend JSON user
 * object, and the getters read them back with fixed defaults. The coin and daily-claim helpers
 * change single keys. logout wipes the whole file. postAuth and getAuth read the stored token and
 * pass it to ApiManager, so a token must have been saved first.
 */
package com.draronia.videos;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.JsonObject;

import java.text.DateFormat;
import java.util.Date;

/**
 * Manages user session & API calls to the backend.
 */
public class UserManager {

    private static final String PREFS = "viral_user_prefs";
    private static final String KEY_TOKEN = "user_token";
    private static final String KEY_NICKNAME = "user_nickname";
    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_COINS = "user_coins";
    private static final String KEY_INVITES = "user_invites";
    private static final String KEY_REFERRAL_CODE = "user_ref_code";
    private static final String KEY_STREAK = "user_streak";
    private static final String KEY_DAILY_CLAIMED = "daily_claimed_date";
    private static final String KEY_TG_ID = "user_tg_id";

    // ==================== LOCAL PREFS (FAST, NO NETWORK) ====================

    public static boolean isLoggedIn(Context ctx) {
        // The token is read twice. A token that is missing or empty both count as logged out.
        return getToken(ctx) != null && !getToken(ctx).isEmpty();
    }

    public static String getToken(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_TOKEN, null);
    }

    public static String getNickname(Context ctx) {
        // Returns "Guest" when no nickname has been saved. The counters below default to 0, and
        // the referral code defaults to an empty string.
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_NICKNAME, "Guest");
    }

    public static int getCoins(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt(KEY_COINS, 0);
    }

    public static int getInvites(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt(KEY_INVITES, 0);
    }

    public static String getReferralCode(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_REFERRAL_CODE, "");
    }

    public static int getStreak(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt(KEY_STREAK, 0);
    }

    // ==================== SAVE USER DATA FROM API ====================

    public static void saveUser(Context ctx, JsonObject user, String token) {
        // Only keys present in the JSON are written, so missing fields keep their earlier values.
        // A null token leaves the stored token unchanged.
        SharedPreferences.Editor ed = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit();
        if (token != null) ed.putString(KEY_TOKEN, token);
        if (user.has("nickname")) ed.putString(KEY_NICKNAME, user.get("nickname").getAsString());
        // The id is stored as a string through getAsString, even when the JSON value is a number.
        if (user.has("id")) ed.putString(KEY_USER_ID, user.get("id").getAsString());
        if (user.has("coins")) ed.putInt(KEY_COINS, user.get("coins").getAsInt());
        if (user.has("invites")) ed.putInt(KEY_INVITES, user.get("invites").getAsInt());
        if (user.has("referralCode")) ed.putString(KEY_REFERRAL_CODE, user.get("referralCode").getAsString());
        if (user.has("loginStreak")) ed.putInt(KEY_STREAK, user.get("loginStreak").getAsInt());
        if (user.has("telegramId")) ed.putString(KEY_TG_ID, user.get("telegramId").getAsString());
        // apply writes to disk in the background, but the new values can be read at once from the
        // same SharedPreferences.
        ed.apply();
    }

    public static void updateCoins(Context ctx, int coins) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putInt(KEY_COINS, coins).apply();
    }

    /**
     * Read, add, then write. For example, 120 stored plus an amount of 30 gives 150. A negative
     * amount subtracts, and nothing stops the total going below zero.
     */
    public static void addCoins(Context ctx, int amount) {
        int current = getCoins(ctx);
        updateCoins(ctx, current + amount);
    }

    public static boolean isDailyClaimed(Context ctx) {
        // The date is formatted in the device's locale and time zone, so the claim counts only for
        // the calendar day on which setDailyClaimed stored the same string.
        String today = DateFormat.getDateInstance().format(new Date());
        String claimed = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_DAILY_CLAIMED, "");
        return today.equals(claimed);
    }

    public static void setDailyClaimed(Context ctx) {
        String today = DateFormat.getDateInstance().format(new Date());
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_DAILY_CLAIMED, today).apply();
    }

    public static void logout(Context ctx) {
        // clear removes every key, including the token and the daily-claim date.
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().apply();
    }

    // ==================== API HELPERS ====================

    /** Make authenticated POST request */
    public static void postAuth(Context ctx, String endpoint, String body, ApiManager.ApiCallback cb) {
        String token = getToken(ctx);
        // Only a null token is rejected here. The error goes to the callback on the calling thread
        // and no request is sent.
        if (token == null) { cb.onError("Not logged in"); return; }
        ApiManager.postWithAuth(endpoint, body, token, cb);
    }

    /** Make authenticated GET request */
    public static void getAuth(Context ctx, String endpoint, ApiManager.ApiCallback cb) {
        String token = getToken(ctx);
        if (token == null) { cb.onError("Not logged in"); return; }
        ApiManager.getWithAuth(endpoint, token, cb);
    }
}
