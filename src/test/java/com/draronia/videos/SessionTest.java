/*
 * Tests UserManager's stored session, ChannelChecker's join gate and ApiManager's error reporting
 * directly rather than through screens. Result captures callbacks that may arrive on other
 * threads, and tests wait on its lists. A started GalleryActivity serves only as the host on which
 * ChannelChecker shows its dialog.
 */
package com.draronia.videos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/** Jobs 11 (session store) and 7 (channel gate), and ApiManager's error path, over the stand-in. */
public class SessionTest extends AppTestBase {

    /** Records what an ApiManager callback receives, from any thread. */
    private static final class Result implements ApiManager.ApiCallback {
        /**
         * CopyOnWriteArrayList lets a callback add from a network thread while the test thread
         * reads the lists inside waitUntil.
         */
        final List<String> ok = new CopyOnWriteArrayList<>(), errors = new CopyOnWriteArrayList<>();
        public void onSuccess(String response) { ok.add(response); }
        public void onError(String error) { errors.add(error); }
    }

    /**
     * Depth-first search for the first TextView whose text matches exactly, or null when none
     * does. It finds the dialog's verify button by its label.
     */
    private static TextView find(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) return (TextView) root;
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                TextView t = find(g.getChildAt(i), text);
                if (t != null) return t;
            }
        }
        return null;
    }

    private GalleryActivity gallery() {
        return start(GalleryActivity.class, new Intent(ctx, GalleryActivity.class));
    }

    /**
     * Job 11: signed out the auth helpers refuse with "Not logged in"; a saved user is logged in with
     * its fields; getAuth sends its token; the daily claim holds for today; logout clears it all.
     */
    @Test
    public void sessionSaveDailyClaimAndLogout() {
        Result out = new Result();
        assertFalse(UserManager.isLoggedIn(ctx));
        // Without a token both helpers fail before any request is made, so errors is filled at
        // once and can be asserted without waiting.
        UserManager.getAuth(ctx, "api/user/profile.php", out);
        UserManager.postAuth(ctx, "api/user/checkin.php", "{}", out);
        assertEquals(List.of("Not logged in", "Not logged in"), out.errors);

        // The backend holds 77 coins while the local copy says 120. The profile call below
        // therefore proves getAuth asks the server with the saved token.
        String token = backend.createUser("Bea", null);
        backend.giveCoins(token, 77);
        JsonObject user = JsonParser.parseString("{\"nickname\":\"Bea\",\"id\":\"7\",\"coins\":120,"
            + "\"invites\":3,\"referralCode\":\"REF7\",\"loginStreak\":4,\"telegramId\":\"70007\"}").getAsJsonObject();
        UserManager.saveUser(ctx, user, token);
        assertTrue(UserManager.isLoggedIn(ctx));
        assertEquals(token, UserManager.getToken(ctx));
        assertEquals("Bea", UserManager.getNickname(ctx));
        assertEquals(120, UserManager.getCoins(ctx));
        assertEquals(3, UserManager.getInvites(ctx));
        assertEquals("REF7", UserManager.getReferralCode(ctx));
        assertEquals(4, UserManager.getStreak(ctx));

        Result profile = new Result();
        UserManager.getAuth(ctx, "api/user/profile.php", profile);
        waitUntil(() -> !profile.ok.isEmpty() || !profile.errors.isEmpty());
        assertEquals(77, JsonParser.parseString(profile.ok.get(0)).getAsJsonObject().get("coins").getAsInt());

        assertFalse(UserManager.isDailyClaimed(ctx));
        UserManager.setDailyClaimed(ctx);
        assertTrue(UserManager.isDailyClaimed(ctx));

        // logout clears the daily flag along with the user fields, which fall back to 0 and Guest.
        UserManager.logout(ctx);
        assertFalse(UserManager.isLoggedIn(ctx));
        assertFalse(UserManager.isDailyClaimed(ctx));
        assertEquals(0, UserManager.getCoins(ctx));
        assertEquals("Guest", UserManager.getNickname(ctx));
        Result after = new Result();
        UserManager.getAuth(ctx, "api/user/profile.php", after);
        assertEquals(List.of("Not logged in"), after.errors);
    }

    /**
     * Job 7: a non-member gets the join dialog; verify before joining keeps it open, verify after
     * joining dismisses it and proceeds; the yes is then cached, so the gate passes at once even
     * with the server down.
     */
    @Test
    public void nonMemberJoinsThroughDialogThenCachedYesSkipsServer() {
        String token = signIn("Cleo");
        // The gate needs an activity to show its dialog on, and the gallery serves as that host.
        GalleryActivity g = gallery();
        AtomicInteger proceeded = new AtomicInteger();
        // The callback also asserts that it is only ever called with true.
        ChannelChecker.checkAndProceed(g, isMember -> { assertTrue(isMember); proceeded.incrementAndGet(); });
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        View root = dialog.getWindow().getDecorView();
        assertTrue(dialog.isShowing());
        assertTrue(shows(root, "Join Our Channel"));
        TextView verify = find(root, "\u2705  I'VE JOINED — VERIFY");
        assertNotNull(verify);

        // Before joining, verify shows CHECKING at once and then the retry text; the dialog stays
        // open and nothing proceeds.
        verify.performClick();
        assertEquals("CHECKING...", verify.getText().toString());
        waitUntil(() -> shows(verify, "\u274C NOT JOINED YET — TRY AGAIN"));
        assertTrue(dialog.isShowing());
        assertEquals(0, proceeded.get());

        backend.joinChannel(token);
        verify.performClick();
        idle(1000);
        assertEquals(0, proceeded.get()); // verify waits 1.5 s before asking
        // After the delay the server reports membership, the dialog closes and the callback runs
        // exactly once.
        waitUntil(() -> proceeded.get() == 1);
        assertFalse(dialog.isShowing());

        // With the server stopped, the count reaching 2 with no wait shows the cached yes answered
        // without a request.
        backend.stop();
        ChannelChecker.checkAndProceed(g, isMember -> proceeded.incrementAndGet());
        assertEquals(2, proceeded.get());
    }

    /**
     * Job 7 and ApiManager error path: a non-2xx answer reaches onError; with the server down the
     * gate lets the user through without a dialog.
     */
    @Test
    public void errorsReachOnErrorAndGateLetsUserThrough() {
        Result out = new Result();
        // An unknown path makes the backend answer 404, which ApiManager reports through onError
        // as HTTP 404, never through onSuccess.
        ApiManager.get("api/no/such.php", out);
        waitUntil(() -> !out.ok.isEmpty() || !out.errors.isEmpty());
        assertEquals(List.of("HTTP 404"), out.errors);
        assertTrue(out.ok.isEmpty());

        signIn("Dan");
        GalleryActivity g = gallery();
        // The server is stopped after the gallery has started, so only the membership check itself
        // fails at the network.
        backend.stop();
        AtomicInteger proceeded = new AtomicInteger();
        ChannelChecker.checkAndProceed(g, isMember -> { assertTrue(isMember); proceeded.incrementAndGet(); });
        waitUntil(() -> proceeded.get() == 1);
        // Idling a little longer confirms the callback does not run a second time.
        idle(500);
        assertEquals(1, proceeded.get());
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // No dialog at all, or one that is not showing, means the network failure let the user
        // through without a prompt.
        assertTrue(d == null || !d.isShowing());
    }
}
