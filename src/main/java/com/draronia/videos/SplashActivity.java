/*
 * Shows a full-screen animated splash, runs startup work (notification setup and first-run install
 * tracking), then after a fixed delay fades out and opens either the login screen or the gallery.
 * onCreate styles the views with setupStyles, starts the staggered entrance with animateEntrance,
 * and posts the navigation. The navigation and the progress-bar fill both run on the shared
 * main-thread handler. The isActive flag and the handler cleanup in onDestroy keep that delayed
 * work from running after the activity is gone.
 */
package com.draronia.videos;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

public class SplashActivity extends Activity {
    static final int RED      = Color.parseColor("#E50914");
    static final int RED_DARK = Color.parseColor("#B20710");

    /**
     * Shared by the navigation delay and the progress-fill delay, so onDestroy can cancel both
     * with one removeCallbacksAndMessages call.
     */
    Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Read by every delayed callback; only onDestroy sets it to false.
     */
    boolean isActive = true;
    ParticleView particleView;
    VideoView videoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().getDecorView().setSystemUiVisibility(
            View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        );

        getWindow().setStatusBarColor(Color.TRANSPARENT);
        getWindow().setNavigationBarColor(Color.parseColor("#0A0A0A"));

        setContentView(R.layout.activity_splash);

        // Particles START
        particleView = findViewById(R.id.splashParticles);
        // The particles start before the AntiClone check, so they animate even when that check
        // fails.
        if (particleView != null) particleView.startAnimation();

        // When the check returns false, onCreate stops here: no styles, no entrance animation and
        // no navigation are set up, so the splash stays on screen.
        if (!AntiClone.check(this)) return;
        NotificationHelper.createChannel(this);
        NotificationHelper.requestPermission(this);
        NotificationHelper.checkAndShow(this);
        NotificationHelper.scheduleMissYouNotification(this);

        if (ShareManager.isFirstRun(this)) ApiManager.trackInstall();

        videoView = findViewById(R.id.videoPreview);
        // The video is hidden and never started here; onDestroy still calls stopPlayback on it.
        if (videoView != null) videoView.setVisibility(View.GONE);

        setupStyles();
        animateEntrance();

        // Read once here and captured by the delayed lambda below.
        boolean fromMissYou = getIntent().getBooleanExtra("from_miss_you", false);
        handler.postDelayed(() -> {
            // The activity may have finished during the wait. The check is repeated after the 500
            // ms fade, because the fade can outlast the activity and the handler cleanup does not
            // cancel a running view animation.
            if (!isActive || isFinishing()) return;
            View root = findViewById(android.R.id.content);
            root.animate().alpha(0f).setDuration(500).withEndAction(() -> {
                if (!isActive || isFinishing()) return;
                Intent next;
                if (!UserManager.isLoggedIn(this)) {
                    next = new Intent(this, LoginActivity.class);
                } else {
                    if (fromMissYou) {
                        String uid = UserManager.getToken(this);
                        Toast.makeText(this, "🎉 Welcome Back! +100 Coins!", Toast.LENGTH_LONG).show();
                        // Both callbacks are empty, so the coin reward is fire-and-forget: a
                        // failure is silent and navigation does not wait for the result.
                        ApiManager.addCoins(uid, 100, new ApiManager.ApiCallback() {
                            public void onSuccess(String r) {}
                            public void onError(String e)   {}
                        });
                    }
                    next = new Intent(this, GalleryActivity.class);
                }
                startActivity(next);
                // This fade transition continues the alpha fade just applied to the root view.
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                // Finishing removes the splash from the back stack, so pressing Back on the next
                // screen does not return here.
                finish();
            }).start();
        }, AppConstants.SPLASH_DURATION_MS);
    }

    /**
     * All backgrounds are built in code. The divider gradient runs from transparent at both ends
     * to red in the centre, and the progress fill shades red to a lighter red and back.
     */
    private void setupStyles() {
        TextView icon = findViewById(R.id.splashIcon);
        GradientDrawable g = new GradientDrawable(
            GradientDrawable.Orientation.TL_BR, new int[]{RED, RED_DARK});
        g.setCornerRadius(dp(20));
        icon.setBackground(g);
        icon.setElevation(dp(12));

        View div = findViewById(R.id.splashDivider);
        GradientDrawable dg = new GradientDrawable(
            GradientDrawable.Orientation.LEFT_RIGHT,
            new int[]{0x00000000, RED, 0x00000000});
        div.setBackground(dg);

        View track = findViewById(R.id.progressTrack);
        GradientDrawable tg = new GradientDrawable();
        tg.setColor(Color.parseColor("#1A1A1A"));
        tg.setCornerRadius(dp(2));
        track.setBackground(tg);

        View fill = findViewById(R.id.progressFill);
        GradientDrawable fg = new GradientDrawable(
            GradientDrawable.Orientation.LEFT_RIGHT,
            new int[]{RED, Color.parseColor("#FF3333"), RED});
        fg.setCornerRadius(dp(2));
        fill.setBackground(fg);
    }

    /**
     * Staggered timeline: icon at 0 ms (700 ms with overshoot), title at 300, subtitle 600,
     * divider 800, loader 1000, progress fill 1100, powered text 1200. Start states are set first
     * so no view shows at full opacity before its animation begins.
     */
    private void animateEntrance() {
        TextView   icon     = findViewById(R.id.splashIcon);
        TextView   title    = findViewById(R.id.splashTitle);
        TextView   subtitle = findViewById(R.id.splashSubtitle);
        View       divider  = findViewById(R.id.splashDivider);
        View       loader   = findViewById(R.id.loaderWrap);
        TextView   powered  = findViewById(R.id.splashPowered);
        View       fill     = findViewById(R.id.progressFill);

        icon.setAlpha(0f); icon.setScaleX(0f); icon.setScaleY(0f); icon.setRotation(-20f);
        title.setAlpha(0f); title.setTranslationY(dp(20));
        subtitle.setAlpha(0f); divider.setAlpha(0f); divider.setScaleX(0f);
        loader.setAlpha(0f); powered.setAlpha(0f);

        icon.animate().alpha(1f).scaleX(1f).scaleY(1f).rotation(0f)
            .setDuration(700).setInterpolator(new OvershootInterpolator(1.5f))
            .withEndAction(() -> startIconGlow(icon)).start();

        title.animate().alpha(1f).translationY(0f).setDuration(600).setStartDelay(300)
            .setInterpolator(new AccelerateDecelerateInterpolator()).start();

        subtitle.animate().alpha(1f).setDuration(500).setStartDelay(600).start();
        divider.animate().alpha(1f).scaleX(1f).setDuration(500).setStartDelay(800).start();
        loader.animate().alpha(1f).setDuration(400).setStartDelay(1000).start();

        // Posted after the delay rather than started at once, so the parent has a laid-out width
        // by then. The fill grows from 0 to the parent's width over 2300 ms, finishing at about
        // 3400 ms.
        handler.postDelayed(() -> {
            if (!isActive) return;
            FrameLayout.LayoutParams p =
                (FrameLayout.LayoutParams) fill.getLayoutParams();
            ValueAnimator a = ValueAnimator.ofInt(0, ((View) fill
                .getParent()).getWidth());
            a.setDuration(2300);
            a.setInterpolator(new AccelerateDecelerateInterpolator());
            a.addUpdateListener(anim -> {
                p.width = (int) anim.getAnimatedValue();
                fill.setLayoutParams(p);
            });
            a.start();
        }, 1100);

        powered.animate().alpha(0.4f).setDuration(400).setStartDelay(1200).start();
    }

    /**
     * Runs once the entrance animation ends. Elevation pulses from 12 dp to 20 dp and back, 1500
     * ms each way. Scale goes 1 to 1.05 to 1 over 3000 ms and then restarts. All three animators
     * are passed to UIHelper.cancelOnDetach.
     */
    private void startIconGlow(View v) {
        ObjectAnimator glow = ObjectAnimator.ofFloat(v, "elevation", dp(12), dp(20));
        glow.setDuration(1500); glow.setRepeatCount(ValueAnimator.INFINITE);
        glow.setRepeatMode(ValueAnimator.REVERSE);
        glow.setInterpolator(new AccelerateDecelerateInterpolator()); glow.start();

        ObjectAnimator sx = ObjectAnimator.ofFloat(v, "scaleX", 1f, 1.05f, 1f);
        sx.setDuration(3000); sx.setRepeatCount(ValueAnimator.INFINITE);
        sx.setInterpolator(new AccelerateDecelerateInterpolator()); sx.start();
        ObjectAnimator sy = ObjectAnimator.ofFloat(v, "scaleY", 1f, 1.05f, 1f);
        sy.setDuration(3000); sy.setRepeatCount(ValueAnimator.INFINITE);
        sy.setInterpolator(new AccelerateDecelerateInterpolator()); sy.start();
        UIHelper.cancelOnDetach(v, glow, sx, sy);
    }

    /**
     * Converts dp to pixels using the display density and truncates the result; for example, at
     * density 2.0 dp(12) is 24 px, and at 1.5 dp(2) is 3 px.
     */
    private int dp(int d) {
        return (int) TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, d, getResources().getDisplayMetrics());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing the flag and the handler stops pending navigation and the pending fill;
        // animations already running on views are not removed by this.
        isActive = false; handler.removeCallbacksAndMessages(null);
        if (particleView != null) particleView.stopAnimation();
        // Any exception from stopping playback is ignored so that teardown always completes.
        try { if (videoView != null) videoView.stopPlayback(); } catch (Exception ignored) {}
    }
}
