package bdarena;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the BDArena ad server: one request a connection, on loopback. It greets, reads one
 * get_ad line ending in CR and answers one line from the ads of its seed: the HTML of a banner or
 * fullscreen ad in Base64, or for a clip the VAST tags (Base64 twice), or no ad; an app key it
 * does not know has ads not enabled.
 */
class AdServer {

    private final BDArenaServer arena;
    private final JSONArray ads;
    private final ServerSocket server;
    private final String vastBase;

    AdServer(BDArenaServer arena, JSONArray ads, int port, String vastBase) throws IOException {
        this.arena = arena;
        this.ads = ads;
        this.vastBase = vastBase;
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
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

    void stop() throws IOException {
        server.close();
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            Writer out = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8);
            out.write("welcome to arena adv\n");
            out.flush();
            Reader in = new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8);
            StringBuilder request = new StringBuilder();
            int c;
            while ((c = in.read()) != -1 && c != '\r') {
                request.append((char) c);
            }
            out.write(answer(new JSONObject(request.toString()).getJSONObject("params")).toString() + "\r");
            out.flush();
        } catch (IOException | JSONException e) {
            // the client went away or sent what the server cannot read
        }
    }

    private JSONObject answer(JSONObject params) throws JSONException {
        if (!arena.knowsApp(params.optString("app_key"))) {
            return new JSONObject().put("response", "adv_not_enabled");
        }
        String type = params.optString("ad_type");
        for (int i = 0; i < ads.length(); i++) {
            JSONObject ad = ads.getJSONObject(i);
            if (!ad.getString("ad_type").equals(type)) {
                continue;
            }
            if (type.equals("clip")) {
                JSONArray tags = new JSONArray();
                JSONArray seeded = ad.getJSONArray("tags");
                for (int t = 0; t < seeded.length(); t++) {
                    tags.put(new JSONObject().put("vast_url", vastBase + "?id=" + seeded.getJSONObject(t).getString("vast"))
                            .put("video_player", seeded.getJSONObject(t).getString("video_player")));
                }
                return new JSONObject().put("response", "ad_received").put("data", b64(b64(tags.toString())));
            }
            if (ad.getString("banner_format").equals(params.optString("banner_format"))) {
                return new JSONObject().put("response", "ad_received").put("data", b64(ad.getString("html")));
            }
        }
        return new JSONObject().put("response", "no_ad_available");
    }

    private static String b64(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }
}
