package schoolws;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the school web service: a JDK HttpServer on loopback answering the POST calls the
 * app makes under /sw/ws/, from an in-memory store seeded from schoolws-seed.json. Replies are
 * always HTTP 200 JSON objects with "result" 1 and "content", or "result" 0 and "error_code".
 */
public class SchoolWebService {

    /** Answers one call from its form fields. */
    interface Endpoint {
        JSONObject call(Map<String, String> params) throws JSONException;
    }

    /** Keys the HTTP side adds to a call's fields: the Host it was sent to, and its picture. */
    static final String HOST = "#host";
    static final String PICTURE = "#picture";

    /** The uploaded pictures, by file name. */
    public final Map<String, byte[]> images = new java.util.concurrent.ConcurrentHashMap<>();

    /** Counts up for new rows of any table. */
    private int nextId = 1000;

    private final HttpServer server;
    private final Map<String, Endpoint> endpoints = new HashMap<>();
    public final JSONObject store;
    /** While set, every call fails with HTTP 503, as a service that is down. */
    public volatile boolean down;

    public SchoolWebService(int port) throws IOException, JSONException {
        store = new JSONObject(readAll(SchoolWebService.class.getResourceAsStream("/schoolws-seed.json")));
        endpoints.put("utente/login", this::login);
        endpoints.put("utente/recuperaPassword", this::recuperaPassword);
        IstitutoEndpoints istituti = new IstitutoEndpoints(this);
        istituti.register(endpoints);
        ClasseEndpoints classi = new ClasseEndpoints(this, istituti);
        classi.register(endpoints);
        EventiEndpoints eventi = new EventiEndpoints(this, classi);
        eventi.register(endpoints);
        new UtenteEndpoints(this, classi, eventi).register(endpoints);
        new ForumEndpoints(this, classi).register(endpoints);

        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/sw/ws/", this::handle);
        server.createContext("/sw/img/", this::image);
        server.start();
    }

    /** Starts the service on the port of the address the app is pointed at (schoolworld.ws). */
    public static SchoolWebService startForApp() throws IOException, JSONException {
        return new SchoolWebService(java.net.URI.create(System.getProperty("schoolworld.ws")).getPort());
    }

    public void stop() {
        server.stop(0);
    }

    // ----------------------------------------------------------------------------- utente

    private JSONObject login(Map<String, String> p) throws JSONException {
        JSONObject user = userByEmail(p.get("email"));
        if (user == null || !user.getString("password").equals(p.get("password"))) {
            return error(101);
        }
        // a disabled account comes back with a new login
        user.remove("disabilitato");
        return ok(publicUser(user));
    }

    private JSONObject recuperaPassword(Map<String, String> p) throws JSONException {
        JSONObject user = userByEmail(p.get("email"));
        if (user == null) {
            return error(101);
        }
        store.accumulate("mail_inviate", p.get("email"));
        return ok(null);
    }

    // ----------------------------------------------------------------------------- store

    /** A table of the store; an absent one is created empty. */
    public JSONArray rows(String table) {
        if (!store.has(table)) {
            try {
                store.put(table, new JSONArray());
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        return store.optJSONArray(table);
    }

    /** The first row of the table whose field, read as text, equals value; null when none. */
    public JSONObject find(String table, String field, String value) {
        JSONArray rows = rows(table);
        for (int i = 0; i < rows.length(); i++) {
            if (rows.optJSONObject(i).optString(field).equals(value)) {
                return rows.optJSONObject(i);
            }
        }
        return null;
    }

    /** Removes the rows for which the test holds; returns them. */
    List<JSONObject> removeWhere(String table, java.util.function.Predicate<JSONObject> test) throws JSONException {
        JSONArray rows = rows(table);
        List<JSONObject> removed = new ArrayList<>();
        for (int i = rows.length() - 1; i >= 0; i--) {
            if (test.test(rows.getJSONObject(i))) {
                removed.add(0, rows.getJSONObject(i));
                rows.remove(i);
            }
        }
        return removed;
    }

    int newId() {
        return ++nextId;
    }

    public JSONObject user(String id) {
        return find("utenti", "id", id);
    }

    /** Whether the user marked the row as read; reads are kept in the row's "letto_da". */
    static boolean readBy(JSONObject row, String userId) {
        JSONArray readers = row.optJSONArray("letto_da");
        for (int i = 0; readers != null && i < readers.length(); i++) {
            if (readers.optString(i).equals(userId)) {
                return true;
            }
        }
        return false;
    }

    /** A read confirmation: marks the row read by the user, or answers 404 for a missing row. */
    static JSONObject confermaLettura(JSONObject row, String userId) throws JSONException {
        if (row == null) {
            return error(404);
        }
        markRead(row, userId);
        return ok(null);
    }

    static void markRead(JSONObject row, String userId) throws JSONException {
        if (!row.has("letto_da")) {
            row.put("letto_da", new JSONArray());
        }
        if (!readBy(row, userId)) {
            row.getJSONArray("letto_da").put(userId);
        }
    }

    /**
     * One page of rows: from start, limit rows; with reload=1 every row up to start + limit, since
     * the app then replaces its whole list and keeps its offset.
     */
    static JSONArray page(List<JSONObject> rows, Map<String, String> p) {
        int start = Integer.parseInt(p.get("start"));
        int limit = Integer.parseInt(p.get("limit"));
        int from = "1".equals(p.get("reload")) ? 0 : start;
        JSONArray page = new JSONArray();
        for (int i = from; i < Math.min(rows.size(), start + limit); i++) {
            page.put(rows.get(i));
        }
        return page;
    }

    /** A copy of the row without the store's own fields. */
    static JSONObject view(JSONObject row, String... hidden) throws JSONException {
        JSONObject copy = new JSONObject(row.toString());
        copy.remove("letto_da");
        for (String field : hidden) {
            copy.remove(field);
        }
        return copy;
    }

    JSONObject userByEmail(String email) throws JSONException {
        JSONArray users = store.getJSONArray("utenti");
        for (int i = 0; i < users.length(); i++) {
            if (users.getJSONObject(i).getString("email").equalsIgnoreCase(email)) {
                return users.getJSONObject(i);
            }
        }
        return null;
    }

    /** The user as the app stores it: everything but the password. */
    public static JSONObject publicUser(JSONObject user) throws JSONException {
        return view(user, "password");
    }

    static JSONObject ok(Object content) throws JSONException {
        return new JSONObject().put("result", 1).put("content", content == null ? JSONObject.NULL : content);
    }

    static JSONObject error(int code) throws JSONException {
        return new JSONObject().put("result", 0).put("error_code", code);
    }

    // ----------------------------------------------------------------------------- HTTP

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/sw/ws/".length());
        Endpoint endpoint = endpoints.get(path);
        int status = 200;
        String body;
        try {
            if (down) {
                status = 503;
                body = error(503).toString();
            } else if (!"POST".equals(exchange.getRequestMethod()) || endpoint == null) {
                status = 404;
                body = error(404).toString();
            } else {
                byte[] request = readBytes(exchange.getRequestBody());
                String type = exchange.getRequestHeaders().getFirst("Content-Type");
                Map<String, String> params = type != null && type.startsWith("multipart/form-data")
                        ? parseMultipart(request, type.replaceAll(".*boundary=([^;]+).*", "$1"))
                        : parseForm(new String(request, StandardCharsets.UTF_8));
                params.put(HOST, exchange.getRequestHeaders().getFirst("Host"));
                synchronized (this) {
                    body = endpoint.call(params).toString();
                }
            }
        } catch (JSONException | RuntimeException e) {
            e.printStackTrace();
            status = 500;
            body = "{\"result\":0,\"error_code\":500}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        send(exchange, status, bytes);
    }

    private static void send(HttpExchange exchange, int status, byte[] bytes) throws IOException {
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Serves a picture the app uploaded, at the URL saveImage answered. */
    private void image(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/sw/img/".length());
        byte[] data = images.get(name);
        if (data == null) {
            send(exchange, 404, new byte[0]);
        } else {
            exchange.getResponseHeaders().set("Content-Type", "image/jpeg");
            send(exchange, 200, data);
        }
    }

    /** Keeps the uploaded "picture" part of a call, if any; answers the URL it is served at. */
    String saveImage(Map<String, String> params) {
        if (!params.containsKey(PICTURE)) {
            return null;
        }
        String name = newId() + ".jpg";
        images.put(name, params.get(PICTURE).getBytes(StandardCharsets.ISO_8859_1));
        return "http://" + params.get(HOST) + "/sw/img/" + name;
    }

    /**
     * The fields of a multipart/form-data body; a file part is kept, byte for byte as ISO-8859-1
     * text, under the key PICTURE when its field is "picture".
     */
    static Map<String, String> parseMultipart(byte[] body, String boundary) {
        Map<String, String> params = new HashMap<>();
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split("--" + java.util.regex.Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) {
                continue;
            }
            String headers = part.substring(0, split);
            String value = part.substring(split + 4, part.length() - 2);
            java.util.regex.Matcher name = java.util.regex.Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            if (!name.find()) {
                continue;
            }
            if (headers.contains("filename=")) {
                params.put(name.group(1).equals("picture") ? PICTURE : name.group(1), value);
            } else {
                params.put(name.group(1), new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    static Map<String, String> parseForm(String body) {
        Map<String, String> params = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    static String readAll(InputStream in) throws IOException {
        return new String(readBytes(in), StandardCharsets.UTF_8);
    }

    static byte[] readBytes(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }
}
