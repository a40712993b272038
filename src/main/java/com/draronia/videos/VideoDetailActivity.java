/*
 * Builds the detail screen for one video from Intent extras: a 16:9 hero thumbnail with a play
 * button, a meta row, an optional description, a reaction bar, comments, optional ad slots and a
 * horizontal strip of related videos. Every ApiManager callback posts its work through the shared
 * main-looper handler before touching views, and onDestroy clears isActive and drops anything
 * still queued. Related cards either reopen this activity with new extras or, when priced and not
 * yet unlocked in the "UnlockedVideos" preferences, offer a coin purchase that records the unlock
 * and then reopens. Playback first passes through ChannelChecker and then starts
 * VideoPlayerActivity. onCreate must read and default the extras before bindViews, because the
 * view builders call isEmpty on description and category.
 */
package com.draronia.videos;

import static com.draronia.videos.AppConstants.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class VideoDetailActivity extends Activity {
    /**
     * Filled from Intent extras in onCreate; title, description and category get defaults there,
     * while thumbnailUrl and telegramLink may stay null.
     */
    String title, description, thumbnailUrl, telegramLink, category;
    /**
     * Defaults to 0 when the extra is missing; the meta row shows a views label only above 0 and
     * shows "Popular" only above 100.
     */
    int viewCount; // from intent
    /**
     * Null when the extra is absent; in that case trackView is skipped and the related strip does
     * not exclude any entry as the current video.
     */
    String videoId; // video ID for API calls
    /**
     * Bound to the main looper so that network callbacks can update views on the UI thread;
     * onDestroy removes every callback still queued here.
     */
    Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Set to false in onDestroy; it is checked before the player is launched, before related
     * results are rendered and before card thumbnails are loaded.
     */
    boolean isActive = true;
    /**
     * Per-device record of purchased videos, keyed "unlocked_" + video id; buildRelatedCard reads
     * it and buyAndOpenVideo writes it.
     */
    SharedPreferences unlockPrefs;

    /**
     * Index i here lines up with reactionBtns[i], reactionCounts[i] and the i-th entry of the
     * server's "reactions" array; the loops hard-code 5, so changing this length means changing
     * them too.
     */
    static final String[] EMOJIS = { "\ud83d\udd25", "\ud83d\udc4d", "\u2764\ufe0f", "\ud83d\ude02", "\ud83e\udd2f" };
    /**
     * Filled by buildReactionsBar and later restyled in place by updateReactionsUI.
     */
    TextView[] reactionBtns = new TextView[5];
    TextView[] reactionCounts = new TextView[5];

    private int adCounter = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UIHelper.applyScreenSecurity(this);
        UIHelper.enableImmersiveMode(this);
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        getWindow().setNavigationBarColor(BG);
        // The extras are read before bindViews runs, because the view builders use these fields
        // directly.
        title = getIntent().getStringExtra("title");
        description = getIntent().getStringExtra("description");
        thumbnailUrl = getIntent().getStringExtra("thumbnailUrl");
        telegramLink = getIntent().getStringExtra("telegramLink");
        category = getIntent().getStringExtra("category");
        viewCount = getIntent().getIntExtra("viewCount", 0);
        videoId = getIntent().getStringExtra("videoId");
        // Defaults keep the later isEmpty calls and setText calls from receiving null.
        if (title == null)
            title = "Video";
        if (description == null)
            description = "";
        if (category == null)
            category = "";

        // Opened before bindViews, because related cards read it when the asynchronous
        // related-videos response arrives.
        unlockPrefs = getSharedPreferences("UnlockedVideos", MODE_PRIVATE);

        // Track view
        if (videoId != null)
            ApiManager.trackView(videoId);

        // A failure here is ignored so the screen still opens; setupAdSlot guards its own banner
        // calls in the same way.
        try {
            AdsManager.init(this);
        } catch (Exception e) {
        }



        // The layout must be set before bindViews, because that method looks views up by id.
        setContentView(R.layout.activity_video_detail);
        bindViews();
    }

    /**
     * Wires the static layout and adds the dynamic parts in order: hero, title, meta row,
     * description, reactions, comments, ads and related videos.
     */
    private void bindViews() {
        findViewById(R.id.backBtn).setOnClickListener(v -> finish());
        FrameLayout heroFrame = findViewById(R.id.heroFrame);
        int screenW = getResources().getDisplayMetrics().widthPixels;
        // Gives a 16:9 frame height from the screen width, e.g. 1080 px wide gives 1080*9/16 =
        // 607.5, truncated to 607 px.
        int thumbH = (int) (screenW * 9.0 / 16.0);
        heroFrame.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, thumbH));
        ImageView heroImg = findViewById(R.id.heroThumbnail);
        // For a null or empty URL no load is started and the image stays blank.
        if (thumbnailUrl != null && !thumbnailUrl.isEmpty())
            Glide.with(this).load(thumbnailUrl).diskCacheStrategy(DiskCacheStrategy.ALL).into(heroImg);
        UIHelper.addWatermark(heroFrame, this, Gravity.START | Gravity.BOTTOM, dp(this, 10), dp(this, 10));
        TextView playBtn = UIHelper.createPlayButton(this, 64, 22);
        playBtn.setElevation(dp(this, 8));
        playBtn.setOnClickListener(v -> UIHelper.animateBounce(v, () -> openWithAd(telegramLink)));
        heroFrame.addView(playBtn);
        ((TextView) findViewById(R.id.videoTitle)).setText(title);
        buildMetaRow();
        TextView watchBtn = findViewById(R.id.watchNowBtn);
        watchBtn.setOnClickListener(v -> UIHelper.animateBounce(v, () -> openWithAd(telegramLink)));
        // The description divider, header and text are switched to visible only when there is
        // text; with an empty description they keep the visibility the layout gives them.
        if (!description.isEmpty()) {
            findViewById(R.id.descDivider).setVisibility(View.VISIBLE);
            findViewById(R.id.descHeader).setVisibility(View.VISIBLE);
            TextView descTv = findViewById(R.id.descText);
            descTv.setText(description);
            descTv.setVisibility(View.VISIBLE);
        }

        // Reactions + Comments
        buildReactionsBar();
        // The bar is built first, because updateReactionsUI writes into the arrays that
        // buildReactionsBar fills.
        loadReactions();
        setupComments();



        // Ads
        if (!isAdFree(this)) {
            setupAdSlot(findViewById(R.id.adSlot1), true);
            setupAdSlot(findViewById(R.id.adSlot2), false);
        }
        loadRelatedVideos(findViewById(R.id.relatedContainer));
    }

    /**
     * Appends an optional category badge followed by a dot, an optional views label followed by a
     * dot, and always a status label; e.g. category "drama" with viewCount 250 gives "DRAMA", dot,
     * the formatted count with " views", dot, "Popular".
     */
    private void buildMetaRow() {
        LinearLayout metaRow = findViewById(R.id.metaRow);
        if (!category.isEmpty()) {
            TextView badge = new TextView(this);
            badge.setText(category.toUpperCase());
            badge.setTextSize(9);
            badge.setTypeface(Typeface.DEFAULT_BOLD);
            badge.setLetterSpacing(0.05f);
            badge.setPadding(dp(this, 10), dp(this, 3), dp(this, 10), dp(this, 3));
            GradientDrawable bg = new GradientDrawable();
            bg.setCornerRadius(dp(this, 4));
            // Index 0 is used as the badge background colour and index 1 as its text colour.
            final int[] colors = getCategoryColors(category);
            bg.setColor(colors[0]);
            badge.setTextColor(colors[1]);
            badge.setBackground(bg);
            metaRow.addView(badge);
            metaRow.addView(UIHelper.createMetaDot(this));
        }
        if (viewCount > 0) {
            TextView viewsTv = new TextView(this);
            viewsTv.setText(formatViews(viewCount) + " views");
            viewsTv.setTextColor(TEXT_MUTED);
            viewsTv.setTextSize(11);
            metaRow.addView(viewsTv);
            metaRow.addView(UIHelper.createMetaDot(this));
        }
        TextView statusLabel = new TextView(this);
        // The comparison is strict, so exactly 100 views still shows "New".
        statusLabel.setText(viewCount > 100 ? "Popular" : "New");
        statusLabel.setTextColor(TEXT_MUTED);
        statusLabel.setTextSize(11);
        metaRow.addView(statusLabel);
    }

    private void buildReactionsBar() {
        LinearLayout bar = findViewById(R.id.reactionsBar);
        // Each item has width 0 and weight 1, so the five items share the bar's width equally.
        for (int i = 0; i < 5; i++) {
            final int idx = i;
            LinearLayout item = new LinearLayout(this);
            item.setOrientation(LinearLayout.VERTICAL);
            item.setGravity(Gravity.CENTER);
            item.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            reactionBtns[i] = new TextView(this);
            reactionBtns[i].setText(EMOJIS[i]);
            reactionBtns[i].setTextSize(22);
            reactionBtns[i].setGravity(Gravity.CENTER);
            reactionBtns[i].setPadding(dp(this, 8), dp(this, 6), dp(this, 8), dp(this, 2));
            item.addView(reactionBtns[i]);
            reactionCounts[i] = new TextView(this);
            // Shows "0" only until the first response; updateReactionsUI shows an empty label for
            // a count of zero.
            reactionCounts[i].setText("0");
            reactionCounts[i].setTextColor(TEXT_DARK);
            reactionCounts[i].setTextSize(10);
            reactionCounts[i].setGravity(Gravity.CENTER);
            item.addView(reactionCounts[i]);
            // The tap plays a quick scale-up/scale-down and posts the reaction; counts change only
            // when the server reply is parsed, and errors are ignored, so a failed post leaves the
            // bar unchanged.
            reactionBtns[i].setOnClickListener(v -> {
                v.animate().scaleX(1.3f).scaleY(1.3f).setDuration(100)
                        .withEndAction(() -> v.animate().scaleX(1f).scaleY(1f).setDuration(150).start()).start();
                // Send reaction
                String tkn = UserManager.getToken(this);
                String body = "{\"token\":\"" + tkn + "\",\"video_id\":\"" + videoId
                        + "\",\"reaction\":\"" + EMOJIS[idx] + "\",\"action\":\"react\"}";
                // The reply is expected to have the same "reactions" shape as the get_reactions
                // response, so it reuses updateReactionsUI.
                ApiManager.post("api/user/comments.php", body, new ApiManager.ApiCallback() {
                    @Override
                    public void onSuccess(String r) {
                        handler.post(() -> updateReactionsUI(r));
                    }
                    @Override public void onError(String e) {}
                });
            });
            bar.addView(item);
        }
    }



    /**
     * Sets up the send handler and then triggers the first comment load; a successful post clears
     * the input and reloads the whole list.
     */
    private void setupComments() {
        EditText commentInput = findViewById(R.id.commentInput);
        TextView sendBtn = findViewById(R.id.sendCommentBtn);
        LinearLayout commentsList = findViewById(R.id.commentsList);

        sendBtn.setOnClickListener(v -> {
            String text = commentInput.getText().toString().trim();
            // Input that is empty after trimming is dropped without a request.
            if (text.isEmpty()) return;
            // Stays disabled until a success or error callback re-enables it, which blocks double
            // submits while a post is in flight.
            sendBtn.setEnabled(false);
            String tkn = UserManager.getToken(this);
            // Backslashes are escaped first so the backslashes added by later replacements are not
            // doubled, e.g. a"b becomes a\"b and a line break becomes \n.
            String safeText = text.replace("\\", "\\\\").replace("\"", "\\\"")
                    .replace("\n", "\\n").replace("\r", "\\r").replace("\t", "\\t");
            String body = "{\"token\":\"" + tkn + "\",\"video_id\":\"" + videoId
                    + "\",\"comment\":\"" + safeText + "\",\"action\":\"post_comment\"}";
            ApiManager.post("api/user/comments.php", body, new ApiManager.ApiCallback() {
                @Override
                public void onSuccess(String r) {
                    handler.post(() -> {
                        try {
                            JsonObject json = JsonParser.parseString(r).getAsJsonObject();
                            // Only a boolean true "success" counts as posted; otherwise the
                            // server's "error" text is shown, or "Error" when that field is
                            // missing.
                            if (json.has("success") && json.get("success").getAsBoolean()) {
                                commentInput.setText("");
                                loadComments(commentsList);
                            } else {
                                String err = json.has("error") ? json.get("error").getAsString() : "Error";
                                Toast.makeText(VideoDetailActivity.this, err, Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception e) {
                            Toast.makeText(VideoDetailActivity.this, "Error", Toast.LENGTH_SHORT).show();
                        }
                        // Runs after both branches and after a parse failure, so the button is
                        // always usable again.
                        sendBtn.setEnabled(true);
                    });
                }
                @Override
                public void onError(String e) {
                    handler.post(() -> { sendBtn.setEnabled(true);
                        Toast.makeText(VideoDetailActivity.this, "Network error", Toast.LENGTH_SHORT).show(); });
                }
            });
        });

        // Initial fetch; it runs once when bindViews runs.
        loadComments(commentsList);
    }

    /**
     * slim selects the slim banner (used for the first slot) and otherwise the main banner; the
     * slot is made visible and the wrapper added even if the banner call throws.
     */
    private void setupAdSlot(LinearLayout slot, boolean slim) {
        slot.setVisibility(View.VISIBLE);
        LinearLayout wrapper = UIHelper.createAdSlotWrapper(this);
        LinearLayout inner = UIHelper.getAdSlotInner(wrapper);
        try {
            if (slim)
                AdsManager.showSlimBanner(this, inner);
            else
                AdsManager.showMainBanner(this, inner);
        } catch (Exception e) {
        }
        slot.addView(wrapper);
    }

    /**
     * ChannelChecker decides asynchronously; the player starts only for a member while this
     * activity is still active, and link may be null when the extra was absent.
     */
    private void openWithAd(String link) {
        ChannelChecker.checkAndProceed(this, (isMember) -> {
            if (!isMember || !isActive) return;
            Intent player = new Intent(this, VideoPlayerActivity.class);
            player.putExtra("videoUrl", link);
            player.putExtra("title", title);
            player.putExtra("thumbnailUrl", thumbnailUrl);
            player.putExtra("videoId", videoId);
            startActivity(player);
        });
    }

    /**
     * Spends coins on the server; on success it marks vid unlocked locally and reopens this screen
     * with the card's data, replacing the current one.
     */
    private void buyAndOpenVideo(String vid, int cost, String vTitle, String vDesc, String vThumb, String vLink, String vCat, int vViews) {
        Toast.makeText(this, "Processing payment...", Toast.LENGTH_SHORT).show();
        String token = UserManager.getToken(this);
        ApiManager.spendCoins(token, cost, new ApiManager.ApiCallback() {
            @Override
            public void onSuccess(String r) {
                handler.post(() -> {
                    // Success is a plain substring match, so a reply like "success": true (with a
                    // space) counts as failure, and every non-success reply shows the
                    // not-enough-coins message.
                    if (r.contains("\"success\":true")) {
                        // apply writes to disk asynchronously but updates the in-memory
                        // preferences at once, so the reopened screen already sees the video as
                        // unlocked.
                        unlockPrefs.edit().putBoolean("unlocked_" + vid, true).apply();
                        Toast.makeText(VideoDetailActivity.this, "✅ Unlocked!", Toast.LENGTH_LONG).show();
                        
                        // Reopen this screen for the unlocked video
                        Intent intent = new Intent(VideoDetailActivity.this, VideoDetailActivity.class);
                        intent.putExtra("videoId", vid);
                        intent.putExtra("title", vTitle);
                        intent.putExtra("description", vDesc);
                        intent.putExtra("thumbnailUrl", vThumb);
                        intent.putExtra("telegramLink", vLink);
                        intent.putExtra("category", vCat);
                        intent.putExtra("viewCount", vViews);
                        startActivity(intent);
                        // Finishing keeps the old detail screen off the back stack.
                        finish();
                    } else {
                        Toast.makeText(VideoDetailActivity.this, "❌ Not enough coins!", Toast.LENGTH_LONG).show();
                    }
                });
            }
            @Override
            public void onError(String e) {
                handler.post(() -> Toast.makeText(VideoDetailActivity.this, "Network error.", Toast.LENGTH_SHORT).show());
            }
        });
    }

    /**
     * Sends an empty token when none is stored; network errors leave the bar at its initial
     * values.
     */
    private void loadReactions() {
        String tkn = UserManager.getToken(this);
        ApiManager.get("api/user/comments.php?action=get_reactions&video_id=" + videoId
                + "&token=" + (tkn != null ? tkn : ""), new ApiManager.ApiCallback() {
            @Override public void onSuccess(String r) { handler.post(() -> updateReactionsUI(r)); }
            @Override public void onError(String e) {}
        });
    }

    /**
     * Restyles each reaction slot from the response: the count (blank when zero), red text, full
     * opacity and 1.1 scale when the user reacted, and muted styling otherwise; e.g.
     * {"count":3,"user_reacted":true} shows a red "3".
     */
    private void updateReactionsUI(String response) {
        try {
            JsonObject json = JsonParser.parseString(response).getAsJsonObject();
            JsonArray reactions = json.getAsJsonArray("reactions");
            if (reactions == null) return;
            // At most five entries are read, in EMOJIS order; a shorter array leaves the remaining
            // slots untouched.
            for (int i = 0; i < Math.min(reactions.size(), 5); i++) {
                JsonObject r = reactions.get(i).getAsJsonObject();
                // A missing "count" throws here, and the catch then skips the remaining slots,
                // leaving them as they were.
                int count = r.get("count").getAsInt();
                boolean userReacted = r.has("user_reacted") && r.get("user_reacted").getAsBoolean();
                reactionCounts[i].setText(count > 0 ? String.valueOf(count) : "");
                reactionCounts[i].setTextColor(userReacted ? RED : TEXT_DARK);
                reactionBtns[i].setAlpha(userReacted ? 1f : 0.7f);
                reactionBtns[i].setScaleX(userReacted ? 1.1f : 1f);
                reactionBtns[i].setScaleY(userReacted ? 1.1f : 1f);
            }
        } catch (Exception e) {}
    }



    /**
     * Fetches without a token; on error the list keeps whatever it showed before.
     */
    private void loadComments(LinearLayout container) {
        ApiManager.get("api/user/comments.php?action=get_comments&video_id=" + videoId,
                new ApiManager.ApiCallback() {
                    @Override public void onSuccess(String r) { handler.post(() -> renderComments(r, container)); }
                    @Override public void onError(String e) {}
                });
    }

    /**
     * Clears the container and rebuilds one bordered card per comment, or shows a placeholder when
     * there are none; a malformed entry throws into the catch and leaves the cards built up to
     * that point.
     */
    private void renderComments(String response, LinearLayout container) {
        try {
            JsonObject json = JsonParser.parseString(response).getAsJsonObject();
            JsonArray comments = json.getAsJsonArray("comments");
            container.removeAllViews();
            if (comments == null || comments.size() == 0) {
                TextView empty = new TextView(this);
                empty.setText("No comments yet — be the first!");
                empty.setTextColor(TEXT_DARK);
                empty.setTextSize(11);
                empty.setGravity(Gravity.CENTER);
                empty.setPadding(0, dp(this, 8), 0, dp(this, 8));
                container.addView(empty);
                return;
            }
            // Read once per render; the delete control appears only when the viewer is an admin
            // and the comment has a positive id.
            boolean isAdmin = isAdmin(this);
            for (int i = 0; i < comments.size(); i++) {
                JsonObject c = comments.get(i).getAsJsonObject();
                String nick = c.has("nickname") ? c.get("nickname").getAsString() : "User";
                String text = c.has("comment") ? c.get("comment").getAsString() : "";
                boolean commentIsAdmin = c.has("is_admin") && c.get("is_admin").getAsBoolean();
                int commentId = c.has("id") ? c.get("id").getAsInt() : 0;

                LinearLayout commentRow = new LinearLayout(this);
                commentRow.setOrientation(LinearLayout.VERTICAL);
                commentRow.setPadding(dp(this, 10), dp(this, 8), dp(this, 10), dp(this, 8));
                GradientDrawable cBg = new GradientDrawable();
                cBg.setCornerRadius(dp(this, 10));
                cBg.setColor(CARD_BG);
                // Comments flagged is_admin get the RED_GLOW border instead of BORDER.
                cBg.setStroke(1, commentIsAdmin ? RED_GLOW : BORDER);
                commentRow.setBackground(cBg);
                LinearLayout.LayoutParams crLp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                crLp.bottomMargin = dp(this, 4);
                commentRow.setLayoutParams(crLp);

                // Nickname row with admin badge + delete button
                LinearLayout nameRow = new LinearLayout(this);
                nameRow.setOrientation(LinearLayout.HORIZONTAL);
                nameRow.setGravity(Gravity.CENTER_VERTICAL);

                TextView nickTv = new TextView(this);
                nickTv.setText(nick);
                nickTv.setTextColor(Color.WHITE);
                nickTv.setTextSize(11);
                nickTv.setTypeface(Typeface.DEFAULT_BOLD);
                nameRow.addView(nickTv);

                if (commentIsAdmin) {
                    TextView adminTag = new TextView(this);
                    adminTag.setText(" 🛡 ADMIN");
                    adminTag.setTextColor(RED);
                    adminTag.setTextSize(8);
                    adminTag.setTypeface(Typeface.DEFAULT_BOLD);
                    nameRow.addView(adminTag);
                }

                // The weighted spacer pushes the time and the delete control to the right edge.
                View spacer = new View(this);
                spacer.setLayoutParams(new LinearLayout.LayoutParams(0, 1, 1));
                nameRow.addView(spacer);

                TextView timeTv = new TextView(this);
                // A missing created_at passes "" to formatTimeAgo, whose parse then fails, so the
                // label is empty.
                timeTv.setText(formatTimeAgo(c.has("created_at") ? c.get("created_at").getAsString() : ""));
                timeTv.setTextColor(TEXT_HINT);
                timeTv.setTextSize(9);
                nameRow.addView(timeTv);

                // Admin delete button
                if (isAdmin && commentId > 0) {
                    TextView delBtn = new TextView(this);
                    delBtn.setText(" ✕");
                    delBtn.setTextColor(TEXT_DARK);
                    delBtn.setTextSize(12);
                    delBtn.setPadding(dp(this, 8), 0, 0, 0);
                    final int deleteId = commentId;
                    delBtn.setOnClickListener(v -> deleteComment(deleteId, container));
                    nameRow.addView(delBtn);
                }
                commentRow.addView(nameRow);

                // Comment text
                TextView commentTv = new TextView(this);
                commentTv.setText(text);
                commentTv.setTextColor(TEXT_SECONDARY);
                commentTv.setTextSize(12);
                commentTv.setPadding(0, dp(this, 3), 0, 0);
                commentRow.addView(commentTv);

                container.addView(commentRow);
            }
        } catch (Exception e) {}
    }

    /**
     * Sends the delete request and always reloads the list afterwards, whether or not the reply
     * contains "\"success\":true".
     */
    private void deleteComment(int commentId, LinearLayout container) {
        String tkn = UserManager.getToken(this);
        String body = "{\"token\":\"" + tkn + "\",\"comment_id\":" + commentId + ",\"action\":\"delete_comment\"}";
        ApiManager.post("api/user/comments.php", body, new ApiManager.ApiCallback() {
            @Override public void onSuccess(String r) {
                handler.post(() -> {
                    Toast.makeText(VideoDetailActivity.this, r.contains("\"success\":true")
                            ? "Comment deleted" : "Comment not deleted", Toast.LENGTH_SHORT).show();
                    loadComments(container);
                });
            }
            @Override public void onError(String e) {
                handler.post(() -> Toast.makeText(VideoDetailActivity.this, "Network error", Toast.LENGTH_SHORT).show());
            }
        });
    }

    /**
     * Turns "yyyy-MM-dd HH:mm:ss" into a coarse age, parsed in the device's default time zone;
     * e.g. 90 minutes gives "1h" and 3000 minutes gives 50 hours, which gives "2d". A future time
     * gives a negative value and shows "now", and an unparseable string gives "".
     */
    private String formatTimeAgo(String dateStr) {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            Date date = sdf.parse(dateStr);
            long mins = (System.currentTimeMillis() - date.getTime()) / 60000;
            if (mins < 1) return "now";
            if (mins < 60) return mins + "m";
            long hrs = mins / 60;
            if (hrs < 24) return hrs + "h";
            return (hrs / 24) + "d";
        } catch (Exception e) { return ""; }
    }

    /**
     * Fetches the full video list and shows up to eight cards other than the current video in one
     * horizontal row, or a text message when there are none or when parsing or the network fails.
     */
    private void loadRelatedVideos(LinearLayout container) {
        ApiManager.fetchVideos(new ApiManager.ApiCallback() {
            @Override
            public void onSuccess(String response) {
                handler.post(() -> {
                    if (!isActive || isDestroyed()) return;
                    try {
                        JsonObject json = JsonParser.parseString(response).getAsJsonObject();
                        JsonArray arr = json.getAsJsonArray("videos");
                        container.removeAllViews();
                        HorizontalScrollView scroll = new HorizontalScrollView(VideoDetailActivity.this);
                        scroll.setHorizontalScrollBarEnabled(false);
                        LinearLayout row = new LinearLayout(VideoDetailActivity.this);
                        row.setOrientation(LinearLayout.HORIZONTAL);
                        int count = 0;
                        // count grows only for added cards, so skipping the current video lets the
                        // scan read one entry further, e.g. up to index 8 when the current video
                        // sits at index 2.
                        for (int i = 0; i < arr.size() && count < 8; i++) {
                            JsonObject v = arr.get(i).getAsJsonObject();
                            // "id" and "title" are read without has checks; if either is missing,
                            // the catch replaces the whole strip with the error text.
                            String vid = v.get("id").getAsString();
                            if (videoId != null && vid.equals(videoId)) continue;
                            row.addView(buildRelatedCard(vid, v.get("title").getAsString(),
                                    v.has("thumbnailUrl") ? v.get("thumbnailUrl").getAsString() : "",
                                    v.has("telegramLink") ? v.get("telegramLink").getAsString() : "",
                                    v.has("category") ? v.get("category").getAsString() : "General",
                                    v.has("description") ? v.get("description").getAsString() : "",
                                    v.has("viewCount") ? v.get("viewCount").getAsInt() : 0));
                            count++;
                        }
                        // Zero cards means either an empty list or a list holding only the current
                        // video.
                        if (count == 0) {
                            TextView empty = new TextView(VideoDetailActivity.this);
                            empty.setText("No other videos yet.");
                            empty.setTextColor(TEXT_DARK);
                            empty.setTextSize(11);
                            container.addView(empty);
                        } else {
                            scroll.addView(row);
                            container.addView(scroll);
                        }
                    } catch (Exception e) {
                        container.removeAllViews();
                        TextView err = new TextView(VideoDetailActivity.this);
                        err.setText("Could not load related videos.");
                        err.setTextColor(TEXT_DARK);
                        err.setTextSize(11);
                        container.addView(err);
                    }
                });
            }

            @Override
            public void onError(String error) {
                handler.post(() -> {
                    container.removeAllViews();
                    TextView err = new TextView(VideoDetailActivity.this);
                    err.setText("No connection.");
                    err.setTextColor(TEXT_DARK);
                    err.setTextSize(11);
                    container.addView(err);
                });
            }
        });
    }

    /**
     * Builds a 120x165 dp card, layered bottom to top as thumbnail, watermark, gradient, category
     * tag, then a lock overlay or a play button, then the title.
     */
    private View buildRelatedCard(String vid, String vTitle, String vThumb, String vLink, String vCat, String vDesc, int vViews) {
        FrameLayout card = new FrameLayout(this);
        LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(dp(this, 120), dp(this, 165));
        clp.setMargins(0, 0, dp(this, 8), 0);
        card.setLayoutParams(clp);
        UIHelper.applyRoundedClip(card, 10, this);
        card.setBackgroundColor(CARD_BG);

        ImageView img = new ImageView(this);
        img.setScaleType(ImageView.ScaleType.CENTER_CROP);
        img.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        card.addView(img);
        if (vThumb != null && !vThumb.isEmpty() && isActive && !isDestroyed())
            Glide.with(this).load(vThumb).diskCacheStrategy(DiskCacheStrategy.ALL).into(img);

        UIHelper.addWatermark(card, this, Gravity.START | Gravity.BOTTOM, dp(this, 4), dp(this, 4));
        card.addView(UIHelper.createGradientOverlay(this, 70));
        card.addView(UIHelper.createCategoryTag(this, vCat, Gravity.END | Gravity.TOP, dp(this, 4), dp(this, 4)));

        int cost = getVideoCost(vCat);
        // A card is locked when its category has a positive cost and this device has no unlock
        // flag for its id; the flag is read once here, so an open screen does not relock or unlock
        // cards afterwards.
        boolean isLocked = cost > 0 && !unlockPrefs.getBoolean("unlocked_" + vid, false);

        if (isLocked) {
            View lockOv = new View(this);
            lockOv.setBackgroundColor(OVERLAY_LIGHT);
            lockOv.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            card.addView(lockOv);
            LinearLayout lockCenter = new LinearLayout(this);
            lockCenter.setOrientation(LinearLayout.VERTICAL);
            lockCenter.setGravity(Gravity.CENTER);
            lockCenter.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            TextView lockIcon = new TextView(this);
            lockIcon.setText("🔒");
            lockIcon.setTextSize(20);
            lockIcon.setGravity(Gravity.CENTER);
            lockCenter.addView(lockIcon);
            TextView lockCost = new TextView(this);
            lockCost.setText(formatCoins(cost) + " coins");
            lockCost.setTextColor(GOLD);
            lockCost.setTextSize(8);
            lockCost.setTypeface(Typeface.DEFAULT_BOLD);
            lockCost.setGravity(Gravity.CENTER);
            lockCenter.addView(lockCost);
            card.addView(lockCenter);
        } else {
            TextView play = UIHelper.createPlayButton(this, 28, 10);
            play.setAlpha(0.85f);
            card.addView(play);
        }

        TextView t = new TextView(this);
        t.setText(vTitle);
        t.setTextColor(Color.WHITE);
        t.setTextSize(9);
        t.setTypeface(Typeface.DEFAULT_BOLD);
        t.setMaxLines(2);
        t.setPadding(dp(this, 6), 0, dp(this, 6), dp(this, 6));
        t.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        card.addView(t);

        // A locked card opens a confirmation dialog whose pay button runs buyAndOpenVideo; an
        // unlocked card reopens this activity with the card's extras and finishes the current one.
        card.setOnClickListener(v -> UIHelper.animateBounce(card, () -> {
            if (isLocked) {
                new AlertDialog.Builder(this)
                        .setTitle("🔓 Unlock " + vCat)
                        .setMessage("Unlock this video for " + formatCoins(cost) + " coins?\n\n(Tip: Invite friends to earn coins!)")
                        .setPositiveButton("Pay " + formatCoins(cost) + " Coins", (d, w) -> buyAndOpenVideo(vid, cost, vTitle, vDesc, vThumb, vLink, vCat, vViews))
                        .setNegativeButton("Cancel", null)
                        .show();
                return;
            }
            Intent intent = new Intent(this, VideoDetailActivity.class);
            intent.putExtra("videoId", vid);
            intent.putExtra("title", vTitle);
            intent.putExtra("description", vDesc);
            intent.putExtra("thumbnailUrl", vThumb);
            intent.putExtra("telegramLink", vLink);
            intent.putExtra("category", vCat);
            intent.putExtra("viewCount", vViews);
            startActivity(intent);
            finish();
        }));
        return card;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        isActive = false;
        handler.removeCallbacksAndMessages(null);
    }
}
