/*
 * Drives LoginActivity through Robolectric against the local backend. startLogin clicks the login
 * button and waits for the polling state. Each test then approves or rejects the login at the
 * backend, or stops the backend, and checks what the screen shows, what it saves and what it
 * starts next. Several predicates only turn true as SystemClock.uptimeMillis grows, so waitUntil
 * must advance the clock; that is how the 5 s poll interval is measured in simulated milliseconds.
 */
package com.draronia.videos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.SystemClock;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Job 3, Telegram login: LoginActivity against the backend stand-in. */
public class LoginTest extends AppTestBase {

    /** Starts the login screen, clicks login and waits until the session exists, polling runs and the waiting state shows. */
    private ActivityController<LoginActivity> startLogin() {
        // setup() runs create, start, resume and visible, so the button is laid out and clickable
        // before the first assertion.
        ActivityController<LoginActivity> c = Robolectric.buildActivity(LoginActivity.class,
            new Intent(ctx, LoginActivity.class)).setup();
        LoginActivity a = c.get();
        assertTrue(shows(a.loginBtn, "LOGIN WITH TELEGRAM"));
        // The waiting text only appears after the backend answers the click, so the helper waits
        // for it instead of asserting at once.
        a.loginBtn.performClick();
        waitUntil(() -> a.isCheckingLogin && shows(a.statusText, "Waiting for Telegram authorization..."));
        return c;
    }

    /**
     * Job 3, main path: the bot opens with the app's token, the bot approves it, the user is saved
     * and the screen goes on through LockedActivity to the gallery.
     */
    @Test
    public void approvedLoginSavesUserAndOpensGallery() {
        LoginActivity a = startLogin().get();
        String authToken = a.currentAuthToken;
        assertTrue(authToken, authToken.matches("auth_[0-9a-f]{32}")); // a full random UUID, not 8 hex digits
        // nextStarted gives the intent the activity launched, here the bot deep link. The suffix
        // check ties it to the same token the backend approves later.
        Intent bot = nextStarted(a);
        assertEquals(Intent.ACTION_VIEW, bot.getAction());
        assertTrue(bot.getDataString(), bot.getDataString().endsWith("?start=" + authToken));
        waitUntil(() -> shows(a.statusText, "Waiting for Telegram authorization..."));
        // Nothing is saved before approval, so a login that never completes leaves the user signed
        // out.
        assertFalse(UserManager.isLoggedIn(ctx));

        // approveLogin returns the session token the backend issues. The app must store exactly
        // that token, not the auth token it generated.
        String userToken = backend.approveLogin(authToken, "Alice");
        idle(4000); // the next 5 s poll sees the approval
        // The activity finishes itself only once a poll has seen the approval and the user is
        // saved, so finishing marks the hand-off.
        waitUntil(a::isFinishing);
        assertEquals(userToken, UserManager.getToken(ctx));
        assertEquals("Alice", UserManager.getNickname(ctx));
        assertEquals("Login Successful! 🎉", a.statusText.getText().toString());

        // The login screen starts LockedActivity rather than the gallery. LockedActivity then
        // forwards to the gallery and finishes.
        Intent locked = nextStarted(a);
        assertEquals(LockedActivity.class.getName(), locked.getComponent().getClassName());
        LockedActivity l = start(LockedActivity.class, locked);
        assertEquals(GalleryActivity.class.getName(), nextStarted(l).getComponent().getClassName());
        assertTrue(l.isFinishing());
    }

    /**
     * Job 3, error path: a login the server rejects shows its message and the retry button; the
     * poll comes at once on returning from Telegram (onResume).
     */
    @Test
    public void rejectedLoginShowsMessageAndRetry() {
        ActivityController<LoginActivity> c = startLogin();
        LoginActivity a = c.get();
        backend.rejectLogin(a.currentAuthToken, "Telegram account banned");
        // The time is taken before pause/resume, so the elapsed uptime measures how soon onResume
        // polls. A 4500 ms bound stays below the 5 s schedule.
        long back = SystemClock.uptimeMillis();
        // Pausing and resuming is what returning from Telegram looks like to the activity.
        c.pause().resume();
        waitUntil(() -> shows(a.statusText, "Error: Telegram account banned"));
        assertTrue(SystemClock.uptimeMillis() - back < 4500); // not the next 5 s poll
        assertEquals(View.VISIBLE, a.retryContainer.getVisibility());
        assertTrue(shows(a.retryBtn, "OPEN TELEGRAM AGAIN"));
        assertEquals(View.GONE, a.dotLoader.getVisibility());
        assertFalse(UserManager.isLoggedIn(ctx));
        assertFalse(a.isFinishing());
    }

    /** Job 3, network path: with the server down the button comes back with "Connection error". */
    @Test
    public void serverDownGivesConnectionErrorAndButtonBack() {
        // The backend is stopped before the screen starts, so the very first request fails with a
        // connection error rather than an HTTP error.
        backend.stop();
        LoginActivity a = start(LoginActivity.class, new Intent(ctx, LoginActivity.class));
        a.loginBtn.performClick();
        // The click disables the button synchronously, so this assertion runs before any reply has
        // come back.
        assertFalse(a.loginBtn.isEnabled());
        waitUntil(a.loginBtn::isEnabled);
        assertEquals("Connection error", ShadowToast.getTextOfLatestToast());
        assertTrue(shows(a.loginBtn, "LOGIN WITH TELEGRAM"));
        assertEquals(View.GONE, a.statusArea.getVisibility());
        // No bot intent is started when no session could be created.
        assertNull(nextStarted(a));
        assertFalse(a.isCheckingLogin);
    }

    /** Returning from Telegram twice while a poll is scheduled still leaves one poll every 5 s. */
    @Test
    public void returningFromTelegramKeepsOnePollingChain() {
        ActivityController<LoginActivity> c = startLogin();
        LoginActivity a = c.get();
        // Each round waits one second after the last reply has scheduled the next poll, then
        // resumes. That gives onResume two chances to start a second chain next to the scheduled
        // one.
        for (int i = 0; i < 2; i++) {
            idle(1000); // the last reply has scheduled the next poll
            c.pause().resume();
        }
        // The six seconds let any polls started by the resumes answer before the count begins.
        long settled = SystemClock.uptimeMillis() + 6000;
        waitUntil(() -> SystemClock.uptimeMillis() >= settled); // the replies in flight come back
        int before = a.pollCount;
        long end = SystemClock.uptimeMillis() + 12_000;
        waitUntil(() -> SystemClock.uptimeMillis() >= end);
        // One chain polls every 5 s, so a 12 s window holds at most three polls (for example at
        // 0.5, 5.5 and 10.5 s). A second chain would push the count to about five.
        assertTrue("polls in 12 s: " + (a.pollCount - before), a.pollCount - before <= 3);
    }
}
