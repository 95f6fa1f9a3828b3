package bdarena;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the BDArena game server's REST API: POST /rest/<method>.php with a Base64 JSON body
 * and a Base64 JSON reply carrying error_code (0 = success). It keeps the apps of its seed, the
 * players met by device id with their access tokens, device tokens, channel subscriptions, and
 * the pushes sent, by the device token they are for.
 */
public class BDArenaServer {

    /** The key under which a call's parameters carry the Host it was sent to. */
    static final String HOST = "#host";

    interface Method {
        JSONObject call(JSONObject params) throws JSONException;
    }

    private final HttpServer server;
    private final Map<String, Method> methods = new HashMap<>();
    /** What it serves; a test may change it. */
    public final JSONObject seed;

    /** Players by unique device id. */
    public final Map<String, JSONObject> players = new LinkedHashMap<>();
    /** The registered players, whether or not a device is logged in as them. */
    private final List<JSONObject> accounts = new ArrayList<>();
    /** Subscribed channels by player. */
    public final Map<Integer, Set<String>> subscriptions = new HashMap<>();
    /** Pushes waiting for the device push service, by device token. */
    public final Map<String, List<JSONObject>> outbox = new HashMap<>();
    /** Identifiers of the pushes that were opened. */
    public final List<String> opened = new ArrayList<>();
    /** E-mails a new password was sent to. */
    public final List<String> resetMails = new ArrayList<>();
    /** Avatar pictures by player. */
    private final Map<Integer, byte[]> avatars = new java.util.concurrent.ConcurrentHashMap<>();
    private int nextAuid = 1;
    private final ChatProxy chat;
    private final AdServer adServer;

    public BDArenaServer(int port) throws IOException, JSONException {
        try (InputStream in = BDArenaServer.class.getResourceAsStream("/bdarena-seed.json")) {
            seed = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        methods.put("authenticate_player", this::authenticate);
        methods.put("register_push_device_token", this::registerDeviceToken);
        methods.put("subscribe_to_push_channel", p -> subscription(p, true));
        methods.put("unsubscribe_from_push_channel", p -> subscription(p, false));
        methods.put("get_push_subscriptions", this::getSubscriptions);
        methods.put("send_push_to_player", this::sendToPlayer);
        methods.put("send_push_to_channel", this::sendToChannel);
        methods.put("push_opened", this::pushOpened);
        methods.put("login_with_email", this::login);
        methods.put("logout", this::logout);
        methods.put("register_player_profile", this::register);
        methods.put("update_player_profile", this::update);
        methods.put("reset_password", this::resetPassword);
        methods.put("load_achievements", this::achievements);
        chat = new ChatProxy(this, seed.getJSONArray("rooms"));
        String adv = System.getProperty("bdarena.adv");
        adServer = new AdServer(this, seed.getJSONArray("ads"), Integer.parseInt(adv.substring(adv.lastIndexOf(':') + 1)),
                "http://127.0.0.1:" + port + "/vast");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/rest/", this::handle);
        server.createContext("/avatar/", this::avatar);
        server.createContext("/vast", this::vast);
        server.start();
    }

    /** Starts on the port of the address the SDK is pointed at (bdarena.rest). */
    public static BDArenaServer startForApp() throws IOException, JSONException {
        return new BDArenaServer(URI.create(System.getProperty("bdarena.rest")).getPort());
    }

    public void stop() throws IOException {
        server.stop(0);
        chat.stop();
        adServer.stop();
    }

    // ----------------------------------------------------------------------------- methods

    private static JSONObject ok() throws JSONException {
        return new JSONObject().put("error_code", 0);
    }

    private static JSONObject error(int code, String description) throws JSONException {
        return new JSONObject().put("error_code", code).put("error_description", description);
    }

    private JSONObject app(String appKey) throws JSONException {
        JSONArray apps = seed.getJSONArray("apps");
        for (int i = 0; i < apps.length(); i++) {
            if (apps.getJSONObject(i).getString("app_key").equals(appKey)) {
                return apps.getJSONObject(i);
            }
        }
        return null;
    }

    /** The player a device id names, created at its first authentication. */
    private JSONObject authenticate(JSONObject p) throws JSONException {
        JSONObject app = app(p.optString("app_key"));
        if (app == null) {
            return error(403, "Unknown application");
        }
        if (p.optString("udid").isEmpty()) {
            return error(400, "Missing parameters");
        }
        boolean alreadyMet = players.containsKey(p.getString("udid"));
        JSONObject player = players.get(p.getString("udid"));
        if (player == null) {
            player = new JSONObject().put("auid", nextAuid++);
            players.put(p.getString("udid"), player);
        }
        player.put("access_token", UUID.randomUUID().toString());
        for (String device : new String[] {"device_system_name", "device_system_version", "device_model"}) {
            player.put(device, p.optString(device));
        }
        JSONObject settings = app.getJSONObject("frequency_cap_settings");
        return ok().put("access_token", player.getString("access_token")).put("already_met", alreadyMet)
                .put("player", view(player, p))
                .put("chat_host", "127.0.0.1").put("chat_port", chat.port())
                .put("frequency_cap_settings", settings).put("frequency_cap_checksum", md5(settings.toString()));
    }

    synchronized boolean knowsApp(String appKey) {
        try {
            return app(appKey) != null;
        } catch (JSONException e) {
            return false;
        }
    }

    /** A VAST document of the seed, by its id. */
    private void vast(HttpExchange exchange) throws IOException {
        String id = exchange.getRequestURI().getQuery() == null ? "" : exchange.getRequestURI().getQuery().replaceAll(".*id=([^&]*).*", "$1");
        String document = seed.optJSONObject("vast").optString(id, null);
        byte[] data = document == null ? new byte[0] : document.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/xml");
        exchange.sendResponseHeaders(document == null ? 404 : 200, document == null ? -1 : data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }

    /** The player a device is, if the token is the one the device got; for the chat. */
    synchronized JSONObject playerForDevice(String udid, String accessToken) {
        JSONObject player = players.get(udid);
        return player != null && player.optString("access_token").equals(accessToken) ? player : null;
    }

    synchronized boolean knows(int auid) {
        return player(auid) != null;
    }

    /** A player as the chat describes it (no avatar address there). */
    synchronized JSONObject chatView(int auid) throws JSONException {
        return view(player(auid), new JSONObject());
    }

    private static String b64(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    /** A player as the SDK reads it: text fields in Base64. */
    private JSONObject view(JSONObject player, JSONObject p) throws JSONException {
        int auid = player.getInt("auid");
        String avatar = avatars.containsKey(auid) ? "http://" + p.optString(HOST) + "/avatar/" + auid + "-" + player.optInt("avatar_version") + ".jpg" : null;
        return new JSONObject().put("auid", auid).put("registered", player.optBoolean("registered"))
                .put("nickname", player.has("nickname") ? b64(player.getString("nickname")) : JSONObject.NULL)
                .put("gender", player.optString("gender")).put("date_of_birth", player.optInt("date_of_birth"))
                .put("device_system_name", player.optString("device_system_name", null))
                .put("device_system_version", player.optString("device_system_version", null))
                .put("device_model", player.optString("device_model", null))
                .put("avatar_thumb", avatar == null ? JSONObject.NULL : b64(avatar));
    }

    private JSONObject registered(String field, String value, JSONObject except) {
        for (JSONObject player : accounts) {
            if (player != except && player.optString(field).equalsIgnoreCase(value)) {
                return player;
            }
        }
        return null;
    }

    /** Binds the device to the registered player of these credentials. */
    private JSONObject login(JSONObject p) throws JSONException {
        if (p.optString("email").isEmpty() || p.optString("password").isEmpty()) {
            return error(400, "Missing parameters");
        }
        JSONObject account = registered("email", p.getString("email"), null);
        if (account == null || !account.getString("password").equals(p.getString("password"))) {
            return error(409, "No player with these credentials");
        }
        if (p.optString("udid").isEmpty() || app(p.optString("app_key")) == null) {
            return error(410, "Cannot bind device to player");
        }
        players.put(p.getString("udid"), account);
        account.put("access_token", UUID.randomUUID().toString()).put("logins", account.optInt("logins") + 1);
        return ok().put("player", view(account, p)).put("access_token", account.getString("access_token"));
    }

    /** The device gets a guest player of its own again. */
    private JSONObject logout(JSONObject p) throws JSONException {
        JSONObject player = signed(p);
        if (player == null) {
            return error(400, "Missing parameters");
        }
        if (!player.optBoolean("registered")) {
            return error(411, "Player not registered yet");
        }
        JSONObject guest = new JSONObject().put("auid", nextAuid++).put("access_token", UUID.randomUUID().toString());
        players.put(p.getString("udid"), guest);
        return ok().put("player", view(guest, p)).put("access_token", guest.getString("access_token"));
    }

    /** Nickname, birth year, gender and avatar, as register and update send them. */
    private void profile(JSONObject player, JSONObject p) throws JSONException {
        player.put("nickname", new String(Base64.getMimeDecoder().decode(p.getString("nickname")), StandardCharsets.UTF_8))
                .put("date_of_birth", p.optInt("date_of_birth")).put("gender", p.optString("gender"));
        if (p.has("avatar")) {
            byte[] avatar = Base64.getMimeDecoder().decode(p.getString("avatar"));
            if (avatar.length == 0) {
                avatars.remove(player.getInt("auid"));
            } else {
                avatars.put(player.getInt("auid"), avatar);
                player.put("avatar_version", player.optInt("avatar_version") + 1);
            }
        }
    }

    private static String nickname(JSONObject p) {
        return p.optString("nickname").isEmpty() ? "" : new String(Base64.getMimeDecoder().decode(p.optString("nickname")), StandardCharsets.UTF_8);
    }

    private JSONObject register(JSONObject p) throws JSONException {
        JSONObject player = signed(p);
        if (player == null) {
            return error(401, "Player not found");
        }
        if (player.optBoolean("registered")) {
            return error(402, "Player already registered");
        }
        if (p.optString("email").isEmpty() || p.optString("password").isEmpty() || nickname(p).isEmpty()) {
            return error(400, "Missing parameters");
        }
        if (registered("email", p.getString("email"), player) != null) {
            return error(404, "E-mail already in use");
        }
        if (registered("nickname", nickname(p), player) != null) {
            return error(403, "Nickname already in use");
        }
        profile(player, p);
        player.put("email", p.getString("email")).put("password", p.getString("password")).put("registered", true);
        accounts.add(player);
        return ok().put("player", view(player, p));
    }

    private JSONObject update(JSONObject p) throws JSONException {
        JSONObject player = signed(p);
        if (player == null) {
            return error(401, "Player not found");
        }
        if (!player.optBoolean("registered")) {
            return error(411, "Player not registered yet");
        }
        if (nickname(p).isEmpty()) {
            return error(400, "Missing parameters");
        }
        if (p.has("new_password") && !p.has("old_password")) {
            return error(405, "Old password missing");
        }
        if (p.has("new_password") && !player.getString("password").equals(p.getString("old_password"))) {
            return error(406, "Old password wrong");
        }
        if (registered("nickname", nickname(p), player) != null) {
            return error(403, "Nickname already in use");
        }
        profile(player, p);
        if (p.has("new_password")) {
            player.put("password", p.getString("new_password"));
        }
        return ok().put("player", view(player, p));
    }

    /** Checks the request's BDHashing signature, then mails the player of that e-mail. */
    private JSONObject resetPassword(JSONObject p) throws JSONException {
        JSONObject player = player(p.optInt("auid"));
        String[] hash = p.optString("hash").split(":");
        if (player == null || !player.getString("access_token").equals(p.optString("accessToken")) || hash.length != 2
                || !p.getString("hash").equals(resetHash(p.optString("email"), p.getString("auid"), p.getString("accessToken"), p.getString("udid"), Long.parseLong(hash[0])))) {
            return error(400, "Missing parameters");
        }
        if (registered("email", p.getString("email"), null) == null) {
            return error(401, "Player not found");
        }
        resetMails.add(p.getString("email"));
        return ok();
    }

    static String resetHash(String email, String auid, String token, String udid, long ts) {
        String emailToken = Base64.getEncoder().encodeToString((email + token).getBytes(StandardCharsets.UTF_8));
        long minus = 100 + Integer.parseInt(auid) * (long) udid.charAt(0);
        String key = ts + "\r" + (ts - minus) + "\r" + md5(emailToken);
        return ts + ":" + md5(Base64.getEncoder().encodeToString(key.getBytes(StandardCharsets.UTF_8)));
    }

    /** The app's achievements, each with the share the player has done by the seed's rule. */
    private JSONObject achievements(JSONObject p) throws JSONException {
        JSONObject player = signed(p);
        if (player == null) {
            return error(401, "Player not found");
        }
        JSONArray list = new JSONArray();
        JSONArray seeded = seed.getJSONArray("achievements");
        for (int i = 0; i < seeded.length(); i++) {
            JSONObject achievement = seeded.getJSONObject(i);
            String rule = achievement.getString("rule");
            double percent = rule.equals("registered") ? (player.optBoolean("registered") ? 100 : 0)
                    : rule.equals("avatar") ? (avatars.containsKey(player.getInt("auid")) ? 100 : 0)
                    : Math.min(100, 100.0 * player.optInt("logins") / Integer.parseInt(rule.substring(rule.indexOf(':') + 1)));
            list.put(new JSONObject().put("title", b64(achievement.getString("title"))).put("description", b64(achievement.getString("description")))
                    .put("percent_complete", percent).put("image_url", achievement.opt("image_url")));
        }
        return ok().put("achievements", list);
    }

    private void avatar(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().replaceAll(".*/avatar/(\\d+)-.*", "$1");
        byte[] data = avatars.get(Integer.parseInt(name));
        exchange.sendResponseHeaders(data == null ? 404 : 200, data == null ? -1 : data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (data != null) {
                out.write(data);
            }
        }
    }

    private JSONObject player(int auid) {
        Set<JSONObject> known = new LinkedHashSet<>(players.values());
        known.addAll(accounts);
        for (JSONObject player : known) {
            if (player.optInt("auid") == auid) {
                return player;
            }
        }
        return null;
    }

    /** The player of a call signed with its access token, or null. */
    private JSONObject signed(JSONObject p) throws JSONException {
        JSONObject player = player(p.optInt("auid"));
        boolean valid = player != null && app(p.optString("app_key")) != null
                && player.getString("access_token").equals(p.optString("accessToken"));
        return valid ? player : null;
    }

    private JSONObject registerDeviceToken(JSONObject p) throws JSONException {
        JSONObject player = player(p.optInt("auid"));
        if (player == null || app(p.optString("app_key")) == null || p.optString("device_token").isEmpty()) {
            return error(410, "Cannot bind device to player");
        }
        player.put("device_token", p.getString("device_token"));
        return ok();
    }

    private Set<String> channels(int auid) {
        return subscriptions.computeIfAbsent(auid, a -> new LinkedHashSet<>());
    }

    private JSONObject subscription(JSONObject p, boolean subscribe) throws JSONException {
        String flag = subscribe ? "already_subscribed" : "auid_found_in_channel";
        JSONObject player = signed(p);
        if (player == null) {
            return error(401, "Player not found").put(flag, false);
        }
        Set<String> channels = channels(player.getInt("auid"));
        boolean present = subscribe ? !channels.add(p.getString("channel_name")) : channels.remove(p.getString("channel_name"));
        return ok().put(flag, present);
    }

    private JSONObject getSubscriptions(JSONObject p) throws JSONException {
        JSONObject player = signed(p);
        if (player == null) {
            return error(401, "Player not found").put("channels", new JSONArray());
        }
        return ok().put("channels", new JSONArray(channels(player.getInt("auid"))));
    }

    /** What the device push service delivers: the identifier, the text and the custom parameters. */
    private static JSONObject delivery(JSONObject p) throws JSONException {
        return new JSONObject().put("identifier", p.optString("identifier")).put("body", p.opt("body"))
                .put("custom_parameters", p.optString("custom_parameters", null));
    }

    private void deliver(JSONObject player, JSONObject push) {
        if (player.has("device_token")) {
            outbox.computeIfAbsent(player.optString("device_token"), t -> new ArrayList<>()).add(push);
        }
    }

    private JSONObject sendToPlayer(JSONObject p) throws JSONException {
        if (signed(p) == null) {
            return error(401, "Player not found");
        }
        JSONObject target = player(p.optInt("destination_auid"));
        if (target == null) {
            return error(401, "Player not found");
        }
        deliver(target, delivery(p));
        return ok();
    }

    private JSONObject sendToChannel(JSONObject p) throws JSONException {
        if (signed(p) == null) {
            return error(401, "Player not found");
        }
        JSONObject push = delivery(p);
        for (Map.Entry<Integer, Set<String>> entry : subscriptions.entrySet()) {
            if (entry.getValue().contains(p.getString("channel_name"))) {
                deliver(player(entry.getKey()), push);
            }
        }
        return ok();
    }

    private JSONObject pushOpened(JSONObject p) throws JSONException {
        opened.add(p.getString("identifier"));
        return ok();
    }

    // ----------------------------------------------------------------------------- HTTP

    private void handle(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().replaceAll(".*/rest/(.*)\\.php$", "$1");
        byte[] request = readAll(exchange.getRequestBody());
        String reply;
        try {
            if (name.equals("generate_udid")) {
                // the one method answered in plain JSON
                reply = new JSONObject().put("result", "success").put("udid", UUID.randomUUID().toString()).toString();
            } else {
                Method method = methods.get(name);
                JSONObject params = new JSONObject(new String(Base64.getMimeDecoder().decode(request), StandardCharsets.UTF_8));
                params.put(HOST, exchange.getRequestHeaders().getFirst("Host"));
                JSONObject answer;
                synchronized (this) {
                    answer = method == null ? error(404, "Unknown method") : method.call(params);
                }
                reply = Base64.getEncoder().encodeToString(answer.toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (JSONException | RuntimeException e) {
            e.printStackTrace();
            reply = Base64.getEncoder().encodeToString("{\"error_code\":500,\"error_description\":\"Internal error\"}".getBytes(StandardCharsets.UTF_8));
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    static String md5(String text) {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
