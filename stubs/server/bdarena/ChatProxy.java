/*
 * Listens on a loopback TCP port and serves each connection on its own thread. A connection first
 * gets a greeting line and must authenticate through the arena's device lookup; after that it
 * sends CR-terminated JSON requests and receives Base64-encoded JSON lines back. Every request is
 * handled under the proxy's own lock, so the rooms, ignore lists and histories are changed by one
 * request at a time. When the same player logs in again, the new connection replaces the older one
 * in the online map, and the older one is told it was logged in from a different device.
 */
package bdarena;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the BDArena chat proxy, on a loopback port the authentication reply names. Each
 * client gets the greeting, authenticates with the udid and access token the REST stand-in gave
 * it, then sends JSON requests ending in CR and gets Base64 JSON replies and notifications ending
 * in CR. It keeps the rooms with their members, administrators, restriction masks and history,
 * the players' ignore lists and the private histories.
 */
class ChatProxy {

    /** History entry kinds, bits of the history filter. */
    static final int MESSAGE = 1;
    static final int JOINED = 2;
    static final int LEFT = 4;
    /** Restriction bit that keeps a player from writing in a room. */
    static final int MUTED = 1;

    private final BDArenaServer arena;
    private final ServerSocket server;
    private final Map<Integer, Client> online = new HashMap<>();
    private final Map<String, Room> rooms = new LinkedHashMap<>();
    private final Map<Integer, Set<Integer>> ignored = new HashMap<>();
    private final Map<String, List<JSONObject>> privateHistory = new HashMap<>();

    private static class Room {
        final String param;
        final Set<Integer> members = new LinkedHashSet<>();
        final Set<Integer> administrators = new LinkedHashSet<>();
        final Map<Integer, Integer> masks = new HashMap<>();
        final List<JSONObject> history = new ArrayList<>();

        Room(String param) {
            this.param = param;
        }
    }

    ChatProxy(BDArenaServer arena, JSONArray seededRooms) throws IOException, JSONException {
        this.arena = arena;
        for (int i = 0; i < seededRooms.length(); i++) {
            rooms.put(seededRooms.getJSONObject(i).getString("name"), new Room(seededRooms.getJSONObject(i).optString("param")));
        }
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    new Thread(() -> serve(socket)).start();
                } catch (IOException e) {
                    return;
                }
            }
        });
        acceptor.setDaemon(true);
        acceptor.start();
    }

    int port() {
        return server.getLocalPort();
    }

    void stop() throws IOException {
        server.close();
        synchronized (this) {
            for (Client client : online.values()) {
                client.close();
            }
        }
    }

    private class Client {
        final Socket socket;
        final Writer out;
        int auid;

        Client(Socket socket) throws IOException {
            this.socket = socket;
            this.out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
        }

        synchronized void raw(String text) throws IOException {
            out.write(text);
            out.flush();
        }

        void send(JSONObject message) {
            try {
                raw(Base64.getEncoder().encodeToString(message.toString().getBytes(StandardCharsets.UTF_8)) + "\r");
            } catch (IOException e) {
                close();
            }
        }

        void close() {
            try {
                socket.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }

    private static String readRequest(BufferedReader in) throws IOException {
        StringBuilder line = new StringBuilder();
        int c;
        while ((c = in.read()) != -1 && c != '\r') {
            line.append((char) c);
        }
        return c == -1 && line.length() == 0 ? null : line.toString();
    }

    private void serve(Socket socket) {
        Client client = null;
        try {
            client = new Client(socket);
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            client.raw("welcome to arena proxy\n");
            JSONObject auth = new JSONObject(readRequest(in));
            JSONObject player = arena.playerForDevice(decode(auth.optString("udid")), decode(auth.optString("access_token")));
            client.send(reply("arena_internal_auth_with_udid_and_token").put("result", player == null ? 0 : 1));
            if (player == null) {
                client.close();
                return;
            }
            client.auid = player.getInt("auid");
            synchronized (this) {
                Client previous = online.put(client.auid, client);
                if (previous != null) {
                    previous.send(reply("arena_internal_logged_in_from_different_device"));
                }
            }
            String request;
            while ((request = readRequest(in)) != null) {
                JSONObject params = new JSONObject(request);
                synchronized (this) {
                    handle(client, params);
                }
            }
        } catch (IOException | JSONException | RuntimeException e) {
            // the client went away or sent what the proxy cannot read
        } finally {
            if (client != null) {
                synchronized (this) {
                    if (online.get(client.auid) == client) {
                        online.remove(client.auid);
                    }
                }
                client.close();
            }
        }
    }

    private static String decode(String b64) {
        return new String(Base64.getMimeDecoder().decode(b64), StandardCharsets.UTF_8);
    }

    private static String encode(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    private static JSONObject reply(String type) throws JSONException {
        return new JSONObject().put("response", type);
    }

    private JSONObject player(int auid) throws JSONException {
        return arena.chatView(auid);
    }

    private boolean ignores(int auid, int sender) {
        return ignored.getOrDefault(auid, Collections.emptySet()).contains(sender);
    }

    private JSONObject historyItem(int type, int auid, JSONObject data) throws JSONException {
        return new JSONObject().put("type", type).put("timestamp_utc", System.currentTimeMillis()).put("player_data", player(auid))
                .put("data", data == null ? JSONObject.NULL : data);
    }

    private void notifyRoom(Room room, int except, JSONObject message) {
        for (int member : room.members) {
            Client client = online.get(member);
            if (member != except && client != null) {
                client.send(message);
            }
        }
    }

    private void handle(Client client, JSONObject p) throws JSONException {
        String method = p.getString("method");
        int me = client.auid;
        String name = p.has("room_name") ? decode(p.getString("room_name")) : null;
        Room room = name == null ? null : rooms.get(name);
        switch (method) {
            case "arena_internal_ping":
                return;
            case "arena_internal_get_rooms_list": {
                JSONArray list = new JSONArray();
                for (Map.Entry<String, Room> entry : rooms.entrySet()) {
                    list.put(new JSONObject().put("room_name", encode(entry.getKey())).put("number_of_players", entry.getValue().members.size())
                            .put("room_param", encode(entry.getValue().param)));
                }
                client.send(reply(method).put("rooms", list));
                return;
            }
            case "arena_internal_join_room": {
                JSONObject answer = reply(method).put("room_name", p.getString("room_name"));
                if (room == null) {
                    client.send(answer.put("error", 0));
                    return;
                }
                boolean already = room.members.contains(me);
                if (room.members.isEmpty()) {
                    // whoever opens an empty room looks after it
                    room.administrators.add(me);
                }
                room.members.add(me);
                JSONArray players = new JSONArray();
                if ("1".equals(p.optString("return_players_list"))) {
                    for (int member : room.members) {
                        players.put(player(member));
                    }
                }
                client.send(answer.put("already_registered", already ? 1 : 0).put("players_array", players)
                        .put("is_administrator", room.administrators.contains(me)).put("restriction_mask", room.masks.getOrDefault(me, 0))
                        .put("number_of_players", room.members.size()));
                if (!already) {
                    room.history.add(historyItem(JOINED, me, null));
                    notifyRoom(room, me, reply("arena_internal_player_joined_room").put("room_name", p.getString("room_name")).put("sender", player(me)));
                }
                return;
            }
            case "arena_internal_leave_room": {
                String result = room == null ? "-1" : room.members.remove(me) ? "1" : "0";
                client.send(reply(method).put("room_name", p.getString("room_name")).put("result", result));
                if (result.equals("1")) {
                    room.history.add(historyItem(LEFT, me, null));
                    notifyRoom(room, me, reply("arena_internal_player_left_room").put("room_name", p.getString("room_name")).put("sender", player(me)));
                }
                return;
            }
            case "arena_internal_send_message_in_room": {
                String result = room == null ? "-2" : !room.members.contains(me) ? "-1"
                        : (room.masks.getOrDefault(me, 0) & MUTED) != 0 ? "-3" : "0";
                client.send(reply(method).put("room_name", p.getString("room_name")).put("result", result));
                if (result.equals("0")) {
                    room.history.add(historyItem(MESSAGE, me, new JSONObject().put("message", decode(p.getString("message")))));
                    JSONObject message = reply("arena_internal_message_received_in_room").put("room_name", p.getString("room_name"))
                            .put("message", p.getString("message")).put("sender", player(me));
                    for (int member : room.members) {
                        Client target = online.get(member);
                        if (member != me && target != null && !ignores(member, me)) {
                            target.send(message);
                        }
                    }
                }
                return;
            }
            case "arena_internal_send_message_to_player": {
                int target = Integer.parseInt(p.getString("auid"));
                Client to = online.get(target);
                String result = to == null ? "0" : ignores(target, me) ? "-1" : "1";
                client.send(reply(method).put("auid", target).put("result", result));
                if (result.equals("1")) {
                    to.send(reply("arena_internal_message_received_from_player").put("message", p.getString("message")).put("sender", player(me)));
                    privateHistory.computeIfAbsent(pair(me, target), k -> new ArrayList<>())
                            .add(historyItem(MESSAGE, me, new JSONObject().put("message", decode(p.getString("message")))));
                }
                return;
            }
            case "arena_internal_get_number_of_players_in_room":
                client.send(reply(method).put("room_name", p.getString("room_name")).put("number_of_players", room == null ? 0 : room.members.size()));
                return;
            case "arena_internal_get_number_of_players_global":
                client.send(reply(method).put("number_of_players", online.size()));
                return;
            case "arena_internal_get_players_list_for_room": {
                JSONArray players = new JSONArray();
                for (int member : room == null ? Collections.<Integer>emptySet() : room.members) {
                    players.put(player(member));
                }
                client.send(reply(method).put("room_name", p.getString("room_name")).put("players_array", players));
                return;
            }
            case "arena_internal_get_rooms_for_player": {
                int auid = Integer.parseInt(p.getString("auid"));
                JSONArray list = new JSONArray();
                for (Map.Entry<String, Room> entry : rooms.entrySet()) {
                    if (entry.getValue().members.contains(auid)) {
                        list.put(entry.getKey());
                    }
                }
                client.send(reply(method).put("auid", auid).put("rooms_list", list));
                return;
            }
            case "arena_internal_get_status_for_player": {
                int auid = Integer.parseInt(p.getString("auid"));
                client.send(reply(method).put("auid", auid).put("status", online.containsKey(auid) ? 1 : 0));
                return;
            }
            case "arena_internal_start_ignoring_messages_from_player":
            case "arena_internal_end_ignoring_messages_from_player": {
                int auid = Integer.parseInt(p.getString("auid"));
                boolean start = method.contains("start");
                Set<Integer> mine = ignored.computeIfAbsent(me, k -> new LinkedHashSet<>());
                int result = !arena.knows(auid) ? 602 : (start ? mine.add(auid) : mine.remove(auid)) ? 0 : 1;
                client.send(reply(method).put("auid", auid).put("result", result));
                Client target = online.get(auid);
                if (result == 0 && target != null) {
                    target.send(reply("arena_internal_notification_remote_player_start_end_ignoring_messages")
                            .put("action", start ? "start" : "stop").put("sender", player(me)));
                }
                return;
            }
            case "arena_internal_get_ignored_players_list": {
                JSONArray players = new JSONArray();
                for (int auid : ignored.getOrDefault(me, Collections.emptySet())) {
                    players.put(player(auid));
                }
                client.send(reply(method).put("result", 0).put("players", players));
                return;
            }
            case "arena_internal_add_restriction_for_player_in_room":
            case "arena_internal_remove_restriction_for_player_in_room":
            case "arena_internal_set_restriction_for_player_in_room":
                restrict(client, method, p, room);
                return;
            case "arena_internal_get_restriction_mask_for_player": {
                int auid = Integer.parseInt(p.getString("auid"));
                client.send(reply(method).put("auid", auid).put("room_name", p.getString("room_name"))
                        .put("restriction_mask", room == null ? 0 : room.masks.getOrDefault(auid, 0)));
                return;
            }
            case "arena_internal_get_restrictions_for_rooms_global": {
                JSONObject byRoom = new JSONObject();
                for (Map.Entry<String, Room> entry : rooms.entrySet()) {
                    JSONArray players = new JSONArray();
                    for (Map.Entry<Integer, Integer> mask : entry.getValue().masks.entrySet()) {
                        if (mask.getValue() != 0) {
                            players.put(player(mask.getKey()));
                        }
                    }
                    if (players.length() > 0) {
                        byRoom.put(encode(entry.getKey()), players);
                    }
                }
                client.send(reply(method).put("rooms", byRoom));
                return;
            }
            case "arena_internal_get_history_for_room": {
                JSONObject answer = reply(method).put("room_name", p.getString("room_name")).put("filter", Integer.parseInt(p.getString("filter")));
                if (room != null) {
                    answer.put("history_array", history(room.history, p));
                }
                client.send(answer);
                return;
            }
            case "arena_internal_clear_history_for_room": {
                int result = room == null ? 500 : !room.administrators.contains(me) ? -2 : 0;
                if (result == 0) {
                    room.history.clear();
                }
                client.send(reply(method).put("room_name", p.getString("room_name")).put("result", result));
                return;
            }
            case "arena_internal_get_private_history_for_player": {
                int target = Integer.parseInt(p.getString("target_auid"));
                client.send(reply(method).put("target_auid", target).put("filter", Integer.parseInt(p.getString("filter"))).put("result", 0)
                        .put("history_array", history(privateHistory.getOrDefault(pair(me, target), Collections.emptyList()), p)));
                return;
            }
            case "arena_internal_clear_private_history_for_player": {
                int target = Integer.parseInt(p.getString("target_auid"));
                privateHistory.remove(pair(me, target));
                client.send(reply(method).put("target_auid", target).put("result", 0));
                return;
            }
            case "arena_internal_profile_did_update": {
                boolean administrator = false;
                for (Room any : rooms.values()) {
                    administrator |= any.administrators.contains(me);
                }
                client.send(reply("arena_internal_profile_did_update_local_player_info").put("is_administrator", administrator));
                JSONObject notification = reply("arena_internal_profile_did_update_notification").put("sender", player(me))
                        .put("sender_previous_info", player(me));
                for (Client other : online.values()) {
                    if (other != client) {
                        other.send(notification);
                    }
                }
                return;
            }
            default:
                client.send(reply("error").put("code", 400).put("description", "Unknown method"));
        }
    }

    private static String pair(int a, int b) {
        return Math.min(a, b) + ":" + Math.max(a, b);
    }

    private static JSONArray history(List<JSONObject> items, JSONObject p) throws JSONException {
        int filter = Integer.parseInt(p.getString("filter"));
        List<JSONObject> kept = new ArrayList<>();
        for (JSONObject item : items) {
            if ((item.getInt("type") & filter) != 0) {
                kept.add(item);
            }
        }
        if (!"1".equals(p.optString("asc"))) {
            Collections.reverse(kept);
        }
        return new JSONArray(kept);
    }

    /** Only a room's administrator changes masks, and never another administrator's. */
    private void restrict(Client client, String method, JSONObject p, Room room) throws JSONException {
        int me = client.auid;
        int target = Integer.parseInt(p.getString("auid"));
        int bits = Integer.parseInt(p.getString("restriction"));
        int old = room == null ? 0 : room.masks.getOrDefault(target, 0);
        int mask = method.contains("_add_") ? old | bits : method.contains("_remove_") ? old & ~bits : bits;
        int result = room == null ? 500 : !room.administrators.contains(me) ? -2 : room.administrators.contains(target) ? -3
                : mask == old ? 1 : 0;
        client.send(reply("arena_internal_restriction_updated_for_player_in_room").put("auid", target).put("result", result)
                .put("room_name", p.getString("room_name")).put("old_restriction_mask", old).put("new_restriction_mask", mask));
        if (result != 0) {
            return;
        }
        room.masks.put(target, mask);
        Client restricted = online.get(target);
        if (restricted != null) {
            restricted.send(reply("arena_internal_notification_restriction_updated_for_local_player_in_room").put("sender", player(me))
                    .put("room_name", p.getString("room_name")).put("old_restriction_mask", old).put("new_restriction_mask", mask));
        }
        JSONObject others = reply("arena_internal_notification_restriction_updated_for_player_in_room").put("administrator", player(me))
                .put("target_player", player(target)).put("room_name", p.getString("room_name"))
                .put("old_restriction_mask", old).put("new_restriction_mask", mask);
        for (int member : room.members) {
            Client other = online.get(member);
            if (member != me && member != target && other != null) {
                other.send(others);
            }
        }
    }
}
