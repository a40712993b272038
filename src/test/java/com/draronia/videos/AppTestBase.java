/*
 * Base for the Robolectric tests. Before each test it starts a BackendServer seeded from
 * stubs/backend/videos.json, points ApiManager.BASE_URL and the backend.base property at it, and
 * stops it afterwards. A JVM-wide https handler sends requests for one fixed host to whatever
 * backend.base holds at that moment and refuses every other https host. Helpers pump the main
 * looper while requests finish on ApiManager's pool threads, sign a user in, start activities, pop
 * started intents and search views for text.
 */
package com.draronia.videos;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import com.draronia.videos.backend.BackendServer;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Starts the backend stand-in for each test and points the app at it. ChannelChecker's fixed
 * https://rewards.example/ address is routed to the stand-in too; other https hosts have no network.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    static {
        try {
            // The factory can be set only once per JVM and throws an Error on a second try.
            // Returning null for other protocols keeps their default handlers.
            URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
                protected URLConnection openConnection(URL u) throws IOException {
                    if (!"rewards.example".equals(u.getHost())) throw new IOException("No network: " + u.getHost());
                    // The property is read per connection, so each test's server is used. getFile
                    // gives the path plus query, and its leading slash is dropped because the base
                    // already ends in one, as ApiManager's relative paths require.
                    return new URL(System.getProperty("backend.base") + u.getFile().substring(1)).openConnection();
                }
            });
        } catch (Error alreadySet) {
            // Set by an earlier load of this class; it reads the current address from the property.
        }
    }

    /**
     * Started anew in every test and stopped after it.
     */
    protected BackendServer backend;
    protected Context ctx;

    @Before
    public void startBackend() throws Exception {
        backend = BackendServer.start(Paths.get("stubs/backend/videos.json"));
        // Both are set on every test: ApiManager reads BASE_URL directly, and the static handler
        // reads the property.
        ApiManager.BASE_URL = backend.baseUrl();
        System.setProperty("backend.base", backend.baseUrl());
        ctx = RuntimeEnvironment.getApplication();
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    /** Runs the main looper until the condition holds, while requests finish on their threads. */
    protected void waitUntil(BooleanSupplier condition) {
        // Gives up after 8 s. Each round runs 50 ms of main-looper time so posted callbacks are
        // delivered, then sleeps 10 ms of real time so the pool threads make progress.
        long deadline = System.currentTimeMillis() + 8000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) return;
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
        fail("condition not reached in time");
    }

    protected void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Signs a new stand-in user in, as the login screen saves it; returns the token. */
    protected String signIn(String nickname) {
        String token = backend.createUser(nickname, null);
        JsonObject user = new JsonObject();
        user.addProperty("nickname", nickname);
        UserManager.saveUser(ctx, user, token);
        return token;
    }

    protected <T extends Activity> T start(Class<T> cls, Intent intent) {
        // setup takes the activity through create, start, resume and visible, so the fetch in
        // onCreate is already under way on return.
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    protected Intent nextStarted(Activity a) {
        // Each call consumes one started intent, so the next call returns the following one, or
        // null when none are left.
        return shadowOf(a).getNextStartedActivity();
    }

    /** True when some visible TextView under root shows exactly this text. */
    protected static boolean shows(View root, String text) {
        // An invisible view hides its whole subtree, so the search stops there. The text must
        // match exactly, not as a substring.
        if (root.getVisibility() != View.VISIBLE) return false;
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) return true;
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) if (shows(g.getChildAt(i), text)) return true;
        }
        return false;
    }
}
