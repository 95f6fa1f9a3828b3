package schoolws;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The class forum: discussions by filter (1 recent, 2 the user's favourites, 3 most viewed), a
 * discussion's detail (which counts a view), favourites, comments, the author's delete, and
 * creating or editing a discussion with a picture.
 */
class ForumEndpoints {

    private final SchoolWebService ws;
    private final ClasseEndpoints classi;

    ForumEndpoints(SchoolWebService ws, ClasseEndpoints classi) {
        this.ws = ws;
        this.classi = classi;
    }

    void register(Map<String, SchoolWebService.Endpoint> endpoints) {
        endpoints.put("forum/lista", this::lista);
        endpoints.put("forum/dettaglio", this::dettaglio);
        endpoints.put("forum/aggiungiPreferiti", p -> preferita(p, true));
        endpoints.put("forum/rimuoviPreferiti", p -> preferita(p, false));
        endpoints.put("forum/commenti", p -> withDiscussione(p, d -> SchoolWebService.ok(SchoolWebService.page(EventiEndpoints.comments(ws, d), p))));
        endpoints.put("forum/inviaCommento", p -> withDiscussione(p, d -> EventiEndpoints.addComment(d, p)));
        endpoints.put("forum/elimina", this::elimina);
        endpoints.put("forum/carica", this::carica);
    }

    interface Action {
        JSONObject on(JSONObject discussione) throws JSONException;
    }

    private JSONObject withDiscussione(Map<String, String> p, Action action) throws JSONException {
        JSONObject row = ws.find("discussioni", "id", p.get("id_discussione"));
        return row == null ? SchoolWebService.error(404) : action.on(row);
    }

    private static boolean contains(JSONArray ids, String id) {
        for (int i = 0; ids != null && i < ids.length(); i++) {
            if (ids.optString(i).equals(id)) {
                return true;
            }
        }
        return false;
    }

    private JSONObject item(JSONObject row, String userId) throws JSONException {
        return classi.item(row, userId).put("preferita", contains(row.optJSONArray("preferita_da"), userId));
    }

    private JSONObject lista(Map<String, String> p) throws JSONException {
        String userId = p.get("id_utente");
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject row : classi.rows("discussioni", p.get("id_classe"), null)) {
            if (!"2".equals(p.get("filtro")) || contains(row.optJSONArray("preferita_da"), userId)) {
                rows.add(row);
            }
        }
        Comparator<JSONObject> order = "3".equals(p.get("filtro"))
                ? Comparator.comparingInt((JSONObject r) -> r.optInt("visite"))
                : Comparator.comparing((JSONObject r) -> r.optString("data_creazione"));
        Collections.sort(rows, order.reversed());
        List<JSONObject> items = new ArrayList<>();
        for (JSONObject row : rows) {
            items.add(item(row, userId));
        }
        return SchoolWebService.ok(SchoolWebService.page(items, p));
    }

    private JSONObject dettaglio(Map<String, String> p) throws JSONException {
        return withDiscussione(p, d -> {
            d.put("visite", d.optInt("visite") + 1);
            SchoolWebService.markRead(d, p.get("id_utente"));
            return SchoolWebService.ok(item(d, p.get("id_utente")));
        });
    }

    private JSONObject preferita(Map<String, String> p, boolean add) throws JSONException {
        return withDiscussione(p, d -> {
            if (!d.has("preferita_da")) {
                d.put("preferita_da", new JSONArray());
            }
            JSONArray ids = d.getJSONArray("preferita_da");
            for (int i = ids.length() - 1; i >= 0; i--) {
                if (ids.getString(i).equals(p.get("id_utente"))) {
                    ids.remove(i);
                }
            }
            if (add) {
                ids.put(p.get("id_utente"));
            }
            return SchoolWebService.ok(item(d, p.get("id_utente")));
        });
    }

    /** Only the author deletes. */
    private JSONObject elimina(Map<String, String> p) throws JSONException {
        return withDiscussione(p, d -> {
            if (!d.getString("id_utente").equals(p.get("id_utente"))) {
                return SchoolWebService.error(403);
            }
            ws.removeWhere("discussioni", r -> r == d);
            return SchoolWebService.ok(null);
        });
    }

    /** A new discussion in the user's class, or the author's edit when id_discussione is sent. */
    private JSONObject carica(Map<String, String> p) throws JSONException {
        String titolo = p.get("titolo") == null ? "" : p.get("titolo").trim();
        String testo = p.get("testo") == null ? "" : p.get("testo").trim();
        JSONObject row;
        if (p.containsKey("id_discussione")) {
            row = ws.find("discussioni", "id", p.get("id_discussione"));
            if (row == null || !row.getString("id_utente").equals(p.get("id_utente"))) {
                return SchoolWebService.error(403);
            }
        } else {
            if (!classi.validated(p.get("id_utente"), p.get("id_classe"))) {
                return SchoolWebService.error(403);
            }
            row = new JSONObject().put("id", ws.newId()).put("id_classe", p.get("id_classe"))
                    .put("id_utente", Integer.parseInt(p.get("id_utente"))).put("immagine", JSONObject.NULL)
                    .put("data_creazione", LocalDateTime.now().format(EventiEndpoints.TIMESTAMP)).put("visite", 0);
        }
        if (titolo.isEmpty() || testo.isEmpty()) {
            return SchoolWebService.error(400);
        }
        if (!p.containsKey("id_discussione")) {
            ws.rows("discussioni").put(row);
        }
        row.put("titolo", titolo).put("testo", testo);
        String url = ws.saveImage(p);
        if (url != null) {
            row.put("immagine", url);
        }
        return SchoolWebService.ok(item(row, p.get("id_utente")));
    }
}
