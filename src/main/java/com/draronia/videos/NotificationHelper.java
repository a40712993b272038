/*
 * Runs the app's notifications through a single channel, CHANNEL_ID, which createChannel must
 * register before show posts anything. checkAndShow compares the server's video count with the
 * count kept in viral_prefs and posts a new-videos notification when it has grown.
 * scheduleMissYouNotification arms a one-shot alarm whose MissYouReceiver posts the reminder. Both
 * paths go through show, which posts under a fixed id per kind, so a newer notification of the
 * same kind replaces the older one.
 */
package com.draronia.videos;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import com.google.gson.JsonParser;

/**
 * The app's notifications: its channel, the permission, the "new videos" check and the daily
 * "miss you" reminder.
 */
public class NotificationHelper {
    static final String CHANNEL_ID = "viral_videos";
    /**
     * Posting again with one of these ids replaces the earlier notification. They are also the
     * PendingIntent request codes, which keeps the two tap intents apart.
     */
    static final int NEW_VIDEOS_ID = 1001;
    static final int MISS_YOU_ID = 1002;
    /**
     * Holds the video count seen at the last check; it is absent until the first check succeeds.
     */
    private static final String KEY_VIDEO_COUNT = "notify_video_count";

    public static void createChannel(Context ctx) {
        NotificationChannel channel = new NotificationChannel(
            CHANNEL_ID, AppConstants.APP_NAME, NotificationManager.IMPORTANCE_DEFAULT);
        // Creating a channel whose id already exists keeps it as it is, so calling this on every
        // start does not reset the user's choices.
        ctx.getSystemService(NotificationManager.class).createNotificationChannel(channel);
    }

    /** Asks for POST_NOTIFICATIONS on Android 13 and later when it is not granted yet. */
    public static void requestPermission(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) {
            // 3001 is the request code the activity's permission result carries.
            activity.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 3001);
        }
    }

    /**
     * Counts the server's videos and posts "new videos" when there are more than at the last
     * check. The first check only records the count.
     */
    public static void checkAndShow(Activity activity) {
        // The application context is taken up front, so the callback, which runs later on a pool
        // thread, holds no reference to the activity.
        Context ctx = activity.getApplicationContext();
        ApiManager.fetchVideos(new ApiManager.ApiCallback() {
            public void onSuccess(String response) {
                try {
                    int count = JsonParser.parseString(response).getAsJsonObject()
                        .getAsJsonArray("videos").size();
                    SharedPreferences prefs = ctx.getSharedPreferences("viral_prefs", Context.MODE_PRIVATE);
                    // -1 marks that no earlier check was stored.
                    int last = prefs.getInt(KEY_VIDEO_COUNT, -1);
                    // The new count is stored before the comparison, so each rise is announced
                    // once and a drop only lowers the baseline. For example, counts of 10, then 8,
                    // then 11 give one notification, about 3 new videos.
                    prefs.edit().putInt(KEY_VIDEO_COUNT, count).apply();
                    if (last >= 0 && count > last) {
                        show(ctx, NEW_VIDEOS_ID, "🔥 New videos!",
                            (count - last) + " new videos just dropped. Watch now!",
                            new Intent(ctx, SplashActivity.class));
                    }
                } catch (Exception ignored) {}
            }
            // Offline checks pass silently and leave the stored count as it was.
            public void onError(String error) {}
        });
    }

    /**
     * (Re)sets one alarm a day ahead. Each app start moves it, so it fires only after a day away.
     */
    public static void scheduleMissYouNotification(Context ctx) {
        // The same request code 0, target and flags give the same PendingIntent, so set replaces
        // the earlier alarm instead of adding another.
        PendingIntent pi = PendingIntent.getBroadcast(ctx, 0, new Intent(ctx, MissYouReceiver.class),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // set is inexact, so the alarm may fire somewhat after the 24 hours. RTC_WAKEUP wakes the
        // device for it.
        ctx.getSystemService(AlarmManager.class).set(AlarmManager.RTC_WAKEUP,
            System.currentTimeMillis() + AlarmManager.INTERVAL_DAY, pi);
    }

    /**
     * Wraps open with id as its request code and posts under id. Auto-cancel removes the
     * notification once it is tapped.
     */
    private static void show(Context ctx, int id, String title, String text, Intent open) {
        PendingIntent pi = PendingIntent.getActivity(ctx, id, open,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification n = new Notification.Builder(ctx, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_media_play)
            .setContentTitle(title)
            .setContentText(text)
            .setContentIntent(pi)
            .setAutoCancel(true)
            .build();
        ctx.getSystemService(NotificationManager.class).notify(id, n);
    }

    /** Fires when the app was not opened for a day; the tap opens the splash with the bonus. */
    public static class MissYouReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            // A receiver has no task of its own, so NEW_TASK is needed to start an activity, and
            // CLEAR_TASK makes the splash the only screen in it.
            Intent open = new Intent(ctx, SplashActivity.class)
                .putExtra("from_miss_you", true)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            show(ctx, MISS_YOU_ID, "We miss you! 👋", "Come back today and get +100 coins!", open);
        }
    }
}
