/*
 * Builds the app's views in code, with every color and size taken from AppConstants and every
 * length converted from dp through AppConstants.dp. Each builder either returns a new view whose
 * layout params suit a LinearLayout or FrameLayout parent, or adds children straight into a given
 * container, so where it can be placed is fixed here. The class holds no state. getAdSlotInner
 * depends on the child order set by createAdSlotWrapper. The class also has press animations, a
 * helper that cancels looping animators when a view is detached, and window flags for fullscreen
 * and screen capture.
 */
package com.draronia.videos;

import android.animation.Animator;
import android.app.Activity;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Centralized UI helper for reusable layout builders and view helpers.
 */
public final class UIHelper {

    /**
     * The constructor is private, so the class cannot be instantiated and its members are only
     * used statically.
     */
    private UIHelper() {}

    // ════════════════════════════════════════════════════════════
    // CARD BUILDERS
    // ════════════════════════════════════════════════════════════

    /** Creates a rounded card with border */
    public static LinearLayout makeCard(Activity activity) {
        LinearLayout card = new LinearLayout(activity);
        card.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(AppConstants.CARD_BG);
        bg.setCornerRadius(AppConstants.dp(activity, 14));
        bg.setStroke(AppConstants.dp(activity, 1), AppConstants.BORDER);
        card.setBackground(bg);
        card.setPadding(AppConstants.dp(activity, 16), AppConstants.dp(activity, 16),
                        AppConstants.dp(activity, 16), AppConstants.dp(activity, 16));
        // These are LinearLayout params, so the card must go into a LinearLayout. With a 12dp top
        // margin and no bottom margin, stacked cards are spaced only by the gap above each one.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(AppConstants.dp(activity, 16), AppConstants.dp(activity, 12), AppConstants.dp(activity, 16), 0);
        card.setLayoutParams(lp);
        return card;
    }

    /** Creates a card title row (icon + text) */
    public static void addCardTitle(LinearLayout card, Activity activity, String icon, String title) {
        // The row is appended after the card's existing children, so call this before adding
        // content if the title should sit at the top.
        LinearLayout tr = new LinearLayout(activity);
        tr.setOrientation(LinearLayout.HORIZONTAL);
        tr.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.bottomMargin = AppConstants.dp(activity, 12);
        tr.setLayoutParams(lp);

        TextView ti = new TextView(activity);
        ti.setText(icon);
        // setTextSize with a bare number uses scaled pixels, so these sizes follow the user's font
        // scale.
        ti.setTextSize(16);
        LinearLayout.LayoutParams ilp = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        ilp.setMargins(0, 0, AppConstants.dp(activity, 8), 0);
        ti.setLayoutParams(ilp);
        tr.addView(ti);

        TextView tt = new TextView(activity);
        tt.setText(title);
        tt.setTextColor(Color.WHITE);
        tt.setTextSize(14);
        tt.setTypeface(Typeface.DEFAULT_BOLD);
        tr.addView(tt);

        card.addView(tr);
    }

    // ════════════════════════════════════════════════════════════
    // BADGE / TAG HELPERS
    // ════════════════════════════════════════════════════════════

    /** Creates a category tag */
    public static TextView createCategoryTag(Activity activity, String category, int gravity, int mL, int mT) {
        TextView tag = new TextView(activity);
        // category must be non-null. toUpperCase() uses the device's default locale.
        tag.setText(category.toUpperCase());
        tag.setTextSize(7);
        tag.setTypeface(Typeface.DEFAULT_BOLD);
        tag.setLetterSpacing(0.05f);
        tag.setPadding(AppConstants.dp(activity, 6), AppConstants.dp(activity, 2),
                       AppConstants.dp(activity, 6), AppConstants.dp(activity, 2));
        GradientDrawable tagBg = new GradientDrawable();
        tagBg.setCornerRadius(AppConstants.dp(activity, 3));
        // Index 0 is used as the tag background and index 1 as the text color, so the array needs
        // at least two entries.
        int[] colors = AppConstants.getCategoryColors(category);
        tagBg.setColor(colors[0]);
        tag.setTextColor(colors[1]);
        tag.setBackground(tagBg);
        FrameLayout.LayoutParams tLp = new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, gravity);
        // mL and mT are applied as raw pixels with no dp conversion, so callers pass values
        // already converted. mL is used for both the left and the right margin, and the bottom
        // margin is 0.
        tLp.setMargins(mL, mT, mL, 0);
        tag.setLayoutParams(tLp);
        return tag;
    }

    /** Creates a VIRAL watermark badge */
    public static void addWatermark(FrameLayout container, Activity activity) {
        // The default placement is the bottom-start corner with a 6dp inset.
        addWatermark(container, activity, Gravity.START | Gravity.BOTTOM,
            AppConstants.dp(activity, 6), AppConstants.dp(activity, 6));
    }

    /**
     * mL and mB are raw pixels, like the margins in createCategoryTag.
     */
    public static void addWatermark(FrameLayout container, Activity activity, int gravity, int mL, int mB) {
        LinearLayout wm = new LinearLayout(activity);
        wm.setOrientation(LinearLayout.HORIZONTAL);
        wm.setGravity(Gravity.CENTER_VERTICAL);
        wm.setPadding(AppConstants.dp(activity, 4), AppConstants.dp(activity, 2),
            AppConstants.dp(activity, 6), AppConstants.dp(activity, 2));
        GradientDrawable wmBg = new GradientDrawable();
        wmBg.setCornerRadius(AppConstants.dp(activity, 4));
        wmBg.setColor(AppConstants.WATERMARK_BG);
        wm.setBackground(wmBg);

        TextView wmi = new TextView(activity);
        wmi.setText("V"); wmi.setTextColor(Color.WHITE);
        wmi.setTextSize(7); wmi.setTypeface(Typeface.DEFAULT_BOLD);
        wmi.setGravity(Gravity.CENTER);
        GradientDrawable wmiBg = new GradientDrawable();
        wmiBg.setCornerRadius(AppConstants.dp(activity, 3));
        wmiBg.setColor(AppConstants.RED);
        wmi.setBackground(wmiBg);
        // The icon is a fixed 14dp square with 3dp rounded corners, so its size does not depend on
        // the length of its text.
        LinearLayout.LayoutParams wml = new LinearLayout.LayoutParams(
            AppConstants.dp(activity, 14), AppConstants.dp(activity, 14));
        wml.rightMargin = AppConstants.dp(activity, 3); wmi.setLayoutParams(wml); wm.addView(wmi);

        TextView wmt = new TextView(activity);
        wmt.setText("VIRAL");
        wmt.setTextColor(AppConstants.WATERMARK_TEXT);
        wmt.setTextSize(8); wmt.setTypeface(Typeface.DEFAULT_BOLD);
        wmt.setLetterSpacing(0.1f); wm.addView(wmt);

        FrameLayout.LayoutParams wl = new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, gravity);
        // mB is set as both the top and the bottom margin, so the offset applies whether the
        // gravity pins the badge to the top or to the bottom.
        wl.setMargins(mL, mB, mL, mB); wm.setLayoutParams(wl);
        container.addView(wm);
    }

    /** Creates a play button overlay */
    public static TextView createPlayButton(Activity activity, int sizeDp, int textSize) {
        TextView play = new TextView(activity);
        play.setText("▶"); play.setTextColor(Color.WHITE);
        play.setTextSize(textSize); play.setGravity(Gravity.CENTER);
        GradientDrawable playBg = new GradientDrawable();
        playBg.setShape(GradientDrawable.OVAL); playBg.setColor(AppConstants.RED_SEMI);
        play.setBackground(playBg);
        FrameLayout.LayoutParams pl = new FrameLayout.LayoutParams(
            AppConstants.dp(activity, sizeDp), AppConstants.dp(activity, sizeDp), Gravity.CENTER);
        play.setLayoutParams(pl);
        return play;
    }

    // ════════════════════════════════════════════════════════════
    // STATS BOX BUILDER
    // ════════════════════════════════════════════════════════════

    /** Creates a stat box (value above label) */
    public static LinearLayout makeStatBox(Activity activity, String label, String value, int valColor) {
        LinearLayout box = new LinearLayout(activity); box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(AppConstants.CARD_BG); bg.setCornerRadius(AppConstants.dp(activity, 12));
        // The stroke width here is 1 physical pixel, while makeCard uses 1dp.
        bg.setStroke(1, AppConstants.BORDER); box.setBackground(bg);
        box.setPadding(AppConstants.dp(activity, 8), AppConstants.dp(activity, 14), AppConstants.dp(activity, 8), AppConstants.dp(activity, 14));
        // Zero width with weight 1 makes stat boxes in a horizontal LinearLayout share the row
        // equally. For example, three boxes with two 8dp gaps each take a third of the space left
        // after 16dp.
        box.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        TextView val = new TextView(activity); val.setText(value); val.setTextColor(valColor);
        val.setTextSize(22); val.setTypeface(Typeface.DEFAULT_BOLD); val.setGravity(Gravity.CENTER); box.addView(val);
        TextView lab = new TextView(activity); lab.setText(label); lab.setTextColor(Color.parseColor("#666666"));
        lab.setTextSize(9); lab.setTypeface(Typeface.DEFAULT_BOLD); lab.setLetterSpacing(0.05f); lab.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams labLp = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        labLp.topMargin = AppConstants.dp(activity, 2); lab.setLayoutParams(labLp); box.addView(lab);
        return box;
    }

    /** Creates a spacer gap between stat boxes */
    public static View createStatGap(Activity activity) {
        View gap = new View(activity);
        // The gap has a fixed 8dp width and no weight, so it keeps its size while the weighted
        // boxes stretch. Its zero height does not matter in a horizontal row.
        gap.setLayoutParams(new LinearLayout.LayoutParams(AppConstants.dp(activity, 8), 0));
        return gap;
    }

    // ════════════════════════════════════════════════════════════
    // VIEW OVERLAY HELPERS
    // ════════════════════════════════════════════════════════════

    /** Creates a bottom-aligned gradient overlay */
    public static View createGradientOverlay(Activity activity, int heightDp) {
        View grad = new View(activity);
        // The gradient runs from fully transparent at the top to black with alpha 0xDD (221 of
        // 255) at the bottom. Add it after the image, because a FrameLayout draws later children
        // on top.
        GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
            new int[]{0x00000000, 0xDD000000});
        grad.setBackground(gd);
        grad.setLayoutParams(new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, AppConstants.dp(activity, heightDp), Gravity.BOTTOM));
        return grad;
    }

    /** Creates a full-size gradient overlay */
    public static View createFullGradientOverlay(Activity activity) {
        View grad = new View(activity);
        // Same fade as createGradientOverlay, but it covers the whole parent and ends darker, with
        // alpha 0xEE.
        GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
            new int[]{0x00000000, 0xEE000000});
        grad.setBackground(gd);
        grad.setLayoutParams(new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return grad;
    }

    /** Creates a lock overlay showing the unlock cost */
    public static void addLockOverlay(FrameLayout card, Activity activity, int cost, int iconSize) {
        // The dim layer is added before the centered column, so the icon and cost text draw above
        // it. Both are added after the card's existing children, so they also cover them.
        View lockOv = new View(activity);
        lockOv.setBackgroundColor(AppConstants.OVERLAY_LIGHT);
        lockOv.setLayoutParams(new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        card.addView(lockOv);

        LinearLayout lockCenter = new LinearLayout(activity);
        lockCenter.setOrientation(LinearLayout.VERTICAL);
        lockCenter.setGravity(Gravity.CENTER);
        lockCenter.setLayoutParams(new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        TextView lockIcon = new TextView(activity); lockIcon.setText("🔒");
        lockIcon.setTextSize(iconSize); lockIcon.setGravity(Gravity.CENTER);
        lockCenter.addView(lockIcon);

        TextView lockCost = new TextView(activity);
        lockCost.setText(AppConstants.formatCoins(cost) + " coins");
        lockCost.setTextColor(AppConstants.GOLD);
        // A larger lock icon gets larger cost text. For example, iconSize 28 gives 10sp and
        // iconSize 20 gives 9sp.
        lockCost.setTextSize(iconSize >= 24 ? 10 : 9);
        lockCost.setTypeface(Typeface.DEFAULT_BOLD); lockCost.setGravity(Gravity.CENTER);
        lockCenter.addView(lockCost);

        card.addView(lockCenter);
    }

    /** Creates a views badge (top-left corner) */
    public static void addViewsBadge(FrameLayout card, Activity activity, int viewCount, int topMargin) {
        // A zero or negative count adds nothing to the card.
        if (viewCount <= 0) return;
        TextView vb = new TextView(activity); vb.setText("▶ " + AppConstants.formatViews(viewCount));
        vb.setTextColor(Color.WHITE); vb.setTextSize(8);
        vb.setPadding(AppConstants.dp(activity, 6), AppConstants.dp(activity, 2), AppConstants.dp(activity, 6), AppConstants.dp(activity, 2));
        GradientDrawable vbBg = new GradientDrawable();
        vbBg.setColor(AppConstants.OVERLAY_LIGHT); vbBg.setCornerRadius(AppConstants.dp(activity, 4));
        vb.setBackground(vbBg);
        FrameLayout.LayoutParams vLp = new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.START);
        // topMargin is in dp and sets both the top and the left inset. For example, 6 places the
        // badge 6dp from each edge of the top-left corner.
        vLp.setMargins(AppConstants.dp(activity, topMargin), AppConstants.dp(activity, topMargin), 0, 0);
        vb.setLayoutParams(vLp);
        card.addView(vb);
    }

    // ════════════════════════════════════════════════════════════
    // OUTLINE / CLIPPING HELPERS
    // ════════════════════════════════════════════════════════════

    /** Applies rounded corner clipping to a FrameLayout */
    public static void applyRoundedClip(FrameLayout frame, int radiusDp, Activity activity) {
        // The radius is converted to pixels once, when this is called, and captured by the
        // provider.
        final int radius = AppConstants.dp(activity, radiusDp);
        frame.setOutlineProvider(new ViewOutlineProvider() {
            @Override public void getOutline(View view, Outline outline) {
                // The outline is computed from the view's current width and height each time it is
                // requested, so it follows later size changes.
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), radius);
            }
        });
        // Without this flag the outline only shapes the shadow. With it, children are clipped to
        // the rounded rectangle.
        frame.setClipToOutline(true);
    }

    // ════════════════════════════════════════════════════════════
    // DIVIDER BUILDERS
    // ════════════════════════════════════════════════════════════

    /** Creates a horizontal divider with side margins */
    public static View createDivider(Activity activity) {
        View div = new View(activity); div.setBackgroundColor(AppConstants.BORDER);
        LinearLayout.LayoutParams dLp = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, 1);
        dLp.setMargins(AppConstants.dp(activity, 16), AppConstants.dp(activity, 4),
                       AppConstants.dp(activity, 16), AppConstants.dp(activity, 4));
        div.setLayoutParams(dLp);
        return div;
    }

    /** Creates a full-width divider */
    public static View createFullDivider(Activity activity) {
        View div = new View(activity); div.setBackgroundColor(AppConstants.BORDER);
        div.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
        return div;
    }

    /** Creates a meta dot separator (3x3 circle) */
    public static View createMetaDot(Activity activity) {
        View dot = new View(activity);
        GradientDrawable dotBg = new GradientDrawable(); dotBg.setShape(GradientDrawable.OVAL);
        dotBg.setColor(AppConstants.TEXT_HINT); dot.setBackground(dotBg);
        // A 3dp square with an OVAL shape makes a circle. The 8dp margins space it between items
        // in a horizontal row.
        LinearLayout.LayoutParams dLp = new LinearLayout.LayoutParams(AppConstants.dp(activity, 3), AppConstants.dp(activity, 3));
        dLp.setMargins(AppConstants.dp(activity, 8), 0, AppConstants.dp(activity, 8), 0);
        dot.setLayoutParams(dLp);
        return dot;
    }

    // ════════════════════════════════════════════════════════════
    // AD SLOT BUILDER
    // ════════════════════════════════════════════════════════════

    /** Creates an ad slot wrapper with rounded bg */
    public static LinearLayout createAdSlotWrapper(Activity activity) {
        LinearLayout w = new LinearLayout(activity); w.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable adBg = new GradientDrawable();
        adBg.setColor(AppConstants.BG_SURFACE); adBg.setCornerRadius(AppConstants.dp(activity, 8));
        w.setBackground(adBg);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(AppConstants.dp(activity, 10), AppConstants.dp(activity, 4), AppConstants.dp(activity, 10), AppConstants.dp(activity, 4));
        w.setLayoutParams(lp);
        w.setPadding(AppConstants.dp(activity, 4), AppConstants.dp(activity, 4), AppConstants.dp(activity, 4), AppConstants.dp(activity, 4));
        // Inner container for programmatic ad content
        LinearLayout inner = new LinearLayout(activity);
        // The inner layout keeps LinearLayout's default horizontal orientation. addView gives it
        // the vertical parent's default params: match-parent width and wrap-content height.
        inner.setGravity(Gravity.CENTER);
        // The inner layout must stay at child index 0, because getAdSlotInner reads that index.
        w.addView(inner);
        return w;
    }

    /** Gets the inner layout of an ad slot wrapper for adding items */
    public static LinearLayout getAdSlotInner(LinearLayout wrapper) {
        // Returns null if the wrapper has no children. The cast fails if child 0 is not a
        // LinearLayout, so this is only for views built by createAdSlotWrapper.
        return (LinearLayout) wrapper.getChildAt(0);
    }

    // ════════════════════════════════════════════════════════════
    // SECTION HEADER BUILDER
    // ════════════════════════════════════════════════════════════

    /** Creates a section header with title and optional action */
    public static LinearLayout createSectionHeader(Activity activity, String title, String action) {
        LinearLayout header = new LinearLayout(activity);
        header.setOrientation(LinearLayout.HORIZONTAL); header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(AppConstants.dp(activity, 14), AppConstants.dp(activity, 14),
                          AppConstants.dp(activity, 14), AppConstants.dp(activity, 6));

        TextView h = new TextView(activity); h.setText(title); h.setTextColor(Color.WHITE);
        h.setTextSize(15); h.setTypeface(Typeface.DEFAULT_BOLD);
        // Zero width with weight 1 lets the title take all remaining width, which pushes the
        // action text to the end of the row.
        h.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        header.addView(h);

        // With a null action the header holds only the title. The action TextView gets no click
        // listener here.
        if (action != null) {
            TextView actionTv = new TextView(activity); actionTv.setText(action); actionTv.setTextColor(AppConstants.RED);
            actionTv.setTextSize(11); actionTv.setTypeface(Typeface.DEFAULT_BOLD);
            header.addView(actionTv);
        }
        return header;
    }

    // ════════════════════════════════════════════════════════════
    // BOTTOM NAV BUILDER
    // ════════════════════════════════════════════════════════════

    /** Builds a programmatic bottom navigation bar with tab click listener */
    public static LinearLayout buildBottomNav(Activity activity, String activeTab, String[] tabs, String[] icons, BottomNavClickListener listener) {
        // tabs and icons are parallel arrays read by the same index, so icons must be at least as
        // long as tabs.
        LinearLayout bottomBar = new LinearLayout(activity);
        bottomBar.setOrientation(LinearLayout.HORIZONTAL);
        bottomBar.setBackgroundColor(AppConstants.BG_NAV);
        bottomBar.setPadding(AppConstants.dp(activity, 4), AppConstants.dp(activity, 10), AppConstants.dp(activity, 4), AppConstants.dp(activity, 12));
        bottomBar.setGravity(Gravity.CENTER_VERTICAL);

        for (int i = 0; i < tabs.length; i++) {
            final String tab = tabs[i];
            // A null activeTab marks no tab active. A null entry in tabs throws here.
            final boolean active = tab.equals(activeTab);

            LinearLayout navItem = new LinearLayout(activity);
            navItem.setOrientation(LinearLayout.VERTICAL);
            navItem.setGravity(Gravity.CENTER);
            navItem.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            // The tab name is stored as the item's tag, so the item can be found later with
            // findViewWithTag.
            navItem.setTag(tab);

            // Active dot
            View dot = new View(activity);
            GradientDrawable dotBg = new GradientDrawable();
            dotBg.setShape(GradientDrawable.OVAL);
            // Inactive tabs still get a transparent dot, so each item keeps the same 4dp space
            // above its icon and icons line up across the bar.
            dotBg.setColor(active ? AppConstants.RED : Color.TRANSPARENT);
            dot.setBackground(dotBg);
            LinearLayout.LayoutParams dotLp = new LinearLayout.LayoutParams(AppConstants.dp(activity, 4), AppConstants.dp(activity, 4));
            dotLp.bottomMargin = AppConstants.dp(activity, 3);
            dot.setLayoutParams(dotLp);
            navItem.addView(dot);

            TextView iconTv = new TextView(activity);
            iconTv.setText(icons[i]); iconTv.setTextSize(18);
            iconTv.setGravity(Gravity.CENTER);
            navItem.addView(iconTv);

            TextView label = new TextView(activity);
            label.setText(tab); label.setTextSize(9);
            label.setTypeface(Typeface.DEFAULT_BOLD);
            label.setTextColor(active ? AppConstants.RED : AppConstants.TEXT_DARK);
            label.setGravity(Gravity.CENTER);
            navItem.addView(label);

            // The listener is checked for null at click time. It receives the tab string exactly
            // as given in tabs.
            navItem.setOnClickListener(v -> { if (listener != null) listener.onTabClick(tab); });
            bottomBar.addView(navItem);
        }
        return bottomBar;
    }

    /** Interface for bottom nav tab clicks */
    public interface BottomNavClickListener {
        /**
         * Receives the label of the clicked tab from the tabs array passed to buildBottomNav.
         */
        void onTabClick(String tab);
    }

    // ════════════════════════════════════════════════════════════
    // ANIMATION HELPERS
    // ════════════════════════════════════════════════════════════

    /** Applies a bounce animation on click target then runs action */
    public static void animateBounce(View target, Runnable action) {
        // The view shrinks to 96% over 60ms, then returns to full size over 80ms, and action runs
        // after that, about 140ms after the call. ViewPropertyAnimator runs end actions only when
        // an animation ends normally, so if it is canceled, action does not run.
        target.animate().scaleX(0.96f).scaleY(0.96f).setDuration(60)
            .withEndAction(() -> target.animate().scaleX(1f).scaleY(1f).setDuration(80)
                .withEndAction(action).start()).start();
    }

    /** Applies a quick press/release animation */
    public static void animateButtonPress(View view) {
        // Shrinks to 95% over 80ms and springs back over 120ms, with no callback at the end.
        view.animate().scaleX(0.95f).scaleY(0.95f).setDuration(80)
            .withEndAction(() -> view.animate().scaleX(1f).scaleY(1f).setDuration(120).start()).start();
    }

    /** Cancels endless animators once their view leaves the window: removed, or its screen destroyed */
    public static void cancelOnDetach(View view, Animator... loops) {
        // The listener is never removed, so every detach cancels all the given animators. Passing
        // no animators registers a listener that does nothing.
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            // Re-attaching does not restart the loops; the caller must start them again.
            public void onViewAttachedToWindow(View v) {}
            public void onViewDetachedFromWindow(View v) {
                for (Animator loop : loops) loop.cancel();
            }
        });
    }

    // ════════════════════════════════════════════════════════════
    // IMMERSIVE + SCREEN SECURITY
    // ════════════════════════════════════════════════════════════

    /** Enables immersive fullscreen mode */
    public static void enableImmersiveMode(Activity activity) {
        // setSystemUiVisibility replaces the whole flag set on the decor view, so any flags set on
        // it before are cleared. The sticky flag lets bars reappear briefly on swipe and then hide
        // again.
        activity.getWindow().getDecorView().setSystemUiVisibility(
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }

    /** Applies screen security — blocks screenshots/recording for non-admin users */
    public static void applyScreenSecurity(Activity activity) {
        // Admin users keep the window's current flags. This branch never clears a FLAG_SECURE set
        // earlier.
        if (!AppConstants.isAdmin(activity)) {
            activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }
    }
}
