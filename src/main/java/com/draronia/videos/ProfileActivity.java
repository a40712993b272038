/*
 * Builds the profile screen, which shows coins, invites, streak, badges, a referral link, a
 * leaderboard and a weekly countdown across four switchable tab panels, with a bottom navigation
 * bar. onCreate binds views and wires listeners first, then asks the server for the profile and
 * leaderboard and starts a countdown that ticks once a second. Every ApiManager reply and every
 * countdown tick goes through one main-looper handler before it touches a view, and onDestroy
 * clears that handler. parseProfileResponse is the one place that refreshes the coin, avatar,
 * referral, claim, ad-free and VIP state, so the reward, claim and purchase flows call
 * loadServerProfile again after they succeed. Several server values are also copied into the
 * viral_prefs SharedPreferences.
 */
package com.draronia.videos;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.Random;
import java.util.TimeZone;

public class ProfileActivity extends Activity {

    /**
     * Main-looper handler shared by every network callback and by the countdown tick, so their
     * view updates run on the UI thread. onDestroy removes everything still queued on it.
     */
    Handler handler = new Handler(Looper.getMainLooper());

    TextView coinsValTv, invitesValTv, streakValTv, refCodeTv, countdownTimerTv, adFreeBtn;
    TextView vipStatusTv, vipBuyBtn, vipUploadBtn, streakLabel, nicknameTv;
    TextView[] tabBtns;
    LinearLayout[] tabContainers;
    LinearLayout leaderboardList, badgeRow;
    Button claimBtn;
    TextView initialAvatarTv;
    ImageView avatarImageView;
    /**
     * Countdown tick that reposts itself every second. It is kept in a field so onDestroy can
     * remove it by reference.
     */
    Runnable timerRunnable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UIHelper.applyScreenSecurity(this);
        UIHelper.enableImmersiveMode(this);
        setContentView(R.layout.activity_profile);

        // bindViews must run first because setupAvatar, the tab setup methods and the loaders all
        // read the fields it fills.
        bindViews();
        setupAvatar();
        setupTabs();
        setupRewardsTab();
        setupEarnTab();
        setupVipTab();
        setupSettingsTab();
        setupBottomNav();

        // The three asynchronous starts come last, after every field and listener exists, because
        // their callbacks write straight into those fields.
        loadServerProfile();
        loadLeaderboard();
        startAirdropCountdown();
    }

    private void bindViews() {
        findViewById(R.id.backBtn).setOnClickListener(v -> finish());

        nicknameTv      = findViewById(R.id.nicknameTv);
        badgeRow        = findViewById(R.id.badgeRow);
        streakLabel     = findViewById(R.id.streakLabel);
        initialAvatarTv = findViewById(R.id.initialAvatarTv);
        avatarImageView = findViewById(R.id.avatarImageView);
        coinsValTv      = findViewById(R.id.coinsValue);
        invitesValTv    = findViewById(R.id.invitesValue);
        streakValTv     = findViewById(R.id.streakValue);
        refCodeTv       = findViewById(R.id.refCodeTv);
        leaderboardList = findViewById(R.id.leaderboardList);
        countdownTimerTv= findViewById(R.id.countdownTimer);
        adFreeBtn       = findViewById(R.id.adFreeBtn);
        vipStatusTv     = findViewById(R.id.vipStatusTv);
        vipBuyBtn       = findViewById(R.id.vipBuyBtn);
        vipUploadBtn    = findViewById(R.id.vipUploadBtn);
        claimBtn        = findViewById(R.id.claimDailyBtn);

        // The header shows the locally stored nickname and streak at once. A later profile load
        // stores the server nickname in viral_prefs but does not redraw this text.
        String nick = UserManager.getNickname(this);
        nicknameTv.setText(nick);
        // An empty nickname shows a question mark. Otherwise the first character is shown
        // upper-cased, so "zed" gives "Z".
        initialAvatarTv.setText(nick.length() > 0 ? nick.substring(0, 1).toUpperCase() : "?");
        streakLabel.setText("🔥 " + UserManager.getStreak(this) + " day streak");
        streakValTv.setText(String.valueOf(UserManager.getStreak(this)));

        TextView appInfoText = findViewById(R.id.appInfoText);
        // The null check lets a layout that lacks the info text still bind without a crash.
        if (appInfoText != null) {
            appInfoText.setText(
                "Viral Videos V13 — Netflix Edition\nPowered by Telegram"
            );
        }
    }

    // ── AVATAR WITH GLOW RING ─────────────────────────────────────────────────
    private void setupAvatar() {
        FrameLayout avatarContainer = findViewById(R.id.avatarContainer);
        final View avatarGlowRing = findViewById(R.id.avatarGlowRing);

        // Glow ring color based on SharedPreferences
        int c1 = getSharedPreferences("viral_prefs", MODE_PRIVATE)
            .getInt("avatar_color1", AppConstants.RED);
        int c2 = getSharedPreferences("viral_prefs", MODE_PRIVATE)
            .getInt("avatar_color2", AppConstants.RED_DARK);

        // Setup Avatar Background
        GradientDrawable avatarBg = new GradientDrawable(
            GradientDrawable.Orientation.TL_BR, new int[]{c1, c2});
        avatarBg.setShape(GradientDrawable.OVAL);
        initialAvatarTv.setBackground(avatarBg);

        // Setup Glow Ring
        GradientDrawable ringBg = new GradientDrawable();
        ringBg.setShape(GradientDrawable.OVAL);
        // The ring uses only the first colour, at alpha 60 out of 255 (about a quarter opacity),
        // with a 2 dp stroke.
        ringBg.setStroke(AppConstants.dp(this, 2), Color.argb(60, Color.red(c1), Color.green(c1), Color.blue(c1)));
        avatarGlowRing.setBackground(ringBg);

        // Pulse animation on glow ring
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(avatarGlowRing, "scaleX", 1f, 1.15f, 1f);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(avatarGlowRing, "scaleY", 1f, 1.15f, 1f);
        scaleX.setRepeatCount(ObjectAnimator.INFINITE);
        scaleY.setRepeatCount(ObjectAnimator.INFINITE);
        scaleX.setDuration(2500);
        scaleY.setDuration(2500);
        scaleX.start();
        scaleY.start();
        UIHelper.cancelOnDetach(avatarGlowRing, scaleX, scaleY);

        // Setup Actual Image Avatar (Circular)
        avatarImageView.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                outline.setOval(0, 0, view.getWidth(), view.getHeight());
            }
        });
        avatarImageView.setClipToOutline(true);

        // Tapping the avatar opens the same picker as the settings button.
        avatarContainer.setOnClickListener(v -> pickProfilePicture());
    }

    // ── TABS ──────────────────────────────────────────────────────────────────
    private void setupTabs() {
        // Buttons and panels are matched by index, so both arrays must keep the same order and
        // length for switchTab to pair them.
        tabBtns = new TextView[]{
            findViewById(R.id.tabRewards), findViewById(R.id.tabEarn),
            findViewById(R.id.tabVip),     findViewById(R.id.tabSettings)
        };
        tabContainers = new LinearLayout[]{
            findViewById(R.id.rewardsTab), findViewById(R.id.earnTab),
            findViewById(R.id.vipTab),     findViewById(R.id.settingsTab)
        };
        for (int i = 0; i < tabBtns.length; i++) {
            // Copied into a final local because the lambda can't capture the changing loop
            // variable.
            final int idx = i;
            tabBtns[i].setOnClickListener(v -> {
                UIHelper.animateButtonPress(v);
                switchTab(idx);
            });
        }
    }

    /**
     * Shows only the panel at index active and hides the others with GONE, so hidden panels take
     * no space. For example, switchTab(2) shows the VIP panel. Nothing calls this during setup, so
     * the first visible tab comes from the layout.
     */
    private void switchTab(int active) {
        for (int j = 0; j < tabBtns.length; j++) {
            boolean on = j == active;
            tabBtns[j].setBackgroundResource(
                on ? R.drawable.bg_profile_tab_active : R.drawable.bg_profile_tab_inactive);
            tabBtns[j].setTextColor(on ? 0xFFFFFFFF : 0xFF666666);
            tabBtns[j].setElevation(on ? AppConstants.dp(this, 4) : 0);
            tabBtns[j].setAlpha(on ? 1f : 0.7f);
            tabContainers[j].setVisibility(on ? View.VISIBLE : View.GONE);
        }
    }

    // ── REWARDS TAB ───────────────────────────────────────────────────────────
    private void setupRewardsTab() {
        TextView watchAdBtn = findViewById(R.id.watchAdBtn);
        // The button stays disabled from the tap until the coin request reports back. Both
        // outcomes restore its label.
        watchAdBtn.setOnClickListener(v -> {
            watchAdBtn.setEnabled(false);
            watchAdBtn.setText("LOADING AD...");
            // Initialization errors are swallowed so showRewarded is still attempted.
            try { 
                AdsManager.init(this); 
            } catch (Exception ignored) {}
            
            // This lambda runs when a reward is granted, and only then is the server asked for 2
            // coins. Only a successful reply plays the coin animation and reloads the profile.
            AdsManager.showRewarded(this, () -> {
                watchAdBtn.setText("ADDING COINS...");
                String token = UserManager.getToken(this);
                ApiManager.addCoins(token, 2, new ApiManager.ApiCallback() {
                    public void onSuccess(String r) {
                        // ApiManager callbacks are posted to the handler before touching views
                        // because they may arrive off the main thread.
                        handler.post(() -> {
                            CoinAnimation.show(ProfileActivity.this, 2, "🎬 Watch Ad Reward");
                            watchAdBtn.setEnabled(true);
                            watchAdBtn.setText("▶  WATCH AD (+2 COINS)");
                            loadServerProfile();
                        });
                    }
                    public void onError(String e) {
                        handler.post(() -> {
                            watchAdBtn.setEnabled(true);
                            watchAdBtn.setText("▶  WATCH AD (+2 COINS)");
                        });
                    }
                });
            });
        });

        findViewById(R.id.earnCoinsBtn).setOnClickListener(v -> {
            UIHelper.animateButtonPress(v);
            String tkn = UserManager.getToken(this);
            // A missing token becomes an empty query value rather than the text null.
            openInWebView(ApiManager.BASE_URL + "earn/?token=" + (tkn != null ? tkn : ""), "Earn Coins");
        });

        findViewById(R.id.uploadVideoBtn).setOnClickListener(v -> {
            UIHelper.animateButtonPress(v);
            String tkn = UserManager.getToken(this);
            String nick = getSharedPreferences("viral_prefs", MODE_PRIVATE).getString("nickname", "User");
            // The nickname is URI-encoded. The token is appended as it is.
            openInWebView(ApiManager.BASE_URL + "upload.html?token=" + (tkn != null ? tkn : "") + "&nickname=" + Uri.encode(nick), "Upload Video");
        });

        String[] affLinks = {
            "https://partner-one.example/?pid=00000000",
            "http://partner-two.example/?referralCode=example"
        };
        // One of the two partner links is picked once, when the screen is created. Every tap
        // during this screen's life opens that same link.
        String rand = affLinks[new Random().nextInt(affLinks.length)];
        findViewById(R.id.affiliateBtn).setOnClickListener(v -> {
            UIHelper.animateButtonPress(v);
            try {
                // When no external app can handle the link, it opens in the in-app viewer instead.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(rand)));
            } catch (Exception e) {
                openInWebView(rand, "Register & Earn");
            }
        });

        findViewById(R.id.spinBtn).setOnClickListener(v -> {
            String tkn = UserManager.getToken(this);
            openInWebView("https://rewards.example/spin.html?token=" + tkn, "Spin the Wheel");
        });

        claimBtn.setOnClickListener(v -> claimDailyReward());
    }

    // ── EARN TAB ──────────────────────────────────────────────────────────────
    private void setupEarnTab() {
        // A failure to open the channel only shows a toast. Unlike the partner link, there is no
        // in-app fallback.
        findViewById(R.id.tgChannelCard).setOnClickListener(v -> {
            try { 
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://t.me/+ExampleInvite"))); 
            } catch (Exception e) { 
                Toast.makeText(this, "Failed to open link", Toast.LENGTH_SHORT).show(); 
            }
        });

        findViewById(R.id.copyRefBtn).setOnClickListener(v -> {
            // The referral text view also holds status text until parseProfileResponse writes a
            // link, so its contents are checked before copying.
            String link = refCodeTv.getText().toString();
            if (isLinkNotReady(link)) return;
            ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            cm.setPrimaryClip(ClipData.newPlainText("ref_link", link));
            Toast.makeText(this, "Link Copied!", Toast.LENGTH_SHORT).show();
        });

        findViewById(R.id.shareRefBtn).setOnClickListener(v -> {
            String link = refCodeTv.getText().toString();
            if (isLinkNotReady(link)) return;
            String promo = "🔥 Pare pumasok ka dito bilis! Dami leaks kanina ko pa pinapanood. Hahaha!\n\n";
            try {
                // Both the link and the message are URL-encoded into a share URL opened with
                // ACTION_VIEW. The catch covers both an encoding failure and a missing handler.
                String tgUrl = "https://t.me/share/url?url=" + URLEncoder.encode(link, "UTF-8")
                               + "&text=" + URLEncoder.encode(promo, "UTF-8");
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(tgUrl)));
            } catch (Exception e) {
                Toast.makeText(this, "Failed to open Telegram", Toast.LENGTH_SHORT).show();
            }
        });
    }

    // ── VIP TAB ───────────────────────────────────────────────────────────────
    private void setupVipTab() {
        // This listener is removed by parseProfileResponse once the server reports an active VIP.
        vipBuyBtn.setOnClickListener(v -> openInWebView("https://rewards.example/pay.html", "VIP Payment - ₱499/month"));
        vipUploadBtn.setOnClickListener(v -> {
            String tkn = UserManager.getToken(this);
            openInWebView("https://rewards.example/upload.html?token=" + tkn, "Upload Video");
        });
        adFreeBtn.setOnClickListener(v -> buyAdFreePass());
    }

    // ── SETTINGS TAB ──────────────────────────────────────────────────────────
    private void setupSettingsTab() {
        findViewById(R.id.changePicBtn).setOnClickListener(v -> pickProfilePicture());

        findViewById(R.id.logoutBtn).setOnClickListener(v -> {
            // Local user state is cleared first; then the login screen opens and this screen
            // finishes, so it is no longer on the back stack.
            UserManager.logout(this);
            startActivity(new Intent(this, LoginActivity.class));
            finish();
        });
    }

    // ── BOTTOM NAV ────────────────────────────────────────────────────────────
    private void setupBottomNav() {
        LinearLayout navContainer = findViewById(R.id.bottomNavContainer);
        // Builds the nav with Profile marked active. The three feed tabs open the gallery without
        // animation and close this screen. Upload opens the upload page, and any other tab does
        // nothing.
        LinearLayout nav = UIHelper.buildBottomNav(this, "Profile",
            AppConstants.NAV_TABS, AppConstants.NAV_ICONS, tab -> {
                if (tab.equals("Home") || tab.equals("Trending") || tab.equals("New")) {
                    Intent i = new Intent(ProfileActivity.this, GalleryActivity.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(i);
                    // Zeroes the transition for the gallery launch just made, to match the
                    // no-animation flag.
                    overridePendingTransition(0, 0);
                    finish();
                } else if (tab.equals("Upload")) {
                    String tkn  = UserManager.getToken(this);
                    String nick = getSharedPreferences("viral_prefs", MODE_PRIVATE).getString("nickname", "User");
                    openInWebView(ApiManager.BASE_URL + "upload.html?token="
                        + (tkn != null ? tkn : "") + "&nickname=" + Uri.encode(nick), "Upload Video");
                }
            });
        navContainer.addView(nav);
    }

    // ── DAILY CLAIM ───────────────────────────────────────────────────────────
    private void claimDailyReward() {
        // The claim runs only when ChannelChecker reports membership. Otherwise the button is left
        // untouched.
        ChannelChecker.checkAndProceed(this, isMember -> {
            if (!isMember) return;

            claimBtn.setEnabled(false);
            claimBtn.setText("CLAIMING...");
            String token = UserManager.getToken(this);
            ApiManager.claimCheckin(token, new ApiManager.ApiCallback() {
                public void onSuccess(String response) {
                    handler.post(() -> {
                        try {
                            // A reply that doesn't start with a brace is treated as a server error
                            // page, and at most its first 40 characters are shown. A 200-character
                            // page shows 40; a 10-character one shows all 10.
                            if (!response.trim().startsWith("{")) {
                                claimBtn.setEnabled(true);
                                claimBtn.setText("RETRY CLAIM");
                                Toast.makeText(ProfileActivity.this,
                                    "PHP Error: " + response.substring(0, Math.min(response.length(), 40)),
                                    Toast.LENGTH_LONG).show();
                                return;
                            }
                            JsonObject json = JsonParser.parseString(response).getAsJsonObject();
                            // A JSON error message still switches the button to the disabled
                            // claimed look before the message is shown.
                            if (json.has("error")) {
                                setClaimState(true);
                                Toast.makeText(ProfileActivity.this,
                                    json.get("error").getAsString(), Toast.LENGTH_LONG).show();
                            } else {
                                // A missing reward field falls back to 50 for the animation, which
                                // matches the default button label.
                                int reward = json.has("reward") ? json.get("reward").getAsInt() : 50;
                                CoinAnimation.show(ProfileActivity.this, reward, "🎁 Daily Reward");
                                setClaimState(true);
                                // The reload refreshes the coin total and derives the claim state
                                // again from daily_claimed.
                                loadServerProfile();
                            }
                        } catch (Exception e) {
                            claimBtn.setEnabled(true);
                            claimBtn.setText("RETRY CLAIM");
                        }
                    });
                }
                public void onError(String e) {
                    handler.post(() -> {
                        claimBtn.setEnabled(true);
                        claimBtn.setText("RETRY CLAIM");
                        Toast.makeText(ProfileActivity.this, "Network error: " + e, Toast.LENGTH_SHORT).show();
                    });
                }
            });
        });
    }

    /**
     * true shows the disabled claimed look; false restores the enabled red button.
     * parseProfileResponse calls this on every load, so the server's daily_claimed value replaces
     * whatever state a claim left behind.
     */
    private void setClaimState(boolean claimed) {
        if (claimed) {
            claimBtn.setText("CLAIMED TODAY ✓");
            claimBtn.setTextColor(AppConstants.TEXT_DARK);
            claimBtn.setBackgroundResource(R.drawable.bg_btn_claimed);
            claimBtn.setEnabled(false);
        } else {
            claimBtn.setText("CLAIM DAILY REWARD (+50)");
            claimBtn.setTextColor(0xFFFFFFFF);
            claimBtn.setBackgroundResource(R.drawable.bg_btn_red_gradient);
            claimBtn.setEnabled(true);
        }
    }

    // ── AD-FREE PASS ──────────────────────────────────────────────────────────
    private void buyAdFreePass() {
        // The button is disabled before the token check, so the early return must call
        // resetAdFreeBtn to undo that.
        adFreeBtn.setEnabled(false);
        adFreeBtn.setText("PROCESSING...");
        String tkn = UserManager.getToken(this);
        if (tkn == null || tkn.isEmpty()) {
            Toast.makeText(this, "Not logged in!", Toast.LENGTH_SHORT).show();
            resetAdFreeBtn();
            return;
        }
        // The token goes into the query string as it is. Every outcome below ends in either the
        // active look or resetAdFreeBtn.
        ApiManager.get("api/user/buy_adfree.php?token=" + tkn + "&action=buy", new ApiManager.ApiCallback() {
            public void onSuccess(String r) {
                handler.post(() -> {
                    try {
                        JsonObject json = JsonParser.parseString(r).getAsJsonObject();
                        if (json.has("success") && json.get("success").getAsBoolean()) {
                            Toast.makeText(ProfileActivity.this, "🛡 Ad-Free activated for 24 hours!", Toast.LENGTH_LONG).show();
                            // The label assumes a 24-hour pass until the profile reload replaces
                            // it with the server's hours-left value.
                            setAdFreeActive("24");
                            loadServerProfile();
                        } else {
                            String err = json.has("error") ? json.get("error").getAsString() : "Failed";
                            Toast.makeText(ProfileActivity.this, err, Toast.LENGTH_SHORT).show();
                            resetAdFreeBtn();
                        }
                    } catch (Exception e) { resetAdFreeBtn(); }
                });
            }
            public void onError(String e) {
                handler.post(() -> {
                    resetAdFreeBtn();
                    Toast.makeText(ProfileActivity.this, "Network error", Toast.LENGTH_SHORT).show();
                });
            }
        });
    }

    /**
     * hoursLeft is display text only. For example, "24" gives "(24h left)".
     */
    private void setAdFreeActive(String hoursLeft) {
        adFreeBtn.setText("✅ AD-FREE ACTIVE (" + hoursLeft + "h left)");
        adFreeBtn.setTextColor(AppConstants.GREEN);
        adFreeBtn.setBackgroundResource(R.drawable.bg_btn_green_active);
        adFreeBtn.setEnabled(false);
    }

    /**
     * Restores the buyable gold look. It is used on every failure path of buyAdFreePass.
     */
    private void resetAdFreeBtn() {
        adFreeBtn.setEnabled(true);
        adFreeBtn.setText("🛡  BUY AD-FREE (500 COINS)");
        adFreeBtn.setTextColor(AppConstants.GOLD);
        adFreeBtn.setBackgroundResource(R.drawable.bg_btn_gold_outline);
    }

    // ── AIRDROP COUNTDOWN ─────────────────────────────────────────────────────
    private void startAirdropCountdown() {
        timerRunnable = new Runnable() {
            public void run() {
                // Time is computed in one fixed zone, so the countdown ends at the same instant on
                // every device.
                Calendar now = Calendar.getInstance(TimeZone.getTimeZone("Asia/Manila"));
                long tNow = now.getTimeInMillis();
                
                // Set target to this week's Sunday at 23:59:59
                Calendar target = (Calendar) now.clone();
                // Moves the clone to Sunday of the calendar's current week at 23:59:59.
                // Milliseconds are kept from now.
                target.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
                target.set(Calendar.HOUR_OF_DAY, 23);
                target.set(Calendar.MINUTE, 59);
                target.set(Calendar.SECOND, 59);
                
                long tTarget = target.getTimeInMillis();
                
                // If that moment has already passed, target a week later
                if (tTarget <= tNow) {
                    // If that moment is now or already past, adding exactly 7 days of milliseconds
                    // moves the target to the following Sunday.
                    tTarget += 7L * 24 * 60 * 60 * 1000;
                }
                
                // The remaining milliseconds are split into fields. For example, 90061000 ms gives
                // days 1, hours 25 % 24 = 1, minutes 1501 % 60 = 1 and seconds 90061 % 60 = 1,
                // shown as 1d 01h 01m 01s.
                long diff = tTarget - tNow;
                long d = diff / (1000L * 60 * 60 * 24);
                long hr = (diff / (1000L * 60 * 60)) % 24;
                long mn = (diff / (1000L * 60)) % 60;
                long sc = (diff / 1000L) % 60;
                
                countdownTimerTv.setText(String.format("⏳ Airdrop in: %dd %02dh %02dm %02ds", d, hr, mn, sc));
                // The tick reposts itself every second until onDestroy removes it.
                handler.postDelayed(this, 1000);
            }
        };
        // The first tick is posted rather than called directly, so it runs on a later pass of the
        // main loop.
        handler.post(timerRunnable);
    }

    // ── PICK PROFILE PICTURE ──────────────────────────────────────────────────
    private static final int PICK_AVATAR_REQUEST = 2001;

    /**
     * Opens the system chooser for any openable image. The pick comes back in onActivityResult
     * under PICK_AVATAR_REQUEST.
     */
    private void pickProfilePicture() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        try {
            startActivityForResult(Intent.createChooser(intent, "Choose Profile Picture"), PICK_AVATAR_REQUEST);
        } catch (Exception e) {
            Toast.makeText(this, "Cannot open gallery", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onActivityResult(int reqCode, int resultCode, Intent data) {
        super.onActivityResult(reqCode, resultCode, data);
        // Other request codes, cancelled picks and results without data or a URI are ignored.
        if (reqCode == PICK_AVATAR_REQUEST && resultCode == RESULT_OK && data != null) {
            Uri imageUri = data.getData();
            if (imageUri != null) {
                // Show preview immediately
                avatarImageView.setVisibility(View.VISIBLE);
                avatarImageView.setImageURI(imageUri);
                avatarImageView.setScaleX(0.8f);
                avatarImageView.setScaleY(0.8f);
                avatarImageView.animate().scaleX(1f).scaleY(1f).setDuration(300).start();
                
                // Upload to server
                uploadAvatarToServer(imageUri);
            }
        }
    }

    /**
     * Sends the image as a multipart POST on a plain background thread and posts the outcome to
     * the handler. Success stores the returned avatar_url in viral_prefs.
     */
    private void uploadAvatarToServer(Uri imageUri) {
        Toast.makeText(this, "Uploading...", Toast.LENGTH_SHORT).show();
        
        new Thread(() -> {
            try {
                String token = UserManager.getToken(this);
                // The boundary includes the current time, which makes a clash with the image bytes
                // unlikely.
                String boundary = "----ViralAvatar" + System.currentTimeMillis();
                
                HttpURLConnection conn = (HttpURLConnection) new URL(
                    ApiManager.BASE_URL + "api/user/upload_avatar.php"
                ).openConnection();
                
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                
                OutputStream out = conn.getOutputStream();
                // The writer and the raw stream share one connection stream. The writer is flushed
                // before raw bytes go out and the raw stream is flushed before the writer
                // continues; otherwise buffered headers and file bytes could leave out of order.
                PrintWriter writer = new PrintWriter(new OutputStreamWriter(out, "UTF-8"), true);
                
                // Token field
                writer.append("--").append(boundary).append("\r\n");
                writer.append("Content-Disposition: form-data; name=\"token\"\r\n\r\n");
                writer.append(token).append("\r\n");
                
                // Avatar file field
                writer.append("--").append(boundary).append("\r\n");
                writer.append("Content-Disposition: form-data; name=\"avatar\"; filename=\"avatar.jpg\"\r\n");
                writer.append("Content-Type: image/jpeg\r\n\r\n");
                writer.flush();
                
                // The file part is copied from the content resolver in 4096-byte chunks, so the
                // whole image is never held in memory.
                InputStream input = getContentResolver().openInputStream(imageUri);
                byte[] buffer = new byte[4096];
                int len;
                while ((len = input.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                }
                input.close();
                out.flush();
                
                // The leading CRLF ends the file bytes, and the boundary with two trailing dashes
                // closes the body.
                writer.append("\r\n--").append(boundary).append("--\r\n");
                writer.flush();
                writer.close();
                
                // A status outside 200 to 299 reads the error stream, so the server's JSON error
                // text still reaches the parser.
                int code = conn.getResponseCode();
                BufferedReader br = new BufferedReader(new InputStreamReader(
                    code >= 200 && code < 300 ? conn.getInputStream() : conn.getErrorStream()
                ));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = br.readLine()) != null) sb.append(line);
                br.close();
                
                final String resp = sb.toString();
                handler.post(() -> {
                    try {
                        JsonObject json = JsonParser.parseString(resp).getAsJsonObject();
                        if (json.has("success") && json.get("success").getAsBoolean()) {
                            // The preview already on screen is the local image; the returned URL
                            // is only saved to viral_prefs here.
                            String avatarUrl = json.get("avatar_url").getAsString();
                            // Save URL so it persists
                            getSharedPreferences("viral_prefs", MODE_PRIVATE).edit()
                                .putString("avatar_url", avatarUrl).apply();
                            Toast.makeText(this, "Profile picture updated!", Toast.LENGTH_SHORT).show();
                        } else {
                            String err = json.has("error") ? json.get("error").getAsString() : "Upload failed";
                            Toast.makeText(this, err, Toast.LENGTH_SHORT).show();
                            avatarImageView.setVisibility(View.GONE);
                        }
                    } catch (Exception e) {
                        Toast.makeText(this, "Upload failed", Toast.LENGTH_SHORT).show();
                        avatarImageView.setVisibility(View.GONE);
                    }
                });
            } catch (Exception e) {
                // Any exception before a reply, such as a failed connect, write or read, hides the
                // preview and shows the exception message.
                handler.post(() -> {
                    Toast.makeText(this, "Upload error: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                    avatarImageView.setVisibility(View.GONE);
                });
            }
        }).start();
    }
    // ── LOAD SERVER PROFILE ───────────────────────────────────────────────────
    private void loadServerProfile() {
        // Fetches the profile and hands the raw text to parseProfileResponse on the main thread.
        // On failure, the coin and referral views show error text, which isLinkNotReady later
        // rejects.
        String token = UserManager.getToken(this);
        ApiManager.getUserProfile(token, new ApiManager.ApiCallback() {
            public void onSuccess(String response) {
                handler.post(() -> parseProfileResponse(response));
            }
            public void onError(String error) {
                handler.post(() -> {
                    coinsValTv.setText("Err");
                    refCodeTv.setText("Network: " + error);
                });
            }
        });
    }

    private void parseProfileResponse(String response) {
        // A null reply, or one that doesn't start with a brace, is treated as a server error page.
        if (response == null || !response.trim().startsWith("{")) {
            coinsValTv.setText("Err");
            refCodeTv.setText("PHP Error");
            return;
        }
        try {
            JsonObject json = JsonParser.parseString(response).getAsJsonObject();
            if (json.has("error")) {
                coinsValTv.setText("Err");
                refCodeTv.setText("Error: " + json.get("error").getAsString());
                return;
            }
            // Each field is applied only when present, so a partial reply leaves the other views
            // unchanged.
            if (json.has("coins")) 
                coinsValTv.setText(AppConstants.formatNumber(json.get("coins").getAsInt()));
            if (json.has("invites")) 
                invitesValTv.setText(json.get("invites").getAsString());

            // Load Avatar if available
            String avatarUrl = null;
            // avatar_url wins over profile_pic, and JSON null values are skipped in both.
            if (json.has("avatar_url") && !json.get("avatar_url").isJsonNull()) {
                avatarUrl = json.get("avatar_url").getAsString();
            } else if (json.has("profile_pic") && !json.get("profile_pic").isJsonNull()) {
                avatarUrl = json.get("profile_pic").getAsString();
            }
            
            // Only values starting with http are loaded. Anything else leaves the current image as
            // it is.
            if (avatarUrl != null && !avatarUrl.isEmpty() && avatarUrl.startsWith("http")) {
                avatarImageView.setVisibility(View.VISIBLE);
                try {
                    Glide.with(this).load(avatarUrl).circleCrop().into(avatarImageView);
                } catch (Exception ignored) {}
            }

            if (json.has("referral_code") && !json.get("referral_code").isJsonNull()) {
                String code = json.get("referral_code").getAsString();
                // A bare code is turned into a bot start link. A value that already starts with
                // http is used unchanged.
                if (!code.startsWith("http")) {
                    code = "https://t.me/example_bot?start=" + code;
                }
                refCodeTv.setText(code);
            } else {
                refCodeTv.setText("Code missing");
            }

            // A missing daily_claimed counts as not claimed, which re-enables the claim button.
            boolean claimed = json.has("daily_claimed") && json.get("daily_claimed").getAsBoolean();
            setClaimState(claimed);

            boolean isAdmin = json.has("is_admin") && json.get("is_admin").getAsBoolean();
            // The admin flag, admin level and nickname are copied into viral_prefs, with 0 and
            // "User" as defaults.
            getSharedPreferences("viral_prefs", MODE_PRIVATE)
                .edit()
                .putBoolean("is_admin", isAdmin)
                .putInt("admin_level", json.has("admin_level") ? json.get("admin_level").getAsInt() : 0)
                .putString("nickname", json.has("nickname") ? json.get("nickname").getAsString() : "User")
                .apply();
            
            // Show Verified & Admin badges in UI
            updateBadges(json, isAdmin);

            // Hours left is a float rounded to a whole number for display, so 5.6 shows 6. When
            // ad-free is inactive, only the stored flag is cleared and the button keeps its
            // current look.
            if (json.has("ad_free") && json.get("ad_free").getAsBoolean()) {
                float h = json.has("ad_free_hours_left") ? json.get("ad_free_hours_left").getAsFloat() : 0;
                setAdFreeActive(String.format("%.0f", h));
                getSharedPreferences("viral_prefs", MODE_PRIVATE).edit().putBoolean("ad_free", true).apply();
            } else {
                getSharedPreferences("viral_prefs", MODE_PRIVATE).edit().putBoolean("ad_free", false).apply();
            }

            // An active VIP also writes ad_free as true, overriding the false just stored when
            // ad_free was absent.
            if (json.has("is_vip") && json.get("is_vip").getAsBoolean()) {
                int days = json.has("vip_days_left") ? json.get("vip_days_left").getAsInt() : 0;
                vipBuyBtn.setText("✅ VIP ACTIVE");
                vipBuyBtn.setTextColor(0xFF000000);
                vipBuyBtn.setBackgroundResource(R.drawable.bg_btn_green_solid);
                vipBuyBtn.setEnabled(false);
                vipBuyBtn.setOnClickListener(null);
                vipStatusTv.setText("👑 " + days + " days remaining");
                vipStatusTv.setTextColor(AppConstants.GOLD);
                vipStatusTv.setVisibility(View.VISIBLE);
                vipUploadBtn.setVisibility(View.VISIBLE);
                getSharedPreferences("viral_prefs", MODE_PRIVATE).edit().putBoolean("ad_free", true).apply();
            }

        } catch (Exception e) {
            coinsValTv.setText("Err");
            refCodeTv.setText("JSON Error: " + e.getMessage());
        }
    }

    /**
     * Clears the row and rebuilds it on every load, so badges never pile up. The admin, verified,
     * VIP and early-supporter badges all require verified; the streak and inviter badges do not.
     */
    private void updateBadges(JsonObject json, boolean isAdmin) {
        if (badgeRow == null) return;
        badgeRow.removeAllViews();
        boolean verified = json.has("verified") && json.get("verified").getAsBoolean();
        int streak = json.has("streak_days") ? json.get("streak_days").getAsInt() : 0;
        int invites = json.has("invites") ? json.get("invites").getAsInt() : 0;
        int userId = json.has("id") ? json.get("id").getAsInt() : 0;
        
        // 1. Verified & Special Badges
        if (verified) {
            if (isAdmin) badgeRow.addView(BadgeManager.createAdminBadge(this));
            
            badgeRow.addView(BadgeManager.createVerifiedBadge(this));
            
            if (json.has("is_vip") && json.get("is_vip").getAsBoolean()) {
                badgeRow.addView(BadgeManager.createVipBadge(this));
            }
            
            // Early Supporter (First 100 members)
            if (userId > 0 && userId <= 100) {
                badgeRow.addView(BadgeManager.createEarlySupporterBadge(this));
            }
        }
        
        // 2. Achievement Badges
        if (streak >= 3) {
            badgeRow.addView(BadgeManager.createStreakBadge(this, streak));
        }
        
        if (invites >= 5) {
            badgeRow.addView(BadgeManager.createTopInviterBadge(this));
        }
    }

    // ── LEADERBOARD ───────────────────────────────────────────────────────────
    private void loadLeaderboard() {
        ApiManager.getLeaderboard(new ApiManager.ApiCallback() {
            public void onSuccess(String response) { handler.post(() -> renderLeaderboard(response)); }
            public void onError(String error) { handler.post(ProfileActivity.this::showEmptyLeaderboard); }
        });
    }

    private void renderLeaderboard(String response) {
        try {
            // Expects an object holding a leaderboard array. Any other shape throws and falls
            // through to the empty message.
            JsonArray arr = JsonParser.parseString(response).getAsJsonObject().getAsJsonArray("leaderboard");
            leaderboardList.removeAllViews();
            String[] medals = {"🥇", "🥈", "🥉"};
            // At most the first 20 entries are drawn, in server order. Ranks come from the
            // position in the array, not from the data.
            for (int i = 0; i < Math.min(arr.size(), 20); i++) {
                JsonObject entry = arr.get(i).getAsJsonObject();
                LinearLayout row = new LinearLayout(this);
                row.setOrientation(LinearLayout.HORIZONTAL);
                row.setPadding(0, AppConstants.dp(this, 8), 0, AppConstants.dp(this, 8));
                row.setGravity(Gravity.CENTER_VERTICAL);

                TextView rankTv = new TextView(this);
                // The first three rows show medals; later rows show #4, #5 and so on.
                if (i < 3) { rankTv.setText(medals[i]); rankTv.setTextSize(14); }
                else { rankTv.setText("#" + (i + 1)); rankTv.setTextColor(AppConstants.TEXT_DARK); rankTv.setTextSize(12); rankTv.setTypeface(Typeface.DEFAULT_BOLD); }
                rankTv.setGravity(Gravity.CENTER);
                row.addView(rankTv, new LinearLayout.LayoutParams(AppConstants.dp(this, 32), LinearLayout.LayoutParams.WRAP_CONTENT));

                TextView nameTv = new TextView(this);
                nameTv.setText(entry.has("nickname") ? entry.get("nickname").getAsString() : "User");
                nameTv.setTextColor(0xFFFFFFFF); nameTv.setTextSize(12); nameTv.setTypeface(Typeface.DEFAULT_BOLD);
                // Zero width with weight 1 lets the name fill the space between the rank and the
                // invite count.
                LinearLayout.LayoutParams nameP = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
                nameP.setMargins(AppConstants.dp(this, 8), 0, 0, 0);
                row.addView(nameTv, nameP);

                TextView invTv = new TextView(this);
                invTv.setText((entry.has("invites") ? entry.get("invites").getAsInt() : 0) + " invites");
                invTv.setTextColor(AppConstants.RED); invTv.setTextSize(11); invTv.setTypeface(Typeface.DEFAULT_BOLD);
                row.addView(invTv);

                // Every row except the last drawn is wrapped with a 1 px divider below it. With 3
                // entries, rows 1 and 2 get dividers.
                if (i < Math.min(arr.size(), 20) - 1) {
                    LinearLayout container = new LinearLayout(this);
                    container.setOrientation(LinearLayout.VERTICAL);
                    container.addView(row);
                    View div = new View(this);
                    div.setBackgroundColor(AppConstants.BORDER);
                    div.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1));
                    container.addView(div);
                    leaderboardList.addView(container);
                } else { leaderboardList.addView(row); }
            }
        } catch (Exception e) { showEmptyLeaderboard(); }
    }

    /**
     * Also used when the request fails or the reply can't be parsed.
     */
    private void showEmptyLeaderboard() {
        leaderboardList.removeAllViews();
        TextView tv = new TextView(this);
        tv.setText("No invitations yet.");
        tv.setTextColor(AppConstants.TEXT_DARK); tv.setTextSize(12);
        leaderboardList.addView(tv);
    }

    // ── HELPERS ───────────────────────────────────────────────────────────────
    private void openInWebView(String url, String title) {
        // Every page, video or not, is opened through the player screen with the URL passed in the
        // videoUrl extra.
        Intent i = new Intent(this, VideoPlayerActivity.class);
        i.putExtra("videoUrl", url);
        i.putExtra("title", title);
        startActivity(i);
    }

    private boolean isLinkNotReady(String link) {
        // Rejects any text that doesn't start with http, and any text containing the status words
        // the loaders write, such as PHP Error or JSON Error.
        if (!link.startsWith("http") || link.contains("Error") || link.contains("Loading") || link.contains("Crash")) {
            Toast.makeText(this, "Link not ready.", Toast.LENGTH_SHORT).show();
            return true;
        }
        return false;
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        // Removes the countdown tick and any other queued callbacks, so nothing already posted
        // updates views after destruction.
        if (timerRunnable != null) handler.removeCallbacks(timerRunnable);
        handler.removeCallbacksAndMessages(null);
    }
}
