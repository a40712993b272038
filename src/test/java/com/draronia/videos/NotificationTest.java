/*
 * Exercises the splash's start-up work (install tracking, the new-video check, the miss-you alarm
 * and its bonus) and the video player. Notifications, alarms, pending intents and started
 * activities are all read back through Robolectric shadows. Before each test, resetVerdict clears
 * AntiClone's static cachedResult, because a static value outlives one test and would otherwise
 * carry an earlier verdict into the next splash.
 */
package com.draronia.videos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

/** Notifications, install tracking (ShareManager) and the player, as the splash and the screens use them. */
public class NotificationTest extends AppTestBase {

    /**
     * cachedResult is private, so it is cleared by reflection. The null receiver in set is valid
     * only because the field is static.
     */
    @Before
    public void resetVerdict() throws Exception {
        java.lang.reflect.Field f = AntiClone.class.getDeclaredField("cachedResult");
        f.setAccessible(true);
        f.set(null, null);
    }

    private SplashActivity splash(Intent intent) {
        return start(SplashActivity.class, intent);
    }

    /**
     * Peeks at the next activity the screen started without taking it off the queue. Returns null
     * when nothing was started or the intent has no component.
     */
    private static String opened(Activity a) {
        Intent i = shadowOf(a).peekNextStartedActivity();
        return i == null || i.getComponent() == null ? null : i.getComponent().getClassName();
    }

    /** The posted notification with this title, or null. */
    private Notification posted(String title) {
        // Notifications are matched by title, so the order in which they were posted and their ids
        // don't matter.
        for (Notification n : shadowOf(ctx.getSystemService(NotificationManager.class)).getAllNotifications()) {
            if (title.equals(shadowOf(n).getContentTitle().toString())) return n;
        }
        return null;
    }

    /**
     * Start + notifications: the first start tracks one install and only records the video count;
     * after a new video the next start posts "new videos" (opening the splash) and tracks no install.
     */
    @Test
    public void firstStartTracksInstallAndNextStartNotifiesNewVideos() {
        // A fresh app has no stored video count, so the first check can only record one.
        SplashActivity first = splash(new Intent(ctx, SplashActivity.class));
        // Sync point only: the first check has stored its count.
        waitUntil(() -> backend.installs() == 1 && opened(first) != null
            && ctx.getSharedPreferences("viral_prefs", Context.MODE_PRIVATE).contains("notify_video_count"));
        assertNull("the first check posts nothing", posted("🔥 New videos!"));

        // Adding one video at the backend puts the stored count one behind. The second start sees
        // a difference of 1, which is the number in the notification text.
        backend.addVideo("fresh-1", "Fresh clip", "free");
        SplashActivity second = splash(new Intent(ctx, SplashActivity.class));
        waitUntil(() -> posted("🔥 New videos!") != null && opened(second) != null);
        Notification n = posted("🔥 New videos!");
        assertEquals("1 new videos just dropped. Watch now!", shadowOf(n).getContentText().toString());
        // The tap target is read from the intent saved inside the PendingIntent.
        assertEquals(SplashActivity.class.getName(),
            shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        // The install counter stays at 1, so an install is tracked once, not on every start.
        assertEquals("no install tracked on the second start", 1, backend.installs());
    }

    /**
     * Miss-you reminder: the splash sets a day-ahead alarm; its receiver posts the reminder, whose tap
     * opens the splash with the bonus, and that start adds 100 coins at the server.
     */
    @Test
    public void missYouAlarmNotificationOpensSplashWithBonus() throws Exception {
        // signIn returns the session token, which is used below to read the coin balance at the
        // backend.
        String token = signIn("dana");
        // Wall-clock time is taken before the splash starts, so the alarm must be at least
        // INTERVAL_DAY (a day in milliseconds) past it.
        long before = System.currentTimeMillis();
        splash(new Intent(ctx, SplashActivity.class));
        ShadowAlarmManager.ScheduledAlarm alarm =
            shadowOf(ctx.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        assertTrue("about a day ahead", alarm.getTriggerAtMs() >= before + AlarmManager.INTERVAL_DAY);
        assertEquals(NotificationHelper.MissYouReceiver.class.getName(),
            shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        // Sending the PendingIntent by hand delivers the broadcast to MissYouReceiver. idle then
        // lets the receiver run before the notification is looked up.
        alarm.operation.send();
        idle(100);
        Notification n = posted("We miss you! 👋");
        assertEquals("Come back today and get +100 coins!", shadowOf(n).getContentText().toString());
        PendingIntent tap = n.contentIntent;
        Intent open = shadowOf(tap).getSavedIntent();
        assertEquals(SplashActivity.class.getName(), open.getComponent().getClassName());
        // Only a splash started with this extra pays the bonus, so the extra must survive inside
        // the tap intent.
        assertTrue(open.getBooleanExtra("from_miss_you", false));

        SplashActivity s = splash(open);
        // The wait is on the backend balance because the 100 coins are added on the server, not
        // only on screen.
        waitUntil(() -> backend.coins(token) == 100);
        assertEquals(GalleryActivity.class.getName(), opened(s));
        assertEquals("🎉 Welcome Back! +100 Coins!", ShadowToast.getTextOfLatestToast());
    }

    /** Player: loads the given URL under its title; back steps back in the page first, then leaves. */
    @Test
    public void playerLoadsUrlAndBackLeaves() {
        // The shadow WebView only records what it was asked to load, so nothing is fetched from
        // this URL.
        String url = backend.baseUrl() + "earn/";
        Intent i = new Intent(ctx, VideoPlayerActivity.class).putExtra("videoUrl", url).putExtra("title", "Earn coins");
        VideoPlayerActivity p = start(VideoPlayerActivity.class, i);
        assertTrue(shows(p.getWindow().getDecorView(), "Earn coins"));
        WebView web = p.findViewById(R.id.webView);
        assertEquals(url, shadowOf(web).getLastLoadedUrl());

        // setCanGoBack fakes page history. With history, back calls goBack once and the activity
        // stays.
        shadowOf(web).setCanGoBack(true);
        p.findViewById(R.id.backBtn).performClick();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(p.isFinishing());

        // Without history, the same button finishes the activity.
        shadowOf(web).setCanGoBack(false);
        p.findViewById(R.id.backBtn).performClick();
        assertTrue("back leaves the player", p.isFinishing());
    }
}
