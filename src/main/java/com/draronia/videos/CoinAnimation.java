/*
 * Shows a reward popup over an activity's whole window. The popup is a dimmed overlay holding a
 * gold-bordered card with a coin emoji, an amount that counts up, a label, the given reason and a
 * dismiss button. Every view is built in code and attached to the window's decor view, so no
 * layout file is involved and the popup covers the activity's own content. The card's entrance,
 * the emoji wobble and the count-up each run on their own timer. One shared dismiss routine fades
 * the card and overlay out and then detaches the overlay; the button, a tap on the overlay or a
 * four-second timer triggers it.
 */
package com.draronia.videos;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Has only static members and keeps no state between calls, so each call to show builds and tears
 * down its own views.
 */
public class CoinAnimation {

    /**
     * Does nothing if the activity is null, finishing or destroyed, so no views are attached to a
     * window that is going away. The count runs up from "+0" to coins after a "+", so a negative
     * value reads like "+-5".
     */
    public static void show(Activity activity, int coins, String reason) {
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) return;

        // The decor view is the window's top-level view, so an overlay added here last, with
        // MATCH_PARENT, sits above the activity's content layout.
        ViewGroup rootView = (ViewGroup) activity.getWindow().getDecorView();

        // Create full-screen dimmed overlay
        FrameLayout overlay = new FrameLayout(activity);
        overlay.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // The colour is ARGB, so AA gives black at 170 of 255 alpha; the view itself starts fully
        // transparent and is faded in once attached.
        overlay.setBackgroundColor(Color.parseColor("#AA000000"));
        overlay.setAlpha(0f);
        // Being clickable, the overlay consumes touches on the dimmed area so they never reach the
        // activity underneath. Its click listener dismisses on any tap that reaches it, including
        // taps on the card outside the button, since the card consumes no touches.
        overlay.setClickable(true);

        // Center card
        LinearLayout card = new LinearLayout(activity);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setGravity(Gravity.CENTER);
        // Sizes go through dp so the card looks alike across screen densities, e.g. 32 dp becomes
        // 96 px at density 3.0.
        card.setPadding(dp(activity, 32), dp(activity, 28), dp(activity, 32), dp(activity, 28));

        GradientDrawable cardBg = new GradientDrawable();
        cardBg.setCornerRadius(dp(activity, 20));
        cardBg.setColor(Color.parseColor("#1A1A1A"));
        cardBg.setStroke(dp(activity, 2), Color.parseColor("#FFD700"));
        card.setBackground(cardBg);
        card.setElevation(dp(activity, 16));

        // 280 dp wide and centred in the overlay by the params' gravity, while the height follows
        // the stacked children.
        FrameLayout.LayoutParams cardParams = new FrameLayout.LayoutParams(
                dp(activity, 280), FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        card.setLayoutParams(cardParams);

        // Coin emoji
        TextView coinEmoji = new TextView(activity);
        coinEmoji.setText("🪙");
        coinEmoji.setTextSize(48);
        coinEmoji.setGravity(Gravity.CENTER);
        coinEmoji.setPadding(0, 0, 0, dp(activity, 8));
        card.addView(coinEmoji);

        // Amount text
        TextView amountTv = new TextView(activity);
        // Stays "+0" until the counter's first update after its 300 ms start delay.
        amountTv.setText("+0");
        amountTv.setTextColor(Color.parseColor("#FFD700"));
        amountTv.setTextSize(42);
        amountTv.setTypeface(Typeface.DEFAULT_BOLD);
        amountTv.setGravity(Gravity.CENTER);
        card.addView(amountTv);

        // "COINS" label
        TextView coinsLabel = new TextView(activity);
        coinsLabel.setText("COINS");
        coinsLabel.setTextColor(Color.parseColor("#FFD700"));
        coinsLabel.setTextSize(14);
        coinsLabel.setTypeface(Typeface.DEFAULT_BOLD);
        coinsLabel.setGravity(Gravity.CENTER);
        coinsLabel.setLetterSpacing(0.3f);
        coinsLabel.setPadding(0, 0, 0, dp(activity, 12));
        card.addView(coinsLabel);

        // Reason text
        TextView reasonTv = new TextView(activity);
        reasonTv.setText(reason);
        reasonTv.setTextColor(Color.parseColor("#888888"));
        reasonTv.setTextSize(12);
        reasonTv.setGravity(Gravity.CENTER);
        reasonTv.setPadding(0, 0, 0, dp(activity, 16));
        card.addView(reasonTv);

        // Dismiss button
        TextView dismissBtn = new TextView(activity);
        dismissBtn.setText("NICE!");
        dismissBtn.setTextColor(Color.BLACK);
        dismissBtn.setTextSize(14);
        dismissBtn.setTypeface(Typeface.DEFAULT_BOLD);
        dismissBtn.setGravity(Gravity.CENTER);
        dismissBtn.setPadding(dp(activity, 24), dp(activity, 12), dp(activity, 24), dp(activity, 12));

        GradientDrawable btnBg = new GradientDrawable();
        btnBg.setCornerRadius(dp(activity, 10));
        btnBg.setColor(Color.parseColor("#FFD700"));
        dismissBtn.setBackground(btnBg);

        LinearLayout.LayoutParams btnParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        dismissBtn.setLayoutParams(btnParams);
        card.addView(dismissBtn);

        overlay.addView(card);
        rootView.addView(overlay);

        // Animate in
        overlay.animate().alpha(1f).setDuration(200).start();

        // The card is attached at 30% scale and invisible; bounceIn then grows and fades it in
        // together over 500 ms.
        card.setScaleX(0.3f);
        card.setScaleY(0.3f);
        card.setAlpha(0f);

        ObjectAnimator scaleX = ObjectAnimator.ofFloat(card, "scaleX", 0.3f, 1f);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(card, "scaleY", 0.3f, 1f);
        ObjectAnimator fadeIn = ObjectAnimator.ofFloat(card, "alpha", 0f, 1f);

        AnimatorSet bounceIn = new AnimatorSet();
        bounceIn.playTogether(scaleX, scaleY, fadeIn);
        bounceIn.setDuration(500);
        // A tension of 1.5 lets the scale pass 1 before settling back, which gives the bounce.
        bounceIn.setInterpolator(new OvershootInterpolator(1.5f));
        bounceIn.start();

        // Coin emoji bounce
        ObjectAnimator wobble = ObjectAnimator.ofFloat(coinEmoji, "translationY", 0f, -15f, 0f);
        // The wobble begins once the 500 ms entrance ends and rises 15 px and back. Two repeats
        // mean three runs of 800 ms, so it stops 2900 ms after show.
        wobble.setDuration(800);
        wobble.setRepeatCount(2);
        wobble.setStartDelay(500);
        wobble.start();

        // Animate the coin count up
        ValueAnimator counter = ObjectAnimator.ofInt(amountTv, "tag", 0, coins);
        // The animator targets the view's "tag" property, but the visible text comes from the
        // listener below, which formats each animated value. With coins at 50, the text reads
        // about "+25" midway through the 800 ms run.
        counter.setDuration(800);
        counter.setStartDelay(300);
        counter.addUpdateListener(anim -> {
            int val = (int) anim.getAnimatedValue();
            amountTv.setText("+" + val);
        });
        counter.start();

        // Dismiss function
        Runnable dismiss = () -> {
            // The card shrinks over 200 ms while the overlay fades over 300 ms. The overlay, and
            // the card with it, is removed only in the end action once that fade is done.
            card.animate().scaleX(0.5f).scaleY(0.5f).alpha(0f).setDuration(200).start();
            overlay.animate().alpha(0f).setDuration(300).withEndAction(() -> {
                // Any exception from removeView is swallowed, so a dismiss that runs more than
                // once does not throw here.
                try { rootView.removeView(overlay); } catch (Exception e) {}
            }).start();
        };

        dismissBtn.setOnClickListener(v -> {
            // The button shrinks to 90% over 60 ms as press feedback, and dismiss starts only when
            // that shrink ends.
            dismissBtn.animate().scaleX(0.9f).scaleY(0.9f).setDuration(60)
                    .withEndAction(() -> dismiss.run()).start();
        });

        // Auto dismiss after 4 seconds
        overlay.postDelayed(dismiss, 4000);

        // Overlay click also dismisses
        overlay.setOnClickListener(v -> dismiss.run());
    }

    /**
     * Converts dp to pixels for the activity's screen density; the cast truncates, e.g. 20 dp at
     * density 2.625 is 52.5 and becomes 52.
     */
    private static int dp(Activity a, int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, a.getResources().getDisplayMetrics());
    }
}
