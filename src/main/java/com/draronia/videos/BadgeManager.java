/*
 * Builds rounded pill badges entirely in code. Each public factory puts together a horizontal
 * LinearLayout with a rounded background, an icon TextView and a label TextView, starts its
 * animations and returns the view. The factories share one layout recipe and differ only in
 * colors, texts and motion. Paddings, margins, radii and elevations go through the private dp
 * helper, while text sizes are plain sp numbers. A factory with a pop-in drives it with the view's
 * own animate(), and each factory hands its repeating animators to UIHelper.cancelOnDetach
 * together with the badge.
 */
package com.draronia.videos;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Builds rounded pill badges in code. Each factory returns a new view whose animations are already
 * started before it returns, whether or not the caller has attached it yet. The endless ones stop
 * when the badge leaves the window.
 */
public class BadgeManager {

    //Verified badge — blue checkmark pill with pop-in and pulse animation
    public static View createVerifiedBadge(Activity activity) {
        // The shell is the same in every factory: a horizontal row with centered children, and 12
        // dp of right padding against 10 dp on the left.
        LinearLayout badge = new LinearLayout(activity);
        badge.setOrientation(LinearLayout.HORIZONTAL);
        badge.setGravity(Gravity.CENTER);
        badge.setPadding(dp(activity, 10), dp(activity, 5), dp(activity, 12), dp(activity, 5));

        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(dp(activity, 20));
        bg.setColor(Color.parseColor("#2AABEE"));
        badge.setBackground(bg);
        // Elevation gives the pill a shadow, and the VIP and admin pulses animate this same
        // property later.
        badge.setElevation(dp(activity, 4));

        // The 4 dp side margins are set before the badge is attached, and they take effect once a
        // parent that honours LinearLayout-style margins adds it.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(dp(activity, 4), 0, dp(activity, 4), 0);
        badge.setLayoutParams(lp);

        TextView check = new TextView(activity);
        check.setText("\u2713");
        check.setTextColor(Color.WHITE);
        // setTextSize with a bare number is in sp, so the icon and label follow the user's
        // font-size setting, unlike the dp-based padding around them.
        check.setTextSize(11);
        check.setTypeface(Typeface.DEFAULT_BOLD);
        badge.addView(check);

        TextView label = new TextView(activity);
        // LinearLayout adds no gap between children, so the leading space in the label is the only
        // thing separating it from the icon.
        label.setText(" Verified");
        label.setTextColor(Color.WHITE);
        label.setTextSize(10);
        label.setTypeface(Typeface.DEFAULT_BOLD);
        badge.addView(label);

        //Pop-in animation
        badge.setScaleX(0);
        badge.setScaleY(0);
        badge.setAlpha(0f);
        // The overshoot interpolator carries the scale past 1 before it settles. With a 200 ms
        // delay and 500 ms duration the pop-in ends at 700 ms, before the pulse's 800 ms delay
        // runs out, so the two never write scale at the same time.
        badge.animate().scaleX(1f).scaleY(1f).alpha(1f)
             .setDuration(500).setStartDelay(200)
             .setInterpolator(new OvershootInterpolator(2.5f)).start();

        //Continuous glow pulse
        ObjectAnimator glowX = ObjectAnimator.ofFloat(badge, "scaleX", 1f, 1.08f, 1f);
        ObjectAnimator glowY = ObjectAnimator.ofFloat(badge, "scaleY", 1f, 1.08f, 1f);
        glowX.setRepeatCount(ObjectAnimator.INFINITE);
        glowY.setRepeatCount(ObjectAnimator.INFINITE);
        glowX.setDuration(2500);
        glowY.setDuration(2500);
        glowX.setStartDelay(800);
        glowY.setStartDelay(800);
        // The X and Y animators are started one after the other with equal durations and delays,
        // so they stay in step and the badge grows uniformly.
        glowX.start();
        glowY.start();
        UIHelper.cancelOnDetach(badge, glowX, glowY);

        return badge;
    }

    //VIP badge — Gold crown with shimmer
    public static View createVipBadge(Activity activity) {
        LinearLayout badge = new LinearLayout(activity);
        badge.setOrientation(LinearLayout.HORIZONTAL);
        badge.setGravity(Gravity.CENTER);
        badge.setPadding(dp(activity, 10), dp(activity, 5), dp(activity, 12), dp(activity, 5));

        // The gradient constructor takes its colors left to right. Calling setColor afterwards
        // would replace them with a solid fill.
        GradientDrawable bg = new GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{Color.parseColor("#FFD700"), Color.parseColor("#FFA500")});
        bg.setCornerRadius(dp(activity, 20));
        badge.setBackground(bg);
        badge.setElevation(dp(activity, 4));

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(dp(activity, 4), 0, dp(activity, 4), 0);
        badge.setLayoutParams(lp);

        TextView crown = new TextView(activity);
        crown.setText("\uD83D\uDC51");
        crown.setTextSize(11);
        badge.addView(crown);

        TextView label = new TextView(activity);
        label.setText(" VIP");
        // A dark label color is used here, where the other pills use white text.
        label.setTextColor(Color.parseColor("#3A1F00"));
        label.setTextSize(10);
        label.setTypeface(Typeface.DEFAULT_BOLD);
        badge.addView(label);

        //Pop-in
        badge.setScaleX(0);
        badge.setScaleY(0);
        badge.animate().scaleX(1f).scaleY(1f).setDuration(600).setStartDelay(300)
             .setInterpolator(new OvershootInterpolator(3f)).start();

        //Shimmer effect: rock the whole badge around its Y axis
        ObjectAnimator shimmer = ObjectAnimator.ofFloat(badge, "rotationY", 0, 8, 0, -8, 0);
        shimmer.setDuration(3000);
        shimmer.setRepeatCount(ObjectAnimator.INFINITE);
        shimmer.setStartDelay(1000);
        shimmer.start();

        //Elevation pulse
        ObjectAnimator elevPulse = ObjectAnimator.ofFloat(badge, "elevation",
                dp(activity, 4), dp(activity, 12), dp(activity, 4));
        elevPulse.setDuration(2000);
        elevPulse.setRepeatCount(ObjectAnimator.INFINITE);
        elevPulse.start();
        UIHelper.cancelOnDetach(badge, shimmer, elevPulse);

        return badge;
    }

    //Streak badge — shows flame emoji with streak count
    public static View createStreakBadge(Activity activity, int streakDays) {
        LinearLayout badge = new LinearLayout(activity);
        badge.setOrientation(LinearLayout.HORIZONTAL);
        badge.setGravity(Gravity.CENTER);
        badge.setPadding(dp(activity, 10), dp(activity, 5), dp(activity, 12), dp(activity, 5));

        GradientDrawable bg = new GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{Color.parseColor("#FF4500"), Color.parseColor("#FF6B35")});
        bg.setCornerRadius(dp(activity, 20));
        badge.setBackground(bg);
        badge.setElevation(dp(activity, 4));

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(dp(activity, 4), 0, dp(activity, 4), 0);
        badge.setLayoutParams(lp);

        TextView flame = new TextView(activity);
        flame.setText("\uD83D\uDD25");
        flame.setTextSize(11);
        badge.addView(flame);

        TextView label = new TextView(activity);
        // streakDays is shown exactly as given: 7 gives " 7d", 0 gives " 0d", and a negative value
        // keeps its minus sign.
        label.setText(" " + streakDays + "d");
        label.setTextColor(Color.WHITE);
        label.setTextSize(10);
        label.setTypeface(Typeface.DEFAULT_BOLD);
        badge.addView(label);

        //Flame flicker animation
        ObjectAnimator flicker = ObjectAnimator.ofFloat(flame, "translationY", 0, -3, 1, -2, 0);
        flicker.setDuration(600);
        flicker.setRepeatCount(ObjectAnimator.INFINITE);
        flicker.start();

        //Orange glow pulse
        ObjectAnimator glowX = ObjectAnimator.ofFloat(badge, "scaleX", 1f, 1.06f, 1f);
        ObjectAnimator glowY = ObjectAnimator.ofFloat(badge, "scaleY", 1f, 1.06f, 1f);
        glowX.setDuration(1500);
        glowY.setDuration(1500);
        glowX.setRepeatCount(ObjectAnimator.INFINITE);
        glowY.setRepeatCount(ObjectAnimator.INFINITE);
        glowX.start();
        glowY.start();
        UIHelper.cancelOnDetach(badge, flicker, glowX, glowY);

        return badge;
    }

    //Top Inviter badge — star with gradient
    public static View createTopInviterBadge(Activity activity) {
        LinearLayout badge = new LinearLayout(activity);
        badge.setOrientation(LinearLayout.HORIZONTAL);
        badge.setGravity(Gravity.CENTER);
        badge.setPadding(dp(activity, 10), dp(activity, 5), dp(activity, 12), dp(activity, 5));

        GradientDrawable bg = new GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{Color.parseColor("#8B5CF6"), Color.parseColor("#A78BFA")});
        bg.setCornerRadius(dp(activity, 20));
        badge.setBackground(bg);
        badge.setElevation(dp(activity, 4));

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(dp(activity, 4), 0, dp(activity, 4), 0);
        badge.setLayoutParams(lp);

        TextView trophy = new TextView(activity);
        trophy.setText("\u2B50");
        trophy.setTextSize(11);
        badge.addView(trophy);

        TextView label = new TextView(activity);
        label.setText(" Inviter");
        label.setTextColor(Color.WHITE);
        label.setTextSize(10);
        label.setTypeface(Typeface.DEFAULT_BOLD);
        badge.addView(label);

        //Rotate star
        ObjectAnimator rotate = ObjectAnimator.ofFloat(trophy, "rotation", 0, 360);
        rotate.setDuration(4000);
        rotate.setRepeatCount(ObjectAnimator.INFINITE);
        rotate.setInterpolator(new AccelerateDecelerateInterpolator());
        rotate.start();

        //Scale pulse
        ObjectAnimator pX = ObjectAnimator.ofFloat(badge, "scaleX", 1f, 1.07f, 1f);
        ObjectAnimator pY = ObjectAnimator.ofFloat(badge, "scaleY", 1f, 1.07f, 1f);
        pX.setDuration(2500);
        pY.setDuration(2500);
        pX.setRepeatCount(ObjectAnimator.INFINITE);
        pY.setRepeatCount(ObjectAnimator.INFINITE);
        pX.start();
        pY.start();
        UIHelper.cancelOnDetach(badge, rotate, pX, pY);

        return badge;
    }

    //Early Supporter badge — diamond emoji
    public static View createEarlySupporterBadge(Activity activity) {
        LinearLayout badge = new LinearLayout(activity);
        badge.setOrientation(LinearLayout.HORIZONTAL);
        badge.setGravity(Gravity.CENTER);
        badge.setPadding(dp(activity, 10), dp(activity, 5), dp(activity, 12), dp(activity, 5));

        GradientDrawable bg = new GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{Color.parseColor("#EC4899"), Color.parseColor("#F472B6")});
        bg.setCornerRadius(dp(activity, 20));
        badge.setBackground(bg);
        badge.setElevation(dp(activity, 4));

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(dp(activity, 4), 0, dp(activity, 4), 0);
        badge.setLayoutParams(lp);

        TextView diamond = new TextView(activity);
        diamond.setText("\uD83D\uDC8E");
        diamond.setTextSize(11);
        badge.addView(diamond);

        TextView label = new TextView(activity);
        label.setText(" OG");
        label.setTextColor(Color.WHITE);
        label.setTextSize(10);
        label.setTypeface(Typeface.DEFAULT_BOLD);
        badge.addView(label);

        //Heartbeat animation
        ObjectAnimator beat = ObjectAnimator.ofFloat(badge, "scaleX", 1f, 1.12f, 1f, 1.08f, 1f);
        ObjectAnimator beatY = ObjectAnimator.ofFloat(badge, "scaleY", 1f, 1.12f, 1f, 1.08f, 1f);
        beat.setDuration(1500);
        beatY.setDuration(1500);
        beat.setRepeatCount(ObjectAnimator.INFINITE);
        beatY.setRepeatCount(ObjectAnimator.INFINITE);
        beat.start();
        beatY.start();
        UIHelper.cancelOnDetach(badge, beat, beatY);

        return badge;
    }

    //ADMIN SHIELD BADGE — Premium admin badge (red theme)
    public static View createAdminBadge(Activity activity) {
        LinearLayout badge = new LinearLayout(activity);
        badge.setOrientation(LinearLayout.HORIZONTAL);
        badge.setGravity(Gravity.CENTER);
        badge.setPadding(dp(activity, 10), dp(activity, 5), dp(activity, 12), dp(activity, 5));

        //Red gradient with dark edge
        GradientDrawable bg = new GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{Color.parseColor("#E50914"), Color.parseColor("#8B0000")});
        bg.setCornerRadius(dp(activity, 20));
        badge.setBackground(bg);
        // The base elevation here is 6 dp rather than the other pills' 4 dp, and the glow pulse
        // below starts from the same 6 dp, so its first frame matches.
        badge.setElevation(dp(activity, 6));

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(dp(activity, 4), 0, dp(activity, 4), 0);
        badge.setLayoutParams(lp);

        //Shield icon
        TextView shield = new TextView(activity);
        shield.setText("\uD83D\uDEE1"); // Shield emoji
        shield.setTextSize(11);
        badge.addView(shield);

        //Admin label
        TextView label = new TextView(activity);
        label.setText(" ADMIN");
        label.setTextColor(Color.WHITE);
        label.setTextSize(10);
        label.setTypeface(Typeface.DEFAULT_BOLD);
        // Letter spacing is measured in ems, so 0.1f adds a tenth of the text size between the
        // label's letters.
        label.setLetterSpacing(0.1f);
        badge.addView(label);

        //Pop-in animation — dramatic entrance
        badge.setScaleX(0);
        badge.setScaleY(0);
        // There is no alpha change here: the badge is hidden only by its zero scale until the
        // pop-in begins at 100 ms.
        badge.animate().scaleX(1f).scaleY(1f).setDuration(700).setStartDelay(100)
             .setInterpolator(new OvershootInterpolator(2f)).start();

        //Shield wobble
        ObjectAnimator wobble = ObjectAnimator.ofFloat(shield, "rotation", 0, -15, 15, -10, 10, 0);
        wobble.setDuration(2000);
        wobble.setRepeatCount(ObjectAnimator.INFINITE);
        wobble.setStartDelay(1000);
        wobble.start();

        //Elevation glow pulse (intense)
        ObjectAnimator glow = ObjectAnimator.ofFloat(badge, "elevation",
                dp(activity, 6), dp(activity, 16), dp(activity, 6));
        glow.setDuration(1800);
        glow.setRepeatCount(ObjectAnimator.INFINITE);
        glow.start();

        //Continuous gentle scale pulse
        ObjectAnimator pX = ObjectAnimator.ofFloat(badge, "scaleX", 1f, 1.08f, 1f);
        ObjectAnimator pY = ObjectAnimator.ofFloat(badge, "scaleY", 1f, 1.08f, 1f);
        pX.setDuration(2200);
        pY.setDuration(2200);
        pX.setRepeatCount(ObjectAnimator.INFINITE);
        pY.setRepeatCount(ObjectAnimator.INFINITE);
        // The pulse waits 900 ms, after the pop-in ends at 100 + 700 = 800 ms, so the two never
        // write scaleX/scaleY at the same time.
        pX.setStartDelay(900);
        pY.setStartDelay(900);
        pX.start();
        pY.start();
        // The pop-in ends on its own, so only the four repeating animators are passed here.
        UIHelper.cancelOnDetach(badge, wobble, glow, pX, pY);

        return badge;
    }

    /**
     * Converts dp to pixels using the activity's display density and truncates toward zero. At
     * density 2.75, 5 dp gives 13.75, stored as 13; at density 1 the value passes through
     * unchanged.
     */
    private static int dp(Activity activity, int dp) {
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, dp,
                activity.getResources().getDisplayMetrics());
    }
}
