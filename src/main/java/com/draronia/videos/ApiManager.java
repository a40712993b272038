/*
 * Sends every backend request as a background HTTP call on a shared thread pool and reports the
 * outcome through ApiCallback. The public helpers only choose a method, a path under BASE_URL, an
 * optional JSON body and an optional bearer token. They pass all of that to request, which opens
 * the connection, writes the body, checks the status and reads the reply. Callbacks run on the
 * pool thread, never the main thread. A 2xx answer yields the whole body decoded as UTF-8, and
 * anything else yields an error string. trackView and trackInstall discard their outcome through
 * IGNORE.
 */
package com.draronia.videos;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Talks to the PHP backend. Each request runs off the main thread; callbacks arrive on that
 * worker thread, so callers post back to the main thread themselves.
 */
public class ApiManager {

    /** Not final, so a run or a test can point the app at another server. */
    public static String BASE_URL = "https://rewards.example/";

    /**
     * Cached pool: each request reuses an idle thread or gets a new one, so concurrent calls do
     * not wait for one another.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    /**
     * Both methods are called on a pool thread, so any UI work must be posted to the main thread
     * by the caller.
     */
    public interface ApiCallback {
        void onSuccess(String response);
        void onError(String error);
    }

    // ── RAW REQUESTS ──────────────────────────────────────────
    public static void get(String endpoint, ApiCallback cb) {
        request("GET", endpoint, null, null, cb);
    }

    public static void post(String endpoint, String jsonBody, ApiCallback cb) {
        request("POST", endpoint, jsonBody, null, cb);
    }

    public static void getWithAuth(String endpoint, String token, ApiCallback cb) {
        request("GET", endpoint, null, token, cb);
    }

    public static void postWithAuth(String endpoint, String body, String token, ApiCallback cb) {
        request("POST", endpoint, body, token, cb);
    }

    /**
     * A null body means no output stream and no Content-Type, and a null token means no
     * Authorization header. The method returns at once without waiting, because everything inside
     * execute runs later on a pool thread.
     */
    private static void request(String method, String endpoint, String body, String token, ApiCallback cb) {
        EXECUTOR.execute(() -> {
            HttpURLConnection conn = null;
            try {
                // A whole URL is used as it is; anything else is a path under BASE_URL.
                String url = endpoint.startsWith("http") ? endpoint : BASE_URL + endpoint;
                conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setRequestMethod(method);
                // Allows 10 s to connect and 15 s of silence per read; exceeding either raises an
                // exception that reaches the catch below as onError.
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(15000);
                if (token != null) conn.setRequestProperty("Authorization", "Bearer " + token);
                if (body != null) {
                    conn.setDoOutput(true);
                    conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    try (OutputStream out = conn.getOutputStream()) {
                        out.write(body.getBytes(StandardCharsets.UTF_8));
                    }
                }
                // getResponseCode sends the request and reads the status. A 404, for example,
                // becomes onError("HTTP 404"), and its body is never read.
                int code = conn.getResponseCode();
                if (code < 200 || code >= 300) {
                    cb.onError("HTTP " + code);
                    return;
                }
                cb.onSuccess(readAll(conn.getInputStream()));
            } catch (Exception e) {
                // Any failure is reported as the exception's simple class name, a colon and its
                // message. This covers a malformed URL, a timeout, or an exception thrown inside
                // onSuccess itself, so in that last case the callback also receives onError.
                cb.onError(e.getClass().getSimpleName() + ": " + e.getMessage());
            } finally {
                // Runs on every path, including the early return for a non-2xx status.
                if (conn != null) conn.disconnect();
            }
        });
    }

    /**
     * Reads to the end in 4 KB chunks and decodes all bytes at once, so a multi-byte UTF-8
     * character split across two chunks still decodes whole. The try-with-resources closes the
     * stream on success and on failure.
     */
    private static String readAll(InputStream in) throws IOException {
        try (InputStream is = in) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int n;
            while ((n = is.read(chunk)) != -1) buf.write(chunk, 0, n);
            return buf.toString("UTF-8");
        }
    }

    // ── COINS ─────────────────────────────────────────────────
    public static void addCoins(String token, int amount, ApiCallback cb) {
        // The amount is written as a bare JSON number; for 50 the body is {"amount":50}.
        postWithAuth("api/user/add_coins.php", "{\"amount\":" + amount + "}", token, cb);
    }

    /** The answer holds "success":true only when the coins were paid. */
    public static void spendCoins(String token, int amount, ApiCallback cb) {
        postWithAuth("api/user/spend_coins.php", "{\"amount\":" + amount + "}", token, cb);
    }

    public static void claimCheckin(String token, ApiCallback cb) {
        // Sends an empty JSON object; the bearer token is the only input.
        postWithAuth("api/user/checkin.php", "{}", token, cb);
    }

    // ── USER ──────────────────────────────────────────────────
    public static void getUserProfile(String token, ApiCallback cb) {
        getWithAuth("api/user/profile.php", token, cb);
    }

    public static void getLeaderboard(ApiCallback cb) {
        get("api/user/leaderboard.php", cb);
    }

    // ── VIDEOS ────────────────────────────────────────────────
    public static void fetchVideos(ApiCallback cb) {
        get("api/videos/list.php", cb);
    }

    public static void trackView(String videoId) {
        // The video id goes between quotes as a JSON string. The result is dropped through IGNORE,
        // so a failed count never reaches the UI.
        post("api/videos/track_view.php", "{\"video_id\":\"" + videoId + "\"}", IGNORE);
    }

    public static void trackInstall() {
        post("api/videos/track_install.php", "{}", IGNORE);
    }

    /**
     * Shared no-op callback, declared after its users. Those methods only read it when called,
     * after class initialisation has set it.
     */
    private static final ApiCallback IGNORE = new ApiCallback() {
        public void onSuccess(String response) {}
        public void onError(String error) {}
    };
}
