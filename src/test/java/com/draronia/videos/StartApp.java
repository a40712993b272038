/*
 * Launches the app's launcher activity under Robolectric and moves the clock past the splash
 * delay. It then builds whichever activity the splash asked to start, lets it settle, and prints
 * that activity's class name and every visible, non-empty text in its view tree.
 */
package com.draronia.videos;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The start command (see README): launches the manifest's launcher activity against the backend
 * stand-in, runs past the splash and prints the screen it reached with the texts it shows.
 * Its name keeps it out of the normal test run.
 */
public class StartApp extends AppTestBase {

    @Test
    public void start() throws Exception {
        Intent launch = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        Activity splash = Robolectric.buildActivity(
            Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        // The extra 1000 ms on top of the splash time gives room for anything the splash does
        // after its timer before it starts the next screen.
        idle(AppConstants.SPLASH_DURATION_MS + 1000);
        // Robolectric records the started intent instead of launching it, so the next screen is
        // built by hand from this intent. If the splash started nothing, this is null and the next
        // statement throws.
        Intent next = shadowOf(splash).getNextStartedActivity();
        Activity reached = Robolectric.buildActivity(
            Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        waitUntil(() -> true);
        idle(1500);
        System.out.println("Reached: " + reached.getClass().getSimpleName());
        printTexts(reached.getWindow().getDecorView());
    }

    private static void printTexts(View v) {
        // A hidden or gone view skips its whole subtree, so texts inside a hidden container are
        // never printed, even when they are visible themselves.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            // Line breaks become " / " so each text stays on one output line.
            System.out.println("  " + ((TextView) v).getText().toString().replace("\n", " / "));
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) printTexts(((ViewGroup) v).getChildAt(i));
        }
    }
}
