/*
 * Turns a list of videos into a two-column gallery feed and binds it into a RecyclerView.
 * buildGalleryItems produces the flat GalleryItem list (an optional hero and header, video cards
 * and periodic ad slots), and setItems copies that list into the adapter. getSpanSizeLookup must
 * be installed on a two-span GridLayoutManager so that only video cards share a row. Each bind
 * recomputes a video's coin cost and its unlock flag from the "UnlockedVideos" preferences, and
 * the click handlers pass those values to the listener.
 */
package com.draronia.videos;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.ArrayList;
import java.util.List;

public class VideoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The view-type codes double as GalleryItem.type, so getItemViewType, onCreateViewHolder,
     * onBindViewHolder and the span lookup all switch on these same values.
     */
    public static final int TYPE_HERO           = 0;
    public static final int TYPE_SECTION_HEADER = 1;
    public static final int TYPE_VIDEO          = 2;
    public static final int TYPE_AD_SLOT        = 3;

    private final Activity activity;
    private final OnVideoClickListener listener;
    private final boolean adFree;
    private final SharedPreferences unlockPrefs;

    /**
     * One row of the feed, and which fields are set depends on type: video for hero and video
     * rows, the two header strings for section headers, and nothing for ad slots.
     */
    public static class GalleryItem {
        public int type;
        public VideoItem video;
        public String headerTitle;
        public String headerAction;

        public static GalleryItem hero(VideoItem v) {
            GalleryItem g = new GalleryItem(); g.type = TYPE_HERO; g.video = v; return g;
        }
        public static GalleryItem header(String title, String action) {
            GalleryItem g = new GalleryItem(); g.type = TYPE_SECTION_HEADER; g.headerTitle = title; g.headerAction = action; return g;
        }
        public static GalleryItem video(VideoItem v) {
            GalleryItem g = new GalleryItem(); g.type = TYPE_VIDEO; g.video = v; return g;
        }
        public static GalleryItem ad() {
            GalleryItem g = new GalleryItem(); g.type = TYPE_AD_SLOT; return g;
        }
    }

    /**
     * Owned by the adapter; setItems copies into it, so later changes to the caller's list do not
     * show up until setItems is called again.
     */
    private final List<GalleryItem> items = new ArrayList<>();

    public interface OnVideoClickListener {
        /**
         * isUnlocked and cost are the values computed at the item's last bind, not re-read from
         * preferences at click time.
         */
        void onVideoClick(VideoItem video, boolean isUnlocked, int cost);
    }

    public VideoAdapter(Activity activity, OnVideoClickListener listener) {
        this.activity      = activity;
        this.listener      = listener;
        this.adFree        = AppConstants.isAdFree(activity);
        this.unlockPrefs   = activity.getSharedPreferences("UnlockedVideos", Context.MODE_PRIVATE);
    }

    /**
     * Replaces the whole list and redraws every row, with no diffing, so item animations for
     * individual changes do not run.
     */
    public void setItems(List<GalleryItem> newItems) {
        items.clear();
        items.addAll(newItems);
        notifyDataSetChanged();
    }

    /**
     * The home tab means the category is exactly "All" and the query is null or empty;
     * selectedCategory must not be null. On that tab the first video appears as the hero and again
     * as the first card, and the header's action text is the video count. An empty input returns
     * an empty list, with no header.
     */
    public static List<GalleryItem> buildGalleryItems(List<VideoItem> videos, String selectedCategory, String searchQuery, boolean adFree) {
        List<GalleryItem> items = new ArrayList<>();
        if (videos.isEmpty()) return items;
        boolean isHomeTab = selectedCategory.equals("All") && (searchQuery == null || searchQuery.isEmpty());
        if (isHomeTab) {
            items.add(GalleryItem.hero(videos.get(0)));
            items.add(GalleryItem.header("⚡ All Videos", videos.size() + " videos"));
        }
        for (int i = 0; i < videos.size(); i++) {
            items.add(GalleryItem.video(videos.get(i)));
            // An ad follows every video whose index is a nonzero multiple of the interval. With an
            // interval of 6, ads come after the 7th and 13th videos and never after the first. Ad
            // slots do not shift these indices because i counts only videos.
            if (!adFree && i > 0 && i % AppConstants.AD_INTERVAL_ITEMS == 0) items.add(GalleryItem.ad());
        }
        return items;
    }

    public GridLayoutManager.SpanSizeLookup getSpanSizeLookup() {
        return new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Positions outside the list fall back to full width instead of throwing.
                if (position < 0 || position >= items.size()) return 2;
                int type = items.get(position).type;
                // Only video cards share a row; everything else spans the full width
                return type == TYPE_VIDEO ? 1 : 2;
            }
        };
    }

    @Override
    public int getItemViewType(int position) { return items.get(position).type; }

    @Override
    public int getItemCount() { return items.size(); }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inf = LayoutInflater.from(parent.getContext());
        // Any unrecognised view type falls through to the video card layout.
        switch (viewType) {
            case TYPE_HERO:
                return new HeroViewHolder(inf.inflate(R.layout.item_hero_card, parent, false));
            case TYPE_SECTION_HEADER:
                return new HeaderViewHolder(inf.inflate(R.layout.item_section_header, parent, false));
            case TYPE_AD_SLOT:
                return new AdViewHolder(createAdSlotView());
            default:
                return new VideoViewHolder(inf.inflate(R.layout.item_video_card, parent, false));
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        GalleryItem item = items.get(position);
        // The casts hold because onCreateViewHolder chose each holder by the same type code that
        // getItemViewType returned for this position.
        switch (item.type) {
            case TYPE_HERO:   bindHero((HeroViewHolder) holder, item.video); break;
            case TYPE_SECTION_HEADER: bindHeader((HeaderViewHolder) holder, item); break;
            case TYPE_VIDEO:  bindVideo((VideoViewHolder) holder, item.video); break;
            case TYPE_AD_SLOT: bindAd((AdViewHolder) holder); break;
        }
    }

    private void bindHero(HeroViewHolder h, final VideoItem video) {
        // A cost of 0 marks a free category, so the local unlock lookup is skipped.
        final int cost = AppConstants.getVideoCost(video.category);
        final boolean unlocked = cost == 0 || isUnlockedLocally(video.id);
        h.heroTitle.setText(video.title);
        h.heroMeta.setText(AppConstants.formatViews(video.viewCount) + " views • " + video.category);
        loadImage(video.thumbnailUrl, h.heroImage);
        // The click is acted on only after the bounce animation finishes, and then forwards the
        // captured video, flag and cost.
        h.heroRoot.setOnClickListener(v ->
            UIHelper.animateBounce(v, () -> {
                if (listener != null) listener.onVideoClick(video, unlocked, cost);
            })
        );
    }

    private void bindHeader(HeaderViewHolder h, GalleryItem item) {
        h.headerTitle.setText(item.headerTitle);
        // Visibility is set in both branches because a recycled header holder may still carry the
        // previous row's state.
        if (item.headerAction != null) { h.headerAction.setText(item.headerAction); h.headerAction.setVisibility(View.VISIBLE); }
        else h.headerAction.setVisibility(View.GONE);
    }

    private void bindVideo(VideoViewHolder h, final VideoItem video) {
        int cost = AppConstants.getVideoCost(video.category);
        boolean isFree = (cost == 0);
        final boolean unlocked = isFree || isUnlockedLocally(video.id);

        h.videoTitle.setText(video.title);
        loadImage(video.thumbnailUrl, h.thumbnail);

        // A zero or negative view count hides the badge rather than showing a number.
        if (video.viewCount > 0) {
            h.viewsBadge.setText("▶ " + AppConstants.formatViews(video.viewCount));
            h.viewsBadge.setVisibility(View.VISIBLE);
        } else h.viewsBadge.setVisibility(View.GONE);

        // getCategoryColors must return at least two colours: element 0 fills the tag background
        // and element 1 colours its text.
        int[] catColors = AppConstants.getCategoryColors(video.category);
        h.categoryTag.setText(video.category.toUpperCase());
        h.categoryTag.setTextColor(catColors[1]);
        GradientDrawable tagBg = new GradientDrawable();
        tagBg.setCornerRadius(AppConstants.dp(activity, 3));
        tagBg.setColor(catColors[0]);
        h.categoryTag.setBackground(tagBg);

        // Both branches set all three views, so a recycled card never keeps another video's lock
        // state.
        if (!unlocked) {
            h.lockOverlay.setVisibility(View.VISIBLE);
            h.lockInfo.setVisibility(View.VISIBLE);
            h.playButton.setVisibility(View.GONE);
            h.lockCost.setText(AppConstants.formatCoins(cost) + " coins");
        } else {
            h.lockOverlay.setVisibility(View.GONE);
            h.lockInfo.setVisibility(View.GONE);
            h.playButton.setVisibility(View.VISIBLE);
        }

        h.cardRoot.setOnClickListener(v ->
            UIHelper.animateBounce(v, () -> {
                if (listener != null) listener.onVideoClick(video, unlocked, cost);
            })
        );
    }

    private void bindAd(AdViewHolder h) {
        // A recycled slot may still hold an earlier banner, so the container is emptied before a
        // new one is added.
        h.adContainer.removeAllViews();
        LinearLayout inner = new LinearLayout(activity);
        inner.setGravity(Gravity.CENTER);
        // Any exception from showing the banner is swallowed, and the slot then holds an empty
        // centred layout.
        try { AdsManager.showMainBanner(activity, inner); } catch (Exception e) {}
        h.adContainer.addView(inner);
    }

    /**
     * Each unlock is stored as a boolean keyed "unlocked_" plus the video id; a missing key counts
     * as locked.
     */
    private boolean isUnlockedLocally(String videoId) { return unlockPrefs.getBoolean("unlocked_" + videoId, false); }

    private void loadImage(String url, ImageView iv) {
        // With no URL the load is skipped entirely and no placeholder is set.
        if (url == null || url.isEmpty()) return;
        // Glide refuses to start a load for a destroyed activity, so binds during teardown skip
        // the image.
        if (activity.isFinishing() || activity.isDestroyed()) return;
        // ALL caches both the source and the decoded image on disk, and the placeholder shows
        // until the load completes.
        Glide.with(activity).load(url).diskCacheStrategy(DiskCacheStrategy.ALL).placeholder(R.drawable.thumbnail_placeholder).into(iv);
    }

    private LinearLayout createAdSlotView() {
        LinearLayout wrapper = new LinearLayout(activity);
        wrapper.setOrientation(LinearLayout.VERTICAL);
        // The params must be RecyclerView.LayoutParams, because they are read back and cast below
        // to add margins.
        wrapper.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(AppConstants.BG_SURFACE);
        bg.setCornerRadius(AppConstants.dp(activity, 8));
        wrapper.setBackground(bg);
        // m is the 10 dp side margin and p the 4 dp inner padding; the top and bottom margins are
        // also 4 dp.
        int m = AppConstants.dp(activity, 10);
        int p = AppConstants.dp(activity, 4);
        wrapper.setPadding(p, p, p, p);
        RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) wrapper.getLayoutParams();
        lp.setMargins(m, AppConstants.dp(activity, 4), m, AppConstants.dp(activity, 4));
        return wrapper;
    }

    static class HeroViewHolder extends RecyclerView.ViewHolder {
        FrameLayout heroRoot; ImageView heroImage; TextView heroTitle, heroMeta, heroPlayBtn;
        HeroViewHolder(View v) { super(v);
            heroRoot = v.findViewById(R.id.heroRoot); heroImage = v.findViewById(R.id.heroImage);
            heroTitle = v.findViewById(R.id.heroTitle); heroMeta = v.findViewById(R.id.heroMeta);
            heroPlayBtn = v.findViewById(R.id.heroPlayBtn); }
    }
    static class HeaderViewHolder extends RecyclerView.ViewHolder {
        TextView headerTitle, headerAction;
        HeaderViewHolder(View v) { super(v);
            headerTitle = v.findViewById(R.id.headerTitle); headerAction = v.findViewById(R.id.headerAction); }
    }
    static class AdViewHolder extends RecyclerView.ViewHolder {
        LinearLayout adContainer;
        /**
         * The ad slot's root view is itself the container, since createAdSlotView builds no inner
         * layout.
         */
        AdViewHolder(View v) { super(v); adContainer = (LinearLayout) v; }
    }
    static class VideoViewHolder extends RecyclerView.ViewHolder {
        FrameLayout cardRoot; ImageView thumbnail; TextView videoTitle, viewsBadge, categoryTag, playButton, lockIcon, lockCost;
        View lockOverlay; LinearLayout lockInfo;
        VideoViewHolder(View v) { super(v);
            cardRoot = v.findViewById(R.id.cardRoot); thumbnail = v.findViewById(R.id.thumbnail);
            videoTitle = v.findViewById(R.id.videoTitle); viewsBadge = v.findViewById(R.id.viewsBadge);
            categoryTag = v.findViewById(R.id.categoryTag); playButton = v.findViewById(R.id.playButton);
            lockOverlay = v.findViewById(R.id.lockOverlay); lockInfo = v.findViewById(R.id.lockInfo);
            lockIcon = v.findViewById(R.id.lockIcon); lockCost = v.findViewById(R.id.lockCost); }
    }
}
