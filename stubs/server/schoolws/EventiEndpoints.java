package schoolws;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Events, birthdays and gifts of a class: their detail, joining, comments, cancelling, and
 * creating or editing them with a picture. The same calls serve "eventi" (id_evento) and
 * "regali" (id_regalo).
 */
class EventiEndpoints {

    static final DateTimeFormatter TIMESTAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private final SchoolWebService ws;
    private final ClasseEndpoints classi;

    EventiEndpoints(SchoolWebService ws, ClasseEndpoints classi) {
        this.ws = ws;
        this.classi = classi;
    }

    void register(Map<String, SchoolWebService.Endpoint> endpoints) {
        for (String table : new String[] {"eventi", "regali"}) {
            String key = table.equals("eventi") ? "id_evento" : "id_regalo";
            endpoints.put(table + "/dettaglio", p -> dettaglio(table, key, p));
            endpoints.put(table + "/partecipa", p -> partecipa(table, key, p));
            endpoints.put(table + "/commenti", p -> commenti(table, key, p));
            endpoints.put(table + "/inviaCommento", p -> inviaCommento(table, key, p));
            endpoints.put(table + "/annulla", p -> annulla(table, key, p));
        }
        endpoints.put("eventi/carica", this::caricaEvento);
        endpoints.put("regali/carica", this::caricaRegalo);
    }

    /** An event or gift as the detail screens read it; an event carries its linked gift. */
    JSONObject item(String table, JSONObject row, String userId) throws JSONException {
        JSONObject item = classi.item(row, userId);
        if (table.equals("eventi")) {
            JSONObject regalo = row.isNull("regalo") ? null : ws.find("regali", "id", row.optString("regalo"));
            item.put("regalo", regalo == null ? JSONObject.NULL : classi.item(regalo, userId));
        }
        return item;
    }

    private JSONObject dettaglio(String table, String key, Map<String, String> p) throws JSONException {
        JSONObject row = ws.find(table, "id", p.get(key));
        if (row == null) {
            return SchoolWebService.error(404);
        }
        SchoolWebService.markRead(row, p.get("id_utente"));
        return SchoolWebService.ok(item(table, row, p.get("id_utente")));
    }

    /** partecipazione 1 joins, -1 declines; the answer replaces an earlier one. */
    private JSONObject partecipa(String table, String key, Map<String, String> p) throws JSONException {
        JSONObject row = ws.find(table, "id", p.get(key));
        String answer = p.get("partecipazione");
        if (row == null || !("1".equals(answer) || "-1".equals(answer)) || row.getInt("annullato") == 1) {
            return SchoolWebService.error(400);
        }
        JSONArray partecipanti = row.getJSONArray("partecipanti");
        for (int i = partecipanti.length() - 1; i >= 0; i--) {
            if (partecipanti.getJSONObject(i).getString("id_utente").equals(p.get("id_utente"))) {
                partecipanti.remove(i);
            }
        }
        partecipanti.put(new JSONObject().put("id_utente", p.get("id_utente")).put("partecipazione", Integer.parseInt(answer)));
        return SchoolWebService.ok(item(table, row, p.get("id_utente")));
    }

    /** The comments, newest first. */
    private JSONObject commenti(String table, String key, Map<String, String> p) throws JSONException {
        JSONObject row = ws.find(table, "id", p.get(key));
        if (row == null) {
            return SchoolWebService.error(404);
        }
        return SchoolWebService.ok(SchoolWebService.page(comments(ws, row), p));
    }

    static List<JSONObject> comments(SchoolWebService ws, JSONObject row) throws JSONException {
        List<JSONObject> comments = new ArrayList<>();
        JSONArray stored = row.optJSONArray("commenti");
        for (int i = stored == null ? -1 : stored.length() - 1; i >= 0; i--) {
            JSONObject comment = stored.getJSONObject(i);
            JSONObject autore = ws.user(comment.getString("id_utente"));
            comments.add(new JSONObject().put("testo", comment.getString("testo")).put("data_creazione", comment.getString("data_creazione"))
                    .put("utente", new JSONObject().put("nome", autore.getString("nome")).put("cognome", autore.getString("cognome"))
                            .put("avatarUrl", autore.opt("avatarUrl"))));
        }
        return comments;
    }

    static JSONObject addComment(JSONObject row, Map<String, String> p) throws JSONException {
        String testo = p.get("testo") == null ? "" : p.get("testo").trim();
        if (testo.isEmpty()) {
            return SchoolWebService.error(400);
        }
        if (!row.has("commenti")) {
            row.put("commenti", new JSONArray());
        }
        row.getJSONArray("commenti").put(new JSONObject().put("id_utente", p.get("id_utente")).put("testo", testo)
                .put("data_creazione", LocalDateTime.now().format(TIMESTAMP)));
        return SchoolWebService.ok(null);
    }

    private JSONObject inviaCommento(String table, String key, Map<String, String> p) throws JSONException {
        JSONObject row = ws.find(table, "id", p.get(key));
        return row == null ? SchoolWebService.error(404) : addComment(row, p);
    }

    /** Only the owner cancels. */
    private JSONObject annulla(String table, String key, Map<String, String> p) throws JSONException {
        JSONObject row = ws.find(table, "id", p.get(key));
        if (row == null || !row.getString("id_utente").equals(p.get("id_utente"))) {
            return SchoolWebService.error(403);
        }
        row.put("annullato", 1);
        return SchoolWebService.ok(null);
    }

    /**
     * The row a create or edit call writes: a new one in the user's class, or the owner's row
     * named by idKey. Null when the user may not write it.
     */
    private JSONObject writable(String table, String idKey, Map<String, String> p, String... required) throws JSONException {
        for (String field : required) {
            if (p.get(field) == null || p.get(field).trim().isEmpty()) {
                return null;
            }
        }
        if (p.containsKey(idKey)) {
            JSONObject row = ws.find(table, "id", p.get(idKey));
            return row != null && row.getString("id_utente").equals(p.get("id_utente")) ? row : null;
        }
        if (!classi.validated(p.get("id_utente"), p.get("id_classe"))) {
            return null;
        }
        JSONObject row = new JSONObject().put("id", ws.newId()).put("id_classe", p.get("id_classe"))
                .put("id_utente", Integer.parseInt(p.get("id_utente"))).put("annullato", 0).put("immagine", JSONObject.NULL)
                .put("data_creazione", LocalDateTime.now().format(TIMESTAMP)).put("partecipanti", new JSONArray());
        ws.rows(table).put(row);
        return row;
    }

    /** A picture sent with the call replaces the row's; without one the row keeps its own. */
    private void savePicture(JSONObject row, Map<String, String> p) throws JSONException {
        String url = ws.saveImage(p);
        if (url != null) {
            row.put("immagine", url);
        }
    }

    private JSONObject caricaEvento(Map<String, String> p) throws JSONException {
        if (!"evento".equals(p.get("tipo")) && !"compleanno".equals(p.get("tipo"))) {
            return SchoolWebService.error(400);
        }
        JSONObject row = writable("eventi", "id_evento", p, "id_utente", "id_classe", "titolo", "descrizione", "luogo", "data", "ora");
        if (row == null) {
            return SchoolWebService.error(403);
        }
        if (!row.has("regalo")) {
            row.put("regalo", JSONObject.NULL);
        }
        row.put("tipo", p.get("tipo")).put("titolo", p.get("titolo")).put("descrizione", p.get("descrizione"))
                .put("luogo", p.get("luogo")).put("data", p.get("data")).put("ora", p.get("ora") + ":00");
        savePicture(row, p);
        return SchoolWebService.ok(item("eventi", row, p.get("id_utente")));
    }

    private JSONObject caricaRegalo(Map<String, String> p) throws JSONException {
        JSONObject row = writable("regali", "id_regalo", p, "id_utente", "id_classe", "titolo", "descrizione", "data");
        if (row == null) {
            return SchoolWebService.error(403);
        }
        row.put("titolo", p.get("titolo")).put("descrizione", p.get("descrizione")).put("data", p.get("data"));
        savePicture(row, p);
        JSONObject evento = p.get("id_evento") == null ? null : ws.find("eventi", "id", p.get("id_evento"));
        if (evento != null) {
            row.put("id_evento", evento.getInt("id"));
            evento.put("regalo", row.getInt("id"));
        }
        return SchoolWebService.ok(item("regali", row, p.get("id_utente")));
    }
}
