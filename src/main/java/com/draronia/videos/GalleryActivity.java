/*
 * Drives the main video grid. onCreate wires the views, the search field and the bottom nav, then
 * loadVideos fetches the list once and fills videos on the main thread. Every filter change
 * (search text, category chip, or the Home, Trending and New tabs) goes through refreshGrid, which
 * rebuilds the visible list from videos and hands it to VideoAdapter. A card click opens
 * VideoDetailActivity directly, or for a locked card first pays coins through
 * ApiManager.spendCoins and records the unlock in the UnlockedVideos prefs. selectedCategory,
 * searchQuery and currentTab are the filter state shared by refreshGrid, the chips and the nav.
 */
package com.draronia.videos;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * The main screen: the video grid with search, category chips and the bottom nav. Home keeps the
 * server's order, Trending sorts by views and New by upload time.
 */
public class GalleryActivity extends Activity {
    /**
     * Main-looper handler. ApiManager callbacks arrive on pool threads and post their UI work
     * through it, and onDestroy clears its queue.
     */
    Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Holds the full list in server order. Filters never remove from it; refreshGrid copies out of
     * it, and it is only changed on the main thread.
     */
    final List<VideoItem> videos = new ArrayList<>();
    /**
     * "All" turns the category filter off; any other value is compared with VideoItem.category,
     * ignoring case.
     */
    String selectedCategory = "All";
    /**
     * Already trimmed by the search watcher; an empty string means no title filter.
     */
    String searchQuery = "";
    /**
     * Only Home, Trending or New are ever stored here; the other nav tabs launch screens and leave
     * it unchanged.
     */
    String currentTab = "Home";

    VideoAdapter adapter;
    RecyclerView videoGrid;
    TextView emptyText;
    LinearLayout categoryChips, navContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UIHelper.applyScreenSecurity(this);
        UIHelper.enableImmersiveMode(this);
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        getWindow().setNavigationBarColor(AppConstants.BG);
        // A failure while setting up ads is swallowed so the gallery still opens.
        try { AdsManager.init(this); } catch (Exception ignored) {}
        setContentView(R.layout.activity_gallery);

        videoGrid = findViewById(R.id.videoGrid);
        emptyText = findViewById(R.id.emptyText);
        categoryChips = findViewById(R.id.categoryChips);
        navContainer = findViewById(R.id.bottomNavContainer);

        // The adapter reports the clicked video, whether it is unlocked, and its cost to
        // onVideoClick.
        adapter = new VideoAdapter(this, this::onVideoClick);
        GridLayoutManager glm = new GridLayoutManager(this, 2);
        // Lets the adapter decide how many of the two columns each row spans.
        glm.setSpanSizeLookup(adapter.getSpanSizeLookup());
        videoGrid.setLayoutManager(glm);
        videoGrid.setAdapter(adapter);

        EditText searchInput = findViewById(R.id.searchInput);
        searchInput.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence t, int a, int b, int c) {}
            public void onTextChanged(CharSequence t, int a, int b, int c) {}
            // Every edit re-filters at once, even one that only adds spaces; "  cat " is stored as
            // "cat".
            public void afterTextChanged(Editable e) {
                searchQuery = e.toString().trim();
                refreshGrid();
            }
        });

        // The nav is built before the asynchronous fetch starts, so it is usable while the list is
        // still loading.
        buildNav();
        loadVideos();
    }

    /**
     * Fetches once per onCreate with no retry. A failure swaps the grid for the message in
     * emptyText.
     */
    private void loadVideos() {
        ApiManager.fetchVideos(new ApiManager.ApiCallback() {
            @Override
            public void onSuccess(String response) {
                // Parsing and list changes run on the main thread, the only thread that touches
                // videos and the adapter.
                handler.post(() -> {
                    try {
                        // Expects an object with a "videos" array. Any other shape, or an entry
                        // lacking id or title, throws and ends in showError.
                        JsonArray arr = JsonParser.parseString(response).getAsJsonObject().getAsJsonArray("videos");
                        // Reached only once the array was found, so a response with no "videos"
                        // array leaves the previous list as it was.
                        videos.clear();
                        for (int i = 0; i < arr.size(); i++) {
                            JsonObject v = arr.get(i).getAsJsonObject();
                            // Optional fields fall back to defaults: description, thumbnail and
                            // link to "", category to "General", views to 0, and createdAt to
                            // null.
                            VideoItem item = new VideoItem(v.get("id").getAsString(), v.get("title").getAsString(),
                                v.has("description") ? v.get("description").getAsString() : "",
                                v.has("thumbnailUrl") ? v.get("thumbnailUrl").getAsString() : "",
                                v.has("telegramLink") ? v.get("telegramLink").getAsString() : "",
                                v.has("category") ? v.get("category").getAsString() : "General",
                                v.has("viewCount") ? v.get("viewCount").getAsInt() : 0);
                            item.createdAt = v.has("createdAt") ? v.get("createdAt").getAsString() : null;
                            videos.add(item);
                        }
                        // Chips are rebuilt from the freshly loaded categories before the grid is
                        // drawn.
                        buildCategoryChips();
                        refreshGrid();
                    } catch (Exception e) {
                        showError("Could not load videos.");
                    }
                });
            }

            @Override
            public void onError(String error) {
                handler.post(() -> showError("No connection. Could not load videos."));
            }
        });
    }

    /**
     * Hides the grid and shows the message in its place.
     */
    private void showError(String message) {
        videoGrid.setVisibility(View.GONE);
        emptyText.setText(message);
        emptyText.setVisibility(View.VISIBLE);
    }

    /**
     * Filters, then sorts, a copy of videos, so videos keeps server order. For example, search
     * "the" with the chip "Trending" keeps only Trending-category videos whose lowercased title
     * contains "the".
     */
    private void refreshGrid() {
        List<VideoItem> shown = new ArrayList<>();
        String query = searchQuery.toLowerCase();
        for (VideoItem v : videos) {
            // A video is skipped when a category is chosen and does not match it, ignoring case,
            // or when a query is set and the title is null or lacks it.
            if (!selectedCategory.equals("All") && !selectedCategory.equalsIgnoreCase(v.category)) continue;
            if (!query.isEmpty() && (v.title == null || !v.title.toLowerCase().contains(query))) continue;
            shown.add(v);
        }
        // Home falls through both branches and keeps the filtered server order.
        if (currentTab.equals("Trending")) {
            // Comparing b before a puts the most views first. List.sort is stable, so equal counts
            // keep server order.
            shown.sort((a, b) -> Integer.compare(b.viewCount, a.viewCount));
        } else if (currentTab.equals("New")) {
            // "yyyy-MM-dd HH:mm:ss" sorts as text; undated videos go last.
            shown.sort(Comparator.comparing((VideoItem v) -> v.createdAt,
                Comparator.nullsFirst(Comparator.<String>naturalOrder())).reversed());
        }
        // The adapter also receives the category, the query and the ad-free flag, read afresh on
        // every refresh.
        adapter.setItems(VideoAdapter.buildGalleryItems(shown, selectedCategory, searchQuery, AppConstants.isAdFree(this)));
    }

    /**
     * Rebuilt in full on every chip click so only the selected chip shows the red background and
     * white text. The order is "All", then the categories by their first appearance in videos.
     */
    private void buildCategoryChips() {
        categoryChips.removeAllViews();
        List<String> categories = new ArrayList<>();
        categories.add("All");
        // contains is case-sensitive, so two categories differing only in case get separate chips.
        for (VideoItem v : videos) if (!categories.contains(v.category)) categories.add(v.category);
        for (String cat : categories) {
            boolean on = cat.equals(selectedCategory);
            TextView chip = new TextView(this);
            chip.setText(cat);
            chip.setTextSize(12);
            chip.setTypeface(Typeface.DEFAULT_BOLD);
            chip.setTextColor(on ? Color.WHITE : AppConstants.TEXT_TERTIARY);
            chip.setPadding(AppConstants.dp(this, 14), AppConstants.dp(this, 6), AppConstants.dp(this, 14), AppConstants.dp(this, 6));
            GradientDrawable bg = new GradientDrawable();
            bg.setCornerRadius(AppConstants.dp(this, 16));
            bg.setColor(on ? AppConstants.RED : AppConstants.BG_ELEVATED);
            chip.setBackground(bg);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.setMargins(AppConstants.dp(this, 4), 0, AppConstants.dp(this, 4), 0);
            chip.setLayoutParams(lp);
            // cat is captured per chip, so each listener selects its own category, then redraws
            // the chips and the grid.
            chip.setOnClickListener(v -> {
                selectedCategory = cat;
                buildCategoryChips();
                refreshGrid();
            });
            categoryChips.addView(chip);
        }
    }

    /**
     * Rebuilt from scratch on each tab change so the nav marks currentTab as selected.
     */
    private void buildNav() {
        navContainer.removeAllViews();
        navContainer.addView(UIHelper.buildBottomNav(this, currentTab,
            AppConstants.NAV_TABS, AppConstants.NAV_ICONS, tab -> {
                // Only these three tabs change currentTab and re-sort the grid; the others start a
                // screen and keep the current tab highlighted.
                if (tab.equals("Home") || tab.equals("Trending") || tab.equals("New")) {
                    currentTab = tab;
                    buildNav();
                    refreshGrid();
                } else if (tab.equals("Upload")) {
                    // A signed-out user sends an empty token. The nickname falls back to "User"
                    // and is URL-encoded, so "Top Fan" becomes "Top%20Fan".
                    String tkn  = UserManager.getToken(this);
                    String nick = getSharedPreferences("viral_prefs", MODE_PRIVATE).getString("nickname", "User");
                    Intent i = new Intent(this, VideoPlayerActivity.class);
                    i.putExtra("videoUrl", ApiManager.BASE_URL + "upload.html?token="
                        + (tkn != null ? tkn : "") + "&nickname=" + Uri.encode(nick));
                    i.putExtra("title", "Upload Video");
                    startActivity(i);
                } else if (tab.equals("Profile")) {
                    startActivity(new Intent(this, ProfileActivity.class));
                }
            }));
    }

    /**
     * isUnlocked and cost come from the adapter. An unlocked card opens without a dialog or a
     * charge.
     */
    private void onVideoClick(VideoItem video, boolean isUnlocked, int cost) {
        if (isUnlocked) { openVideo(video); return; }
        new AlertDialog.Builder(this)
            .setTitle("🔓 Unlock " + video.category)
            .setMessage("Unlock this video for " + AppConstants.formatCoins(cost) + " coins?\n\n(Tip: Invite friends to earn coins!)")
            .setPositiveButton("Pay " + AppConstants.formatCoins(cost) + " Coins", (d, w) -> buyAndOpenVideo(video, cost))
            .setNegativeButton("Cancel", null)
            .show();
    }

    /**
     * The server charges first, and only then does the video open. Nothing is stored unless the
     * reply contains "success":true exactly, with no space after the colon.
     */
    private void buyAndOpenVideo(VideoItem video, int cost) {
        Toast.makeText(this, "Processing payment...", Toast.LENGTH_SHORT).show();
        ApiManager.spendCoins(UserManager.getToken(this), cost, new ApiManager.ApiCallback() {
            @Override
            public void onSuccess(String r) {
                handler.post(() -> {
                    // Any 2xx reply without that exact text is reported as not enough coins.
                    if (r.contains("\"success\":true")) {
                        // The unlock is stored under unlocked_<id> in UnlockedVideos before
                        // refreshGrid redraws the cards and the detail page opens.
                        getSharedPreferences("UnlockedVideos", MODE_PRIVATE).edit()
                            .putBoolean("unlocked_" + video.id, true).apply();
                        Toast.makeText(GalleryActivity.this, "✅ Unlocked!", Toast.LENGTH_LONG).show();
                        refreshGrid();
                        openVideo(video);
                    } else {
                        Toast.makeText(GalleryActivity.this, "❌ Not enough coins!", Toast.LENGTH_LONG).show();
                    }
                });
            }
            @Override
            public void onError(String e) {
                // On a network failure the unlock is not stored.
                handler.post(() -> Toast.makeText(GalleryActivity.this, "Network error.", Toast.LENGTH_SHORT).show());
            }
        });
    }

    /**
     * Each field travels as its own extra: viewCount as an int, the others as strings. createdAt
     * is not passed on.
     */
    private void openVideo(VideoItem v) {
        Intent intent = new Intent(this, VideoDetailActivity.class);
        intent.putExtra("videoId", v.id);
        intent.putExtra("title", v.title);
        intent.putExtra("description", v.description);
        intent.putExtra("thumbnailUrl", v.thumbnailUrl);
        intent.putExtra("telegramLink", v.telegramLink);
        intent.putExtra("category", v.category);
        intent.putExtra("viewCount", v.viewCount);
        startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops callbacks still queued from pending requests so they do not touch the views of a
        // destroyed activity. Requests already running still finish on their threads.
        handler.removeCallbacksAndMessages(null);
    }
}
