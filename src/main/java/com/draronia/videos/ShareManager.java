/*
 * Tells callers whether the app has run before, using a single first_run_done flag in viral_prefs
 * that the first call sets.
 */
package com.draronia.videos;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Install-time bookkeeping kept in the app's prefs.
 */
public class ShareManager {

    /** True on the first call after install only; the flag is stored at once. */
    public static boolean isFirstRun(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences("viral_prefs", Context.MODE_PRIVATE);
        if (prefs.getBoolean("first_run_done", false)) return false;
        // apply writes to disk later, but the in-memory prefs hold the flag at once, so the next
        // call returns false.
        prefs.edit().putBoolean("first_run_done", true).apply();
        return true;
    }
}
