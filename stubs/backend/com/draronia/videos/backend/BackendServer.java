// Stand-in for the app's PHP backend, which can't be had here. It keeps all its state in memory
// and is started by the tests and by the start command on 127.0.0.1, on a free port.
package com.draronia.videos.backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;

public class BackendServer {

    private static final String[] EMOJIS = { "\ud83d\udd25", "\ud83d\udc4d", "\u2764\ufe0f", "\ud83d\ude02", "\ud83e\udd2f" };
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final long HOUR = 3_600_000L;
    private static final long DAY = 24 * HOUR;
    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    private static final class User {
        int id;
        String token, nickname, referralCode, avatarUrl;
        int coins, invites, streak;
        LocalDate lastClaim;
        boolean admin, member;
        long adFreeUntil, vipUntil;
    }

    private static final class Session {
        String status = "pending", userToken, message;
    }

    private static final class Video {
        String id, title, description, thumbnailUrl, telegramLink, category;
        int viewCount;
        String createdAt;
    }

    private static final class Seed {
        List<Video> videos;
    }

    private static final class Comment {
        int id;
        String nickname, comment;
        boolean is_admin;
        String created_at;
        transient String videoId; // not part of the answer
    }

    private record Answer(int code, String type, byte[] body) {
    }

    private final HttpServer server;
    private final Map<String, User> usersByToken = new LinkedHashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final List<Video> videos = new ArrayList<>();
    private final List<Comment> comments = new ArrayList<>();
    private final Map<String, List<Set<Integer>>> reactions = new HashMap<>();
    private final Map<String, byte[]> avatars = new HashMap<>();
    private int nextUserId = 1, nextCommentId = 1, nextAvatar = 1, installs;

    private BackendServer(HttpServer server, List<Video> seed) {
        this.server = server;
        if (seed != null) videos.addAll(seed);
    }

    public static BackendServer start(Path seedFile) throws IOException {
        Seed seed;
        try (Reader in = Files.newBufferedReader(seedFile, StandardCharsets.UTF_8)) {
            seed = GSON.fromJson(in, Seed.class);
        }
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        BackendServer backend = new BackendServer(http, seed == null ? null : seed.videos);
        http.createContext("/", backend::handle);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
        return backend;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    // ── The stand-in's own calls (what Telegram and the tests do on their side) ──

    public synchronized String createUser(String nickname, String referralCode) {
        User u = new User();
        u.id = nextUserId++;
        u.token = "tok_" + UUID.randomUUID().toString().replace("-", "");
        u.nickname = nickname != null ? nickname : "User" + u.id;
        u.referralCode = "REF" + u.id;
        if (referralCode != null) {
            for (User other : usersByToken.values()) {
                if (other.referralCode.equals(referralCode)) other.invites++;
            }
        }
        usersByToken.put(u.token, u);
        return u.token;
    }

    public synchronized String approveLogin(String authToken, String nickname) {
        String token = createUser(nickname, null);
        Session s = sessions.computeIfAbsent(authToken, k -> new Session());
        s.status = "approved";
        s.userToken = token;
        return token;
    }

    public synchronized void rejectLogin(String authToken, String message) {
        Session s = sessions.computeIfAbsent(authToken, k -> new Session());
        s.status = "error";
        s.message = message;
    }

    public synchronized void joinChannel(String userToken) {
        known(userToken).member = true;
    }

    public synchronized void setAdmin(String userToken) {
        known(userToken).admin = true;
    }

    public synchronized void setVip(String userToken, int days) {
        known(userToken).vipUntil = days > 0 ? System.currentTimeMillis() + days * DAY : 0;
    }

    public synchronized void giveCoins(String userToken, int amount) {
        known(userToken).coins += amount;
    }

    public synchronized void addVideo(String id, String title, String category) {
        videos.removeIf(v -> v.id.equals(id));
        Video v = new Video();
        v.id = id;
        v.title = title;
        v.description = "";
        v.thumbnailUrl = "";
        v.telegramLink = "https://t.me/example_channel/" + id;
        v.category = category;
        v.createdAt = LocalDateTime.now().format(TIME);
        videos.add(0, v);
    }

    public synchronized int coins(String userToken) {
        return known(userToken).coins;
    }

    public synchronized int installs() {
        return installs;
    }

    public synchronized int views(String videoId) {
        Video v = video(videoId);
        if (v == null) throw new IllegalArgumentException("Unknown video " + videoId);
        return v.viewCount;
    }

    private User known(String userToken) {
        User u = userToken == null ? null : usersByToken.get(userToken);
        if (u == null) throw new IllegalArgumentException("Unknown user token " + userToken);
        return u;
    }

    private Video video(String id) {
        for (Video v : videos) if (v.id.equals(id)) return v;
        return null;
    }

    // ── HTTP ──

    private void handle(HttpExchange ex) throws IOException {
        Answer a;
        try (InputStream in = ex.getRequestBody()) {
            byte[] body = in.readAllBytes();
            String path = ex.getRequestURI().getPath().replaceFirst("^/+", "");
            a = route(path, query(ex.getRequestURI().getRawQuery()), ex, body);
        } catch (Exception e) {
            a = json(500, obj("error", "Server error: " + e));
        }
        ex.getResponseHeaders().set("Content-Type", a.type());
        ex.sendResponseHeaders(a.code(), a.body().length == 0 ? -1 : a.body().length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(a.body());
        }
    }

    private synchronized Answer route(String path, Map<String, String> q, HttpExchange ex, byte[] raw) {
        if (path.startsWith("avatars/")) {
            byte[] img = avatars.get(path.substring("avatars/".length()));
            return img == null ? json(404, obj("error", "Not found")) : new Answer(200, "image/jpeg", img);
        }
        if (path.equals("api/user/upload_avatar.php")) return uploadAvatar(ex, raw);
        JsonObject b = jsonBody(raw);
        User u = user(ex, q, b);
        switch (path) {
            case "api/auth/check_login.php": return checkLogin(q);
            case "api/user/profile.php": return u == null ? notLoggedIn(false) : ok(profile(u));
            case "api/user/add_coins.php": {
                if (u == null) return notLoggedIn(true);
                int n = intOf(b, "amount");
                if (n <= 0) return fail("Invalid amount");
                u.coins += n;
                return ok(obj("success", true, "coins", u.coins));
            }
            case "api/user/spend_coins.php": {
                if (u == null) return notLoggedIn(true);
                int n = intOf(b, "amount");
                if (n <= 0 || u.coins < n) return fail("Not enough coins");
                u.coins -= n;
                return ok(obj("success", true, "coins", u.coins));
            }
            case "api/user/checkin.php": return checkin(u);
            case "api/user/leaderboard.php": return leaderboard();
            case "api/user/buy_adfree.php": {
                if (u == null) return notLoggedIn(true);
                if (!"buy".equals(q.get("action"))) return fail("Unknown action");
                if (u.coins < 500) return fail("Not enough coins. You need 500 coins.");
                u.coins -= 500;
                u.adFreeUntil = Math.max(System.currentTimeMillis(), u.adFreeUntil) + DAY;
                return ok(obj("success", true, "coins", u.coins));
            }
            case "api/user/check_channel.php":
                return u == null ? notLoggedIn(false) : ok(obj("is_member", u.member));
            case "api/user/comments.php": return comments(u, q, b);
            case "api/videos/list.php": return ok(obj("videos", new Gson().toJsonTree(videos))); // null fields left out
            case "api/videos/track_view.php": {
                Video v = video(strOf(b, "video_id"));
                if (v == null) return fail("Unknown video");
                v.viewCount++;
                return ok(obj("success", true, "views", v.viewCount));
            }
            case "api/videos/track_install.php":
                installs++;
                return ok(obj("success", true));
            default:
                return json(404, obj("error", "Not found"));
        }
    }

    private Answer checkLogin(Map<String, String> q) {
        String t = q.getOrDefault("token", "");
        if (t.isEmpty()) return ok(obj("status", "error", "message", "Missing token"));
        if ("true".equals(q.get("create"))) {
            sessions.putIfAbsent(t, new Session());
            return ok(obj("status", "pending", "message", "Session created"));
        }
        Session s = sessions.get(t);
        if (s == null) return ok(obj("status", "expired", "message", "Login session not found"));
        if (s.status.equals("pending")) return ok(obj("status", "pending"));
        if (s.status.equals("error")) return ok(obj("status", "error", "message", s.message));
        User u = usersByToken.get(s.userToken);
        JsonObject user = obj("nickname", u.nickname, "id", String.valueOf(u.id), "coins", u.coins,
                "invites", u.invites, "referralCode", u.referralCode, "loginStreak", u.streak,
                "telegramId", "7000000" + u.id);
        return ok(obj("status", "approved", "token", u.token, "user", user));
    }

    private JsonObject profile(User u) {
        long now = System.currentTimeMillis();
        long adLeft = Math.max(0, u.adFreeUntil - now), vipLeft = Math.max(0, u.vipUntil - now);
        JsonObject o = obj("coins", u.coins, "invites", u.invites, "nickname", u.nickname, "id", u.id,
                "referral_code", u.referralCode, "daily_claimed", LocalDate.now().equals(u.lastClaim),
                "is_admin", u.admin, "admin_level", u.admin ? 1 : 0, "verified", true,
                "streak_days", u.streak);
        o.add("avatar_url", u.avatarUrl == null ? JsonNull.INSTANCE : GSON.toJsonTree(u.avatarUrl));
        o.addProperty("ad_free", adLeft > 0);
        o.addProperty("ad_free_hours_left", (int) Math.ceil(adLeft / (double) HOUR));
        o.addProperty("is_vip", vipLeft > 0);
        o.addProperty("vip_days_left", (int) Math.ceil(vipLeft / (double) DAY));
        return o;
    }

    private Answer checkin(User u) {
        if (u == null) return notLoggedIn(true);
        LocalDate today = LocalDate.now();
        if (today.equals(u.lastClaim)) return ok(obj("error", "Already claimed today"));
        u.streak = today.minusDays(1).equals(u.lastClaim) ? u.streak + 1 : 1;
        u.lastClaim = today;
        u.coins += 50;
        return ok(obj("success", true, "reward", 50, "coins", u.coins, "streak_days", u.streak));
    }

    private Answer leaderboard() {
        List<User> all = new ArrayList<>(usersByToken.values());
        all.sort(Comparator.comparingInt((User x) -> -x.invites));
        JsonArray list = new JsonArray();
        for (User x : all.subList(0, Math.min(20, all.size()))) {
            list.add(obj("nickname", x.nickname, "invites", x.invites));
        }
        return ok(obj("leaderboard", list));
    }

    private Answer comments(User u, Map<String, String> q, JsonObject b) {
        String action = q.containsKey("action") ? q.get("action") : strOf(b, "action");
        String videoId = q.containsKey("video_id") ? q.get("video_id") : strOf(b, "video_id");
        switch (action == null ? "" : action) {
            case "get_reactions": return ok(obj("reactions", reactionsOf(videoId, u)));
            case "get_comments": {
                JsonArray list = new JsonArray();
                for (int i = comments.size() - 1; i >= 0; i--) {
                    Comment c = comments.get(i);
                    if (c.videoId.equals(videoId)) list.add(GSON.toJsonTree(c));
                }
                return ok(obj("comments", list));
            }
            case "react": {
                if (u == null) return notLoggedIn(true);
                int idx = List.of(EMOJIS).indexOf(strOf(b, "reaction"));
                if (idx < 0 || videoId == null) return fail("Unknown reaction");
                Set<Integer> who = reactionSets(videoId).get(idx);
                if (!who.remove(u.id)) who.add(u.id);
                return ok(obj("success", true, "reactions", reactionsOf(videoId, u)));
            }
            case "post_comment": {
                if (u == null) return notLoggedIn(true);
                String text = strOf(b, "comment");
                if (text == null || text.isBlank()) return fail("Comment is empty");
                if (videoId == null) return fail("Unknown video");
                Comment c = new Comment();
                c.id = nextCommentId++;
                c.videoId = videoId;
                c.nickname = u.nickname;
                c.comment = text;
                c.is_admin = u.admin;
                c.created_at = LocalDateTime.now().format(TIME);
                comments.add(c);
                return ok(obj("success", true, "id", c.id));
            }
            case "delete_comment": {
                if (u == null) return notLoggedIn(true);
                if (!u.admin) return fail("Admins only");
                int id = intOf(b, "comment_id");
                if (!comments.removeIf(c -> c.id == id)) return fail("Comment not found");
                return ok(obj("success", true));
            }
            default:
                return fail("Unknown action");
        }
    }

    private List<Set<Integer>> reactionSets(String videoId) {
        return reactions.computeIfAbsent(videoId, k -> {
            List<Set<Integer>> sets = new ArrayList<>();
            for (int i = 0; i < EMOJIS.length; i++) sets.add(new HashSet<>());
            return sets;
        });
    }

    private JsonArray reactionsOf(String videoId, User u) {
        JsonArray arr = new JsonArray();
        List<Set<Integer>> sets = videoId == null ? null : reactions.get(videoId);
        for (int i = 0; i < EMOJIS.length; i++) {
            Set<Integer> who = sets == null ? Set.of() : sets.get(i);
            arr.add(obj("count", who.size(), "user_reacted", u != null && who.contains(u.id)));
        }
        return arr;
    }

    private Answer uploadAvatar(HttpExchange ex, byte[] raw) {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        Map<String, byte[]> parts = type == null ? Map.of() : multipart(type, raw);
        String token = bearer(ex);
        if (token == null && parts.containsKey("token")) {
            token = new String(parts.get("token"), StandardCharsets.UTF_8).trim();
        }
        User u = token == null ? null : usersByToken.get(token);
        if (u == null) return notLoggedIn(true);
        byte[] img = parts.get("avatar");
        if (img == null || img.length == 0) return fail("No file uploaded");
        String name = "u" + u.id + "_" + nextAvatar++ + ".jpg";
        avatars.put(name, img);
        u.avatarUrl = baseUrl() + "avatars/" + name;
        return ok(obj("success", true, "avatar_url", u.avatarUrl));
    }

    /** Splits a multipart/form-data body into field name -> bytes (ISO-8859-1 keeps bytes 1:1). */
    private static Map<String, byte[]> multipart(String contentType, byte[] raw) {
        Map<String, byte[]> parts = new HashMap<>();
        int at = contentType.indexOf("boundary=");
        if (at < 0) return parts;
        String boundary = contentType.substring(at + 9).split(";")[0].trim().replace("\"", "");
        String body = new String(raw, StandardCharsets.ISO_8859_1);
        String delim = "--" + boundary;
        int pos = body.indexOf(delim);
        while (pos >= 0) {
            int start = pos + delim.length();
            if (body.startsWith("--", start)) break;
            int headEnd = body.indexOf("\r\n\r\n", start);
            if (headEnd < 0) break;
            int next = body.indexOf("\r\n" + delim, headEnd + 4);
            if (next < 0) break;
            String head = body.substring(start, headEnd);
            int n = head.indexOf("name=\"");
            if (n >= 0) {
                String name = head.substring(n + 6, head.indexOf('"', n + 6));
                parts.put(name, body.substring(headEnd + 4, next).getBytes(StandardCharsets.ISO_8859_1));
            }
            pos = next + 2;
        }
        return parts;
    }

    // ── Small helpers ──

    private User user(HttpExchange ex, Map<String, String> q, JsonObject b) {
        String token = bearer(ex);
        if (token == null) token = q.get("token");
        if (token == null) token = strOf(b, "token");
        return token == null ? null : usersByToken.get(token);
    }

    private static String bearer(HttpExchange ex) {
        String h = ex.getRequestHeaders().getFirst("Authorization");
        return h != null && h.startsWith("Bearer ") ? h.substring(7).trim() : null;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            q.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return q;
    }

    private static JsonObject jsonBody(byte[] raw) {
        try {
            JsonElement e = JsonParser.parseString(new String(raw, StandardCharsets.UTF_8));
            return e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
        } catch (RuntimeException e) {
            return new JsonObject();
        }
    }

    private static String strOf(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || !e.isJsonPrimitive() ? null : e.getAsString();
    }

    private static int intOf(JsonObject o, String key) {
        try {
            String s = strOf(o, key);
            return s == null ? 0 : Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Builds an object from key, value pairs. */
    private static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) o.add((String) kv[i], GSON.toJsonTree(kv[i + 1]));
        return o;
    }

    private static Answer notLoggedIn(boolean withSuccess) {
        return withSuccess ? fail("Not logged in") : ok(obj("error", "Not logged in"));
    }

    private static Answer fail(String error) {
        return ok(obj("success", false, "error", error));
    }

    private static Answer ok(JsonObject o) {
        return json(200, o);
    }

    private static Answer json(int code, JsonObject o) {
        return new Answer(code, "application/json; charset=utf-8", GSON.toJson(o).getBytes(StandardCharsets.UTF_8));
    }
}
