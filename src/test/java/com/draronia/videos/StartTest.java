/*
 * Tests the splash's routing, the AntiClone integrity checks and the AdsManager no-fill fallbacks
 * under Robolectric. Before each test, the static caches are reset and the choreographer is
 * paused, so the splash timer fires only as advance steps the clock in 50 ms slices. The helper
 * opened peeks at an activity's next started intent without consuming it. A test can therefore
 * assert first that nothing has opened and later what did.
 */
package com.draronia.videos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;

/** Start job: splash routing, the integrity check it runs, and the ad fallbacks the screens rely on. */
public class StartTest extends AppTestBase {

    @Before
    public void resetStatics() throws Exception {
        // Both fields are static and survive between tests in the same JVM, so whatever one test
        // left in them would otherwise carry into the next.
        setStatic(AntiClone.class, "cachedResult", null);
        setStatic(AdsManager.class, "initialized", false);
        // Frames only as the clock is idled, so setup() does not run the splash timer ahead.
        ShadowChoreographer.setPaused(true);
    }

    @After
    public void unpause() {
        // Restores normal frame posting after each test, since setPaused is a static setting.
        ShadowChoreographer.setPaused(false);
    }

    /** Idles in frame-sized steps, so timers and the fade run at their own times. */
    private void advance(long ms) {
        // The span is covered in 50 ms idles, rounded up: 250 gives five steps and 260 gives six,
        // so the clock can end up to 49 ms past the requested span.
        for (long t = 0; t < ms; t += 50) idle(50);
    }

    /** Class name of the screen the activity opened last, or null (e.g. only the permission request). */
    private static String opened(android.app.Activity a) {
        Intent i = shadowOf(a).peekNextStartedActivity();
        // An intent without a component, such as an implicit one, also counts as nothing opened.
        return i == null || i.getComponent() == null ? null : i.getComponent().getClassName();
    }

    private static void setStatic(Class<?> cls, String name, Object value) throws Exception {
        java.lang.reflect.Field f = cls.getDeclaredField(name);
        // setAccessible lets the write work even when the field is private.
        f.setAccessible(true);
        f.set(null, value);
    }

    private SplashActivity splash() {
        return start(SplashActivity.class, new Intent(ctx, SplashActivity.class));
    }

    /** Start: a clean device passes the check; the splash waits, fades, then opens login or the gallery. */
    @Test
    public void splashGoesToLoginWhenSignedOutAndToGalleryWhenSignedIn() {
        SplashActivity first = splash();
        assertNull("a clean device sees no block dialog", ShadowAlertDialog.getLatestAlertDialog());
        // At 100 ms short of the splash time nothing has opened. The next 700 ms carry the clock
        // 600 ms past that time, which must be enough to cover the fade before login opens.
        advance(AppConstants.SPLASH_DURATION_MS - 100);
        assertNull("nothing opens before the splash time", opened(first));
        advance(700);
        assertEquals(LoginActivity.class.getName(), opened(first));
        assertTrue(first.isFinishing());

        // After signIn, a second splash built the same way must take the signed-in route.
        signIn("ana");
        SplashActivity second = splash();
        advance(AppConstants.SPLASH_DURATION_MS + 600);
        assertEquals(GalleryActivity.class.getName(), opened(second));
        assertTrue(second.isFinishing());
    }

    /** Integrity check: an installed modding tool blocks the app with its dialog; the quick checks agree. */
    @Test
    public void moddingToolBlocksTheSplashWithItsDialog() {
        assertFalse(AntiClone.hasModdingTools(ctx));
        PackageInfo tool = new PackageInfo();
        // Registering a package under this name through the shadow package manager is all it takes
        // for hasModdingTools to turn true.
        tool.packageName = "com.gameguardian";
        shadowOf(ctx.getPackageManager()).installPackage(tool);
        assertTrue(AntiClone.hasModdingTools(ctx));

        SplashActivity s = splash();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("block dialog shown", dialog);
        assertTrue(dialog.isShowing());
        assertEquals("⚠️ Modified Version Detected", shadowOf(dialog).getTitle().toString());
        assertFalse("it cannot be dismissed", shadowOf(dialog).isCancelable());
        // The report entry names the tool by the part after "com." and ends with a comma, so the
        // exact form MOD_TOOL:gameguardian, is checked.
        assertTrue(AntiClone.getIntegrityReport().contains("MOD_TOOL:gameguardian,"));
        // Even well past the splash time nothing opens, so the block holds the routing as well as
        // showing the dialog.
        advance(AppConstants.SPLASH_DURATION_MS + 600);
        assertNull("a blocked app does not go on past the splash", opened(s));

        // The negative button is the dialog's exit. The short idle lets the click's handling run
        // before finishing is checked.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle(100);
        assertTrue("Exit closes the app", s.isFinishing());
    }

    /** Integrity check: an ad-free flag without a session is tampering and is cleared; with one it stands. */
    @Test
    public void adFreeFlagWithoutSessionIsTampered() {
        ctx.getSharedPreferences("viral_prefs", Context.MODE_PRIVATE).edit().putBoolean("ad_free", true).commit();
        // isAdFreeTampered both reports and clears the flag. The first call returns true and
        // leaves the flag false, so the second call finds nothing to report.
        assertTrue(AntiClone.isAdFreeTampered(ctx));
        assertFalse("the flag is cleared", AppConstants.isAdFree(ctx));
        assertFalse("an unset flag is not tampering", AntiClone.isAdFreeTampered(ctx));

        signIn("ben");
        // The flag is written again because the earlier check cleared it. With a session present,
        // the same flag is accepted and kept.
        ctx.getSharedPreferences("viral_prefs", Context.MODE_PRIVATE).edit().putBoolean("ad_free", true).commit();
        assertFalse(AntiClone.isAdFreeTampered(ctx));
        assertTrue(AppConstants.isAdFree(ctx));
    }

    /** Ads: with no fill, banner and MREC slots show the sponsored cards and a rewarded ad still rewards. */
    @Test
    public void noFillShowsSponsoredCardsAndRewardStillRuns() {
        signIn("cy");
        GalleryActivity a = start(GalleryActivity.class, new Intent(ctx, GalleryActivity.class));
        ViewGroup content = a.findViewById(android.R.id.content);
        LinearLayout banner = new LinearLayout(a), mrec = new LinearLayout(a);
        content.addView(banner);
        content.addView(mrec);

        AdsManager.showBanner(a, banner);
        AdsManager.showMrec(a, mrec);
        idle(100);
        assertTrue(shows(banner, "📢  Sponsored  →"));
        assertTrue(shows(mrec, "🔥 Sponsored Content"));
        assertTrue(shows(mrec, "Tap to see exclusive offers"));
        // A single child shows the slot holds only the sponsored card, whose click the next lines
        // follow.
        assertEquals(1, banner.getChildCount());

        banner.getChildAt(0).performClick();
        Intent open = nextStarted(a);
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        // Only the https scheme of the opened link is checked, not its address.
        assertEquals("https", Uri.parse(open.getDataString()).getScheme());

        // A one-element array lets the lambda count its calls; a count of exactly 1 shows the
        // reward ran, and ran only once.
        int[] rewards = {0};
        AdsManager.showRewarded(a, () -> rewards[0]++);
        idle(100);
        assertEquals("reward granted once though no ad filled", 1, rewards[0]);
    }
}
