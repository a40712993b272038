/*
 * Runs ProfileActivity against the local backend. Users, referrals, coins, VIP days, admin rights
 * and channel membership are seeded through backend calls before the screen opens, then views are
 * read by id. open() waits until the first profile load has either filled the referral link or
 * failed with Err, so every test starts from a settled screen. text reads one view and texts
 * flattens a subtree in layout order, which lets badge rows and leaderboard rows be compared as
 * plain lists. The latest toast is the only one the shadow reports, so toast checks follow right
 * after the action that raises them.
 */
package com.draronia.videos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/** Job 8: the profile screen against the backend stand-in. */
public class ProfileTest extends AppTestBase {

    /**
     * Waiting on either outcome lets the rejected-session test use the same helper without hanging
     * until a timeout.
     */
    private ProfileActivity open() {
        ProfileActivity a = start(ProfileActivity.class, new Intent(ctx, ProfileActivity.class));
        waitUntil(() -> text(a, R.id.refCodeTv).startsWith("https://") || text(a, R.id.coinsValue).equals("Err"));
        return a;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Walks the tree depth-first, parent before children, so texts come out in layout order. out
     * is filled in place and returned so calls can be chained.
     */
    private static List<String> texts(View v, List<String> out) {
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
        }
        return out;
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Server profile: coins, invites, referral link (copied), VIP state and every earned badge. */
    @Test
    public void serverProfileFillsStatsLinkAndBadges() {
        ShadowChoreographer.setPaused(true); // frames only as the clock is idled, so the badges animate in time
        String token = signIn("Ana"); // id 1, referral code REF1
        // Five users signing up with REF1 give five invites, enough for the Inviter badge; the
        // next test shows four is not.
        for (int i = 0; i < 5; i++) backend.createUser("Friend" + i, "REF1");
        // Admin rights, 3 VIP days and 1234 coins are all set before open(), so the first profile
        // load sees them together.
        backend.setAdmin(token);
        backend.setVip(token, 3);
        backend.giveCoins(token, 1234);
        ProfileActivity a = open();

        // Large balances are shortened to thousands with one decimal: 1234 / 1000 = 1.234, shown
        // as 1.2K.
        assertEquals("1.2K", text(a, R.id.coinsValue));
        assertEquals("5", text(a, R.id.invitesValue));
        assertEquals("https://t.me/example_bot?start=REF1", text(a, R.id.refCodeTv));
        assertEquals("👑 3 days remaining", text(a, R.id.vipStatusTv));
        assertEquals("✅ VIP ACTIVE", text(a, R.id.vipBuyBtn));
        // Child 0 of the row is the admin badge, the first one placed.
        View admin = ((ViewGroup) a.findViewById(R.id.badgeRow)).getChildAt(0);
        assertEquals(0f, admin.getScaleX(), 0f); // hidden until its pop-in; the pulse waits for it
        // contains is used, so badge order and any extra texts in the row don't matter; each label
        // carries a leading space as the row builds it.
        List<String> badges = texts(a.findViewById(R.id.badgeRow), new ArrayList<>());
        for (String b : new String[] {" ADMIN", " Verified", " VIP", " OG", " Inviter"}) {
            assertTrue(b + " in " + badges, badges.contains(b));
        }

        // Copy puts the full referral link on the system clipboard and confirms it with a toast.
        a.findViewById(R.id.copyRefBtn).performClick();
        ClipboardManager cm = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("https://t.me/example_bot?start=REF1", cm.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Link Copied!", toast());
    }

    /** Badge rules at their edges: id 101 is no early supporter, 4 invites is no top inviter. */
    @Test
    public void badgesStopAtTheirThresholds() {
        // One hundred users created first make the signed-in user id 101, just past the
        // early-supporter limit.
        for (int i = 0; i < 100; i++) backend.createUser("Early" + i, null);
        signIn("Late"); // id 101
        // Four referrals with REF101 fall one short of the five the Inviter badge needs.
        for (int i = 0; i < 4; i++) backend.createUser("Friend" + i, "REF101");
        ProfileActivity a = open();

        assertEquals("4", text(a, R.id.invitesValue));
        // The whole row is the verified mark and its label, so no OG, Inviter, VIP or admin badge
        // appears.
        assertEquals(List.of("✓", " Verified"), texts(a.findViewById(R.id.badgeRow), new ArrayList<>()));
        // With no VIP days, the VIP status line is hidden entirely.
        assertEquals(View.GONE, a.findViewById(R.id.vipStatusTv).getVisibility());
    }

    /** Profile error path: an unknown session shows Err, and the link can't be copied or shared. */
    @Test
    public void rejectedSessionShowsErrorAndBlocksTheLink() {
        // The user is saved locally with a token the backend never issued. The app counts as
        // logged in, but every authenticated call is refused.
        com.google.gson.JsonObject user = new com.google.gson.JsonObject();
        user.addProperty("nickname", "Ghost");
        UserManager.saveUser(ctx, user, "tok_unknown");
        ProfileActivity a = open();

        assertEquals("Err", text(a, R.id.coinsValue));
        assertEquals("Error: Not logged in", text(a, R.id.refCodeTv));
        // Sharing needs the link from a successful load. With the error text in its place, it only
        // toasts and starts nothing.
        a.findViewById(R.id.shareRefBtn).performClick();
        assertEquals("Link not ready.", toast());
        assertNull(nextStarted(a));
    }

    /** Daily claim through the channel gate: +50 once; a second claim the same day is refused. */
    @Test
    public void dailyClaimPaysOncePerDay() {
        String token = signIn("Ana");
        // Membership is set first because the daily claim goes through the channel gate.
        backend.joinChannel(token);
        ProfileActivity a = open();
        assertEquals("CLAIM DAILY REWARD (+50)", text(a, R.id.claimDailyBtn));

        a.findViewById(R.id.claimDailyBtn).performClick();
        // The coins view updates from the server reply, so the test waits on it rather than
        // asserting at once.
        waitUntil(() -> text(a, R.id.coinsValue).equals("50"));
        assertEquals(50, backend.coins(token));
        assertEquals("CLAIMED TODAY ✓", text(a, R.id.claimDailyBtn));
        assertFalse(a.findViewById(R.id.claimDailyBtn).isEnabled());

        // A new screen instance also shows the claimed state, so the claim is kept beyond the
        // activity that made it.
        ProfileActivity again = open();
        assertEquals("CLAIMED TODAY ✓", text(again, R.id.claimDailyBtn));
        assertFalse(again.findViewById(R.id.claimDailyBtn).isEnabled());
        // performClick calls the listener even on a disabled view. That lets the test reach the
        // server's refusal and show the balance stays at 50.
        again.findViewById(R.id.claimDailyBtn).performClick();
        waitUntil(() -> "Already claimed today".equals(toast()));
        assertEquals(50, backend.coins(token));
    }

    /** Watch ad: with no ad fill the reward is still granted, +2 coins, and the button resets. */
    @Test
    public void watchAdAddsTwoCoins() {
        String token = signIn("Ana");
        ProfileActivity a = open();
        TextView btn = a.findViewById(R.id.watchAdBtn);

        // No ad loads in tests, yet the reward is granted anyway, taking the balance from 0 to 2.
        btn.performClick();
        waitUntil(() -> text(a, R.id.coinsValue).equals("2"));
        assertEquals(2, backend.coins(token));
        // After the reward the label and enabled state return to their starting values.
        assertEquals("▶  WATCH AD (+2 COINS)", btn.getText().toString());
        assertTrue(btn.isEnabled());
    }

    /** Ad-free pass: too few coins shows the server's error; with 500+ it's bought and shown active. */
    @Test
    public void adFreePassNeedsFiveHundredCoins() {
        String token = signIn("Ana");
        ProfileActivity a = open();
        TextView btn = a.findViewById(R.id.adFreeBtn);

        // A new user has 0 coins, under the 500 price, so the server refuses and its message is
        // toasted word for word.
        btn.performClick();
        waitUntil(() -> "Not enough coins. You need 500 coins.".equals(toast()));
        assertEquals("🛡  BUY AD-FREE (500 COINS)", btn.getText().toString());
        assertTrue(btn.isEnabled());

        // 600 coins minus the 500 price leaves 100, which is what the coins view waits for.
        backend.giveCoins(token, 600);
        btn.performClick();
        waitUntil(() -> text(a, R.id.coinsValue).equals("100"));
        assertEquals(100, backend.coins(token));
        assertEquals("✅ AD-FREE ACTIVE (24h left)", btn.getText().toString());
        assertFalse(btn.isEnabled());
        // The pass is also kept locally under ad_free in viral_prefs.
        assertTrue(ctx.getSharedPreferences("viral_prefs", 0).getBoolean("ad_free", false));
    }

    /** Leaderboard: users ranked by invites, most first. */
    @Test
    public void leaderboardRanksUsersByInvites() {
        // REF2 is used twice and REF1 once, so the second user ranks first with 2 invites and the
        // signed-in user second with 1.
        signIn("Ana"); // REF1
        backend.createUser("Ben", null); // REF2
        backend.createUser("Cid", "REF2");
        backend.createUser("Dee", "REF2");
        backend.createUser("Eve", "REF1");
        ProfileActivity a = open();
        View list = a.findViewById(R.id.leaderboardList);
        // The top three rows show medals and later rows show numbers, so seeing #5 means all five
        // users are listed.
        waitUntil(() -> shows(list, "#5"));

        // Each ranked row gives medal, name and invite count in that order. Only the first seven
        // texts are compared, which leaves out the rows tied at 0 invites.
        assertEquals(List.of("🥇", "Ben", "2 invites", "🥈", "Ana", "1 invites", "🥉"),
                texts(list, new ArrayList<>()).subList(0, 7));
    }

    /** Avatar: the picked picture is uploaded, stored by the server and its URL saved by the app. */
    @Test
    public void pickedPictureIsUploaded() throws Exception {
        signIn("Ana");
        ProfileActivity a = open();
        // The picker opens for a result through a chooser, with the GET_CONTENT intent carried
        // inside as EXTRA_INTENT.
        a.findViewById(R.id.changePicBtn).performClick();
        Intent chooser = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());

        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // Encoding a real 4x4 bitmap as PNG gives bytes that decode as an image.
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        byte[] img = png.toByteArray();
        Uri picked = Uri.parse("content://com.draronia.videos.test/picked.jpg");
        // The content resolver serves those bytes for the picked URI, with a fresh stream on every
        // call.
        shadowOf(ctx.getContentResolver()).registerInputStreamSupplier(picked, () -> new ByteArrayInputStream(img));
        // Delivers the pick to onActivityResult with the URI as its data.
        shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        waitUntil(() -> "Profile picture updated!".equals(toast()));

        // The saved URL must lie under the backend's avatars path, and fetching it must return the
        // same bytes, so the server stored the upload unchanged.
        String url = ctx.getSharedPreferences("viral_prefs", 0).getString("avatar_url", "");
        assertTrue(url, url.startsWith(backend.baseUrl() + "avatars/"));
        try (InputStream in = new URL(url).openStream()) {
            assertArrayEquals(img, in.readAllBytes());
        }
        assertEquals(View.VISIBLE, a.findViewById(R.id.avatarImageView).getVisibility());
    }

    /** Logout clears the session and opens the login screen. */
    @Test
    public void logoutClearsSessionAndOpensLogin() {
        signIn("Ana");
        ProfileActivity a = open();
        a.findViewById(R.id.logoutBtn).performClick();

        assertFalse(UserManager.isLoggedIn(ctx));
        // Guest is the nickname reported once no user is stored.
        assertEquals("Guest", UserManager.getNickname(ctx));
        assertEquals(LoginActivity.class.getName(), nextStarted(a).getComponent().getClassName());
        assertTrue(a.isFinishing());
    }
}
