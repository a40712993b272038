/*
 * Signs a user in through a Telegram bot. A random token is registered with the server, the bot is
 * opened with that token as its start parameter, and the server is polled until it reports the
 * token approved; the user is then saved and the app moves on. The flow's state sits in fields
 * shared by the click handlers, the poll chain and the lifecycle methods, chiefly
 * currentAuthToken, isCheckingLogin and pollCount, and every poll goes through checkLoginStatus.
 * Each network callback posts its work to the main-thread handler before touching views.
 * Animations mark each state: entrance, waiting dots, retry prompt, success and reset.
 */
package com.draronia.videos;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.UUID;

public class LoginActivity extends Activity {

    // UI Components
    FrameLayout brandIcon;
    TextView brandIconText;
    TextView brandTitle, brandSub;
    View dividerLine, iconGlow;
    LinearLayout pillsContainer, glassCard, contentWrapper;
    TextView loginBtn, secureNote;
    LinearLayout statusArea, dotLoader;
    TextView statusText;
    LinearLayout retryContainer;
    TextView retryBtn, resetLink;

    // Logic Variables
    Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Null means no login is running; openTelegramBot and checkLoginStatus both do nothing without
     * it.
     */
    String currentAuthToken = null;
    /**
     * Gate for the poll chain: the pending, parse-failure and network-error branches check it
     * before posting the next poll. Approval, expiry, reset and destroy clear it.
     */
    boolean isCheckingLogin = false;
    /**
     * Counts polls since the last start or reopen: 24 brings up the retry prompt, above 24 the
     * interval grows to 8 s, and above 60 the session expires.
     */
    int pollCount = 0;
    /** The one scheduled poll; checkLoginStatus drops it first, so only one polling chain runs. */
    final Runnable poll = this::checkLoginStatus;
    /** The dots' running pulses, cancelled before the dots start again and at destroy. */
    AnimatorSet[] dotPulses = new AnimatorSet[0];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Immersive fullscreen status & navigation bar
        getWindow().getDecorView().setSystemUiVisibility(
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | 
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
            View.SYSTEM_UI_FLAG_FULLSCREEN |
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        );
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        getWindow().setNavigationBarColor(AppConstants.BG);
        
        // A logged-in user leaves before setContentView, so no view is bound on that path.
        // isCheckingLogin stays false and dotPulses stays empty, so onResume and onDestroy touch
        // no views.
        if (UserManager.isLoggedIn(this)) { goToMain(); return; }
        setContentView(R.layout.activity_login);
        bindViews();
        animateEntrance();
    }

    private void bindViews() {
        brandIcon = findViewById(R.id.brandIcon);
        brandIconText = findViewById(R.id.brandIconText);
        brandTitle = findViewById(R.id.brandTitle);
        brandSub = findViewById(R.id.brandSub);
        dividerLine = findViewById(R.id.dividerLine);
        iconGlow = findViewById(R.id.iconGlow);
        pillsContainer = findViewById(R.id.pillsContainer);
        glassCard = findViewById(R.id.glassCard);
        contentWrapper = findViewById(R.id.contentWrapper);
        loginBtn = findViewById(R.id.loginBtn);
        statusArea = findViewById(R.id.statusArea);
        dotLoader = findViewById(R.id.dotLoader);
        statusText = findViewById(R.id.statusText);
        retryContainer = findViewById(R.id.retryContainer);
        retryBtn = findViewById(R.id.retryBtn);
        resetLink = findViewById(R.id.resetLink);
        secureNote = findViewById(R.id.secureNote);

        // The flow disables the button on its first step, so further taps are ignored while the
        // session request is pending.
        loginBtn.setOnClickListener(v -> {
            animateButtonPress(loginBtn);
            startTelegramLoginFlow();
        });
        retryBtn.setOnClickListener(v -> {
            animateButtonPress(retryBtn);
            // Keeps the current token, so the bot is opened again for the same server session.
            reopenTelegram();
        });
        // Drops the token entirely; the next login tap creates a new one.
        resetLink.setOnClickListener(v -> fullResetLogin());
    }

    // ================== ANIMATIONS ==================

    private void animateEntrance() {
        // Staggered entrance animation for all elements
        View[] entranceViews = {brandIcon, brandTitle, brandSub, dividerLine, glassCard, secureNote};
        
        // Each view starts 120 ms after the one before it, from 200 ms: the sixth, secureNote,
        // starts at 800 ms and settles at 1500 ms.
        for (int i = 0; i < entranceViews.length; i++) {
            View v = entranceViews[i];
            v.setAlpha(0f);
            // Views start 40 dp low, at 92% scale and invisible, then rise, grow and fade into
            // place.
            v.setTranslationY(AppConstants.dp(this, 40));
            v.setScaleX(0.92f);
            v.setScaleY(0.92f);
            
            v.animate()
                .alpha(1f)
                .translationY(0)
                .scaleX(1f)
                .scaleY(1f)
                .setDuration(700)
                .setStartDelay(200 + (i * 120))
                .setInterpolator(new OvershootInterpolator(0.6f))
                .start();
        }

        // Glow fade-in
        iconGlow.setAlpha(0f);
        iconGlow.setScaleX(0.5f);
        iconGlow.setScaleY(0.5f);
        iconGlow.animate()
            .alpha(0.5f)
            .scaleX(1.2f)
            .scaleY(1.2f)
            .setDuration(1200)
            .setStartDelay(400)
            .setInterpolator(new DecelerateInterpolator())
            .start();

        // Continuous floating animation for brand icon
        startFloatingAnimation(brandIcon);
        startGlowPulse();
    }

    private void startFloatingAnimation(View target) {
        // A 3.5 s cycle up 10 dp and back, repeated without end and eased at both ends.
        ObjectAnimator floatUp = ObjectAnimator.ofFloat(target, "translationY", 0f, -AppConstants.dp(this, 10), 0f);
        floatUp.setDuration(3500);
        floatUp.setRepeatCount(ValueAnimator.INFINITE);
        floatUp.setInterpolator(new AccelerateDecelerateInterpolator());
        floatUp.start();
        UIHelper.cancelOnDetach(target, floatUp);
    }

    private void startGlowPulse() {
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(iconGlow, "scaleX", 1f, 1.3f, 1f);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(iconGlow, "scaleY", 1f, 1.3f, 1f);
        ObjectAnimator alpha = ObjectAnimator.ofFloat(iconGlow, "alpha", 0.4f, 0.7f, 0.4f);
        
        AnimatorSet pulseSet = new AnimatorSet();
        pulseSet.playTogether(scaleX, scaleY, alpha);
        // The set's duration is applied to each child, and each child repeats without end, so the
        // set never finishes and one pulse lasts 4 s.
        pulseSet.setDuration(4000);
        scaleX.setRepeatCount(ValueAnimator.INFINITE);
        scaleY.setRepeatCount(ValueAnimator.INFINITE);
        alpha.setRepeatCount(ValueAnimator.INFINITE);
        pulseSet.setInterpolator(new AccelerateDecelerateInterpolator());
        pulseSet.start();
        UIHelper.cancelOnDetach(iconGlow, pulseSet);
    }

    /**
     * The shrink takes 80 ms and the spring back 150 ms; the click's own action runs at once and
     * does not wait for it.
     */
    private void animateButtonPress(View view) {
        view.animate()
            .scaleX(0.94f)
            .scaleY(0.94f)
            .setDuration(80)
            .withEndAction(() -> view.animate().scaleX(1f).scaleY(1f).setDuration(150)
                .setInterpolator(new OvershootInterpolator(2f)).start())
            .start();
    }

    private void startDotAnimation() {
        // Earlier sets are cancelled first because showWaitingState and reopenTelegram both call
        // this method. Stacked endless animators would otherwise drive the same dots' scale and
        // alpha at once.
        for (AnimatorSet old : dotPulses) old.cancel();
        dotPulses = new AnimatorSet[dotLoader.getChildCount()];
        for (int i = 0; i < dotLoader.getChildCount(); i++) {
            View dot = dotLoader.getChildAt(i);
            ObjectAnimator sX = ObjectAnimator.ofFloat(dot, "scaleX", 1f, 1.5f, 1f);
            ObjectAnimator sY = ObjectAnimator.ofFloat(dot, "scaleY", 1f, 1.5f, 1f);
            ObjectAnimator alpha = ObjectAnimator.ofFloat(dot, "alpha", 0.3f, 1f, 0.3f);

            sX.setRepeatCount(ValueAnimator.INFINITE);
            sY.setRepeatCount(ValueAnimator.INFINITE);
            alpha.setRepeatCount(ValueAnimator.INFINITE);

            AnimatorSet set = new AnimatorSet();
            set.playTogether(sX, sY, alpha);
            set.setDuration(1200);
            // Dot i starts i × 180 ms later, so three dots would begin at 0, 180 and 360 ms. The
            // delay applies only at start, and the endless repeats keep the offsets, which gives a
            // running wave.
            set.setStartDelay(i * 180);
            set.setInterpolator(new AccelerateDecelerateInterpolator());
            dotPulses[i] = set;
            set.start();
        }
    }

    private void animateSuccess() {
        // Transform brand icon to success state
        brandIcon.setBackgroundResource(R.drawable.bg_login_success_icon);
        brandIconText.setText("✓");
        brandIconText.setTextSize(36);
        
        // Bounce animation for the icon
        brandIcon.setScaleX(0.3f);
        brandIcon.setScaleY(0.3f);
        // Grows from 30% to 115% with a strong overshoot, then settles to 100% in the end action.
        brandIcon.animate()
            .scaleX(1.15f)
            .scaleY(1.15f)
            .setDuration(350)
            .setInterpolator(new OvershootInterpolator(3f))
            .withEndAction(() -> brandIcon.animate().scaleX(1f).scaleY(1f).setDuration(200).start())
            .start();

        // Change glow to green
        iconGlow.setBackgroundResource(0);
        GradientDrawable greenGlow = new GradientDrawable();
        greenGlow.setShape(GradientDrawable.OVAL);
        greenGlow.setGradientType(GradientDrawable.RADIAL_GRADIENT);
        greenGlow.setGradientRadius(AppConstants.dp(this, 80));
        // A radial gradient of one green, from a faint tint at the centre to fully transparent,
        // reaching 80 dp out.
        greenGlow.setColors(new int[]{0x3316A34A, 0x0016A34A});
        iconGlow.setBackground(greenGlow);

        // Colour 0 is transparent, so the divider fades in from both ends to solid green in the
        // middle.
        GradientDrawable greenDiv = new GradientDrawable(
            GradientDrawable.Orientation.LEFT_RIGHT,
            new int[]{0, AppConstants.GREEN, 0}
        );
        dividerLine.setBackground(greenDiv);

        statusText.setText("Login Successful! 🎉");
        statusText.setTextColor(AppConstants.GREEN);
        statusText.setTextSize(16);
        // Only the dots are hidden; their pulse sets keep running until startDotAnimation or
        // onDestroy cancels them.
        dotLoader.setVisibility(View.GONE);
        
        // Card success flash
        glassCard.animate()
            .scaleX(1.02f)
            .scaleY(1.02f)
            .setDuration(200)
            .withEndAction(() -> glassCard.animate().scaleX(1f).scaleY(1f).setDuration(300).start())
            .start();
    }

    // ================== FLOW METHODS ==================

    private void showWaitingState() {
        // Each view fades for 200 ms and is set GONE only in the end action, so the layout
        // collapses after the fade rather than during it.
        loginBtn.animate().alpha(0f).setDuration(200).withEndAction(() -> loginBtn.setVisibility(View.GONE)).start();
        pillsContainer.animate().alpha(0f).setDuration(200).withEndAction(() -> pillsContainer.setVisibility(View.GONE)).start();
        
        retryContainer.setVisibility(View.GONE);
        
        // The 250 ms delay lets both 200 ms fades finish before the status area slides in. Because
        // the reveal goes through handler, onDestroy cancels it if it has not yet run.
        handler.postDelayed(() -> {
            statusArea.setVisibility(View.VISIBLE);
            dotLoader.setVisibility(View.VISIBLE);
            statusText.setTextColor(AppConstants.TEXT_MUTED);
            statusText.setTextSize(13);
            statusText.setText("Waiting for Telegram authorization...");
            
            statusArea.setAlpha(0f);
            statusArea.setTranslationY(AppConstants.dp(this, 15));
            statusArea.animate().alpha(1f).translationY(0).setDuration(400).setInterpolator(new DecelerateInterpolator()).start();
            startDotAnimation();
        }, 250);
    }

    /**
     * Polling keeps running behind this prompt; only the dots give way to the retry buttons, and
     * the texts change.
     */
    private void showRetryState() {
        dotLoader.setVisibility(View.GONE);
        retryContainer.setVisibility(View.VISIBLE);
        retryContainer.setAlpha(0f);
        retryContainer.setTranslationY(AppConstants.dp(this, 10));
        retryContainer.animate().alpha(1f).translationY(0).setDuration(400).setInterpolator(new DecelerateInterpolator()).start();
        statusText.setTextColor(AppConstants.RED);
        statusText.setText("Hindi pa nakakabalik ang response\nmula sa Telegram");
        secureNote.setText("Baka hindi mo pa na-click\nSTART sa Telegram bot");
    }

    private void startTelegramLoginFlow() {
        // Disabled at once so one tap sends one session request.
        loginBtn.setEnabled(false);
        loginBtn.setText("CONNECTING...");
        // pollCount is reset and a new token made on every tap.
        pollCount = 0;
        // The token is "auth_" plus the 32 hex characters of a random UUID, e.g.
        // "auth_3f2a9c1b0d4e4f5a8b6c7d8e9f0a1b2c".
        currentAuthToken = "auth_" + UUID.randomUUID().toString().replace("-", "");

        // Create session on the server before opening Telegram
        String url = "api/auth/check_login.php?token=" + currentAuthToken + "&create=true&_t=" + System.currentTimeMillis();
        // The _t timestamp makes every request URL distinct, so a cached reply cannot be reused.
        ApiManager.get(url, new ApiManager.ApiCallback() {
            @Override
            public void onSuccess(String response) {
                // Order matters here: isCheckingLogin must be true before checkLoginStatus runs,
                // or the first poll would return at once and no chain would start.
                handler.post(() -> {
                    openTelegramBot();
                    showWaitingState();
                    isCheckingLogin = true;
                    checkLoginStatus();
                });
            }
            @Override
            public void onError(String error) {
                handler.post(() -> {
                    // The token just made stays in the field, but nothing polls it, and the next
                    // tap replaces it.
                    loginBtn.setEnabled(true);
                    loginBtn.setText("LOGIN WITH TELEGRAM");
                    Toast.makeText(LoginActivity.this, "Connection error", Toast.LENGTH_SHORT).show();
                });
            }
        });
    }

    private void openTelegramBot() {
        // Null before the first tap and after a reset.
        if (currentAuthToken == null) return;
        String botUsername = "example_auth_helper";
        String deepLink = "https://t.me/" + botUsername + "?start=" + currentAuthToken;
        try {
            // The package limits the intent to the Telegram app. If that app is missing,
            // startActivity throws and the link is retried with any app that can open it, such as
            // a browser. If that also fails, nothing opens and polling goes on regardless.
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(deepLink));
            i.setPackage("org.telegram.messenger");
            startActivity(i);
        } catch (Exception e) {
            try {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(deepLink));
                startActivity(i);
            } catch (Exception ex) {}
        }
    }

    /**
     * Keeps the same token and resets pollCount, which gives a fresh 60-poll budget. The poll
     * already scheduled is dropped for the one made now.
     */
    private void reopenTelegram() {
        openTelegramBot();
        retryContainer.setVisibility(View.GONE);
        dotLoader.setVisibility(View.VISIBLE);
        statusText.setTextColor(AppConstants.TEXT_MUTED);
        statusText.setText("Waiting for Telegram authorization...");
        startDotAnimation();
        pollCount = 0;
        isCheckingLogin = true;
        checkLoginStatus();
    }

    /**
     * Returns the screen to its first state; a poll still queued then runs, finds isCheckingLogin
     * false and returns.
     */
    private void fullResetLogin() {
        isCheckingLogin = false;
        currentAuthToken = null;
        pollCount = 0;
        
        retryContainer.setVisibility(View.GONE);
        statusArea.setVisibility(View.GONE);
        loginBtn.setVisibility(View.VISIBLE);
        loginBtn.setAlpha(0f);
        loginBtn.animate().alpha(1f).setDuration(300).start();
        pillsContainer.setVisibility(View.VISIBLE);
        pillsContainer.setAlpha(0f);
        pillsContainer.animate().alpha(1f).setDuration(300).start();
        loginBtn.setEnabled(true);
        loginBtn.setText("LOGIN WITH TELEGRAM");
        secureNote.setText("🔒  Powered by Telegram secure login\nNo passwords needed");

        // Revert icon to brand state
        brandIcon.setBackgroundResource(R.drawable.bg_login_brand_icon);
        brandIconText.setText("V");
        brandIconText.setTextSize(40);

        // Revert divider
        dividerLine.setBackgroundResource(R.drawable.bg_login_divider);
    }

    /**
     * Polls wait 5 s after each of replies 1 to 24 and 8 s after replies 25 to 60. About 24 × 5 +
     * 36 × 8 = 408 s therefore pass, plus request time, before the 61st call expires the session.
     */
    private void checkLoginStatus() {
        // Only a poll still waiting in the queue is removed; a request already sent still posts
        // poll when its reply arrives.
        handler.removeCallbacks(poll);
        if (!isCheckingLogin || currentAuthToken == null) return;
        pollCount++;
        
        // Equality makes the retry prompt appear once, on the 24th poll, and later polls leave it
        // in place.
        if (pollCount == 24) { showRetryState(); }

        // Chosen before the request goes out and used by whichever reply branch schedules the next
        // poll.
        int interval = (pollCount > 24) ? 8000 : 5000;
        if (pollCount > 60) {
            isCheckingLogin = false;
            statusText.setTextColor(Color.parseColor("#FF5555"));
            statusText.setText("Session expired.\nPlease start a new login.");
            retryContainer.setVisibility(View.GONE);
            dotLoader.setVisibility(View.GONE);
            // After 3 s the screen resets so a fresh login can begin; going through handler lets
            // onDestroy cancel it.
            handler.postDelayed(() -> fullResetLogin(), 3000);
            return;
        }

        String url = "api/auth/check_login.php?token=" + currentAuthToken + "&_t=" + System.currentTimeMillis();
        ApiManager.get(url, new ApiManager.ApiCallback() {
            @Override
            public void onSuccess(String resp) {
                handler.post(() -> {
                    try {
                        JsonObject j = JsonParser.parseString(resp).getAsJsonObject();
                        // A reply without a status is handled as "error" and lands in the last
                        // branch.
                        String status = j.has("status") ? j.get("status").getAsString() : "error";
                        
                        if (status.equals("approved")) {
                            isCheckingLogin = false; 
                            retryContainer.setVisibility(View.GONE);
                            animateSuccess();
                            // The user and token are saved at once; only the move on waits 1.8 s,
                            // which lets the 550 ms icon bounce and the card flash finish.
                            UserManager.saveUser(LoginActivity.this, j.getAsJsonObject("user"), j.get("token").getAsString());
                            handler.postDelayed(() -> goToMain(), 1800);
                            
                        } else if (status.equals("pending")) {
                            // The flag is checked again because a reset or destroy may have
                            // happened while the request was out.
                            if (isCheckingLogin) handler.postDelayed(poll, interval);
                        } else {
                            // Any other status ends the chain without clearing isCheckingLogin, so
                            // the retry button or onResume starts polling again.
                            String exactError = j.has("message") ? j.get("message").getAsString() : status;
                            statusText.setText("Error: " + exactError); 
                            statusText.setTextColor(Color.parseColor("#FF5555")); 
                            retryContainer.setVisibility(View.VISIBLE); 
                            dotLoader.setVisibility(View.GONE);
                        }
                    } catch (Exception e) {
                        // Reached when the reply cannot be read as a JSON object; polling
                        // continues at the same interval while the flag is still set.
                        statusText.setText("Server error. Retrying...");
                        statusText.setTextColor(Color.parseColor("#FF5555"));
                        if (isCheckingLogin) handler.postDelayed(poll, interval);
                    }
                });
            }
            @Override
            public void onError(String e) {
                handler.post(() -> {
                    statusText.setText("Network issue. Still trying..."); 
                    statusText.setTextColor(Color.parseColor("#FF9000"));
                    // A failed request keeps polling at the same interval; only the status wording
                    // and colour change.
                    if (isCheckingLogin) handler.postDelayed(poll, interval);
                });
            }
        });
    }

    /**
     * Goes through LockedActivity, which forwards to the gallery; finish takes this screen off the
     * back stack.
     */
    private void goToMain() {
        startActivity(new Intent(this, LockedActivity.class)); 
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out); 
        finish();
    }

    @Override 
    protected void onResume() { 
        super.onResume(); 
        // On returning from Telegram, checks at once in place of the next scheduled poll.
        if (isCheckingLogin) checkLoginStatus(); 
    }

    @Override 
    protected void onDestroy() { 
        super.onDestroy(); 
        // Clearing the flag stops pending, parse-failure and network-error replies still in flight
        // from posting new polls.
        isCheckingLogin = false; 
        // With a null argument, every pending callback and message is removed: queued polls, the
        // delayed status-area reveal, goToMain and the expiry reset.
        handler.removeCallbacksAndMessages(null); 
        // The dot pulses repeat without end, so they are cancelled here; on the logged-in path the
        // array is still empty.
        for (AnimatorSet pulse : dotPulses) pulse.cancel();
    }
}
