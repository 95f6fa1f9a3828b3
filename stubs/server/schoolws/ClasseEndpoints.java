/*
 * Registers class, event, gift, programme and notification handlers on the web service's endpoint
 * map, and these handlers read and change the service's shared rows. A user's row in the
 * iscrizioni table gates the class lists, and the class password validates that row. The read
 * marks kept on each row feed the unread counts and the visualizzato flag of each item.
 */
package schoolws;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The class side of the stand-in: the class password, the wall's unread counts and muted
 * categories, the lists of notices, events, birthdays and gifts, the notices' reads, the
 * programmes and the members.
 */
class ClasseEndpoints {

    private final SchoolWebService ws;
    private final IstitutoEndpoints istituti;

    ClasseEndpoints(SchoolWebService ws, IstitutoEndpoints istituti) {
        this.ws = ws;
        this.istituti = istituti;
    }

    void register(Map<String, SchoolWebService.Endpoint> endpoints) {
        endpoints.put("classe/login", this::login);
        endpoints.put("classe/getNotReadCounts", this::getNotReadCounts);
        endpoints.put("classe/listaAvvisi", p -> lista(p, "avvisi", null));
        endpoints.put("classe/getAvviso", this::getAvviso);
        endpoints.put("classe/confermaLetturaAvvisoClasse", p -> SchoolWebService.confermaLettura(avviso(p), p.get("utente")));
        endpoints.put("classe/listaPartecipanti", this::listaPartecipanti);
        endpoints.put("classe/rimuoviClasse", this::rimuoviClasse);
        endpoints.put("eventi/lista", p -> lista(p, "eventi", p.get("tipo")));
        endpoints.put("eventi/eventiWithUser", this::eventiWithUser);
        endpoints.put("eventi/partecipanti", p -> partecipanti("eventi", p.get("id_evento")));
        endpoints.put("regali/lista", p -> lista(p, "regali", null));
        endpoints.put("regali/partecipanti", p -> partecipanti("regali", p.get("id_regalo")));
        endpoints.put("programmi/lista", this::programmi);
        endpoints.put("notifiche/listaPerClasse", p -> istituti.listaNotifiche(p, "id_classe"));
        endpoints.put("notifiche/registraTipoClasse", p -> istituti.setSilenzioso(p, "id_classe", false));
        endpoints.put("notifiche/deregistraTipoClasse", p -> istituti.setSilenzioso(p, "id_classe", true));
    }

    /** The user's membership of the class, null when they have none. */
    JSONObject iscrizione(String userId, String idClasse) {
        JSONArray rows = ws.rows("iscrizioni");
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            if (row.optString("id_utente").equals(userId) && row.optString("id_classe").equals(idClasse)) {
                return row;
            }
        }
        return null;
    }

    /** Whether the class password has let the user into the class. */
    boolean validated(String userId, String idClasse) {
        JSONObject iscrizione = iscrizione(userId, idClasse);
        return iscrizione != null && iscrizione.optInt("validato") == 1;
    }

    /** Checks the class password; a right one unlocks the class for the user for good. */
    private JSONObject login(Map<String, String> p) throws JSONException {
        JSONObject iscrizione = iscrizione(p.get("id_utente"), p.get("id_classe"));
        JSONObject classe = ws.find("classi", "id", p.get("id_classe"));
        if (iscrizione == null || !classe.getString("password").equals(p.get("password"))) {
            return SchoolWebService.error(101);
        }
        iscrizione.put("validato", 1);
        return SchoolWebService.ok(IstitutoEndpoints.wrapper(iscrizione, classe));
    }

    /** The rows of a class table, with an optional "tipo". */
    List<JSONObject> rows(String table, String idClasse, String tipo) {
        List<JSONObject> rows = new ArrayList<>();
        JSONArray all = ws.rows(table);
        for (int i = 0; i < all.length(); i++) {
            JSONObject row = all.optJSONObject(i);
            if ((idClasse == null || row.optString("id_classe").equals(idClasse)) && (tipo == null || row.optString("tipo").equals(tipo))) {
                rows.add(row);
            }
        }
        return rows;
    }

    private JSONObject getNotReadCounts(Map<String, String> p) throws JSONException {
        String userId = p.get("utente");
        String idClasse = p.get("id_classe");
        JSONObject counts = new JSONObject()
                .put("avvisi", unread(rows("avvisi", idClasse, null), userId))
                .put("programmi_e_libri", unread(rows("programmi", idClasse, null), userId))
                .put("regali", unread(rows("regali", idClasse, null), userId))
                .put("compleanni", unread(rows("eventi", idClasse, "compleanno"), userId))
                .put("eventi", unread(rows("eventi", idClasse, "evento"), userId))
                .put("forum", unread(rows("discussioni", idClasse, null), userId));
        return SchoolWebService.ok(counts);
    }

    private static int unread(List<JSONObject> rows, String userId) {
        int count = 0;
        for (JSONObject row : rows) {
            if (!SchoolWebService.readBy(row, userId)) {
                count++;
            }
        }
        return count;
    }

    /**
     * A list of the class, newest first: by creation (order 0) or by the date it refers to (1).
     */
    private JSONObject lista(Map<String, String> p, String table, String tipo) throws JSONException {
        if (iscrizione(p.get("id_utente"), p.get("id_classe")) == null) {
            return SchoolWebService.error(403);
        }
        List<JSONObject> rows = rows(table, p.get("id_classe"), tipo);
        // a gift for a birthday is kept from the birthday's creator
        rows.removeIf(r -> !r.isNull("id_evento") && r.has("id_evento")
                && ws.find("eventi", "id", r.optString("id_evento")).optString("id_utente").equals(p.get("id_utente")));
        return SchoolWebService.ok(SchoolWebService.page(sorted(rows, table, p), p));
    }

    private List<JSONObject> sorted(List<JSONObject> rows, String table, Map<String, String> p) throws JSONException {
        boolean byDate = "1".equals(p.get("order"));
        Comparator<JSONObject> order = Comparator.comparing((JSONObject r) -> !byDate ? r.optString("data_creazione")
                : table.equals("avvisi") ? (r.isNull("data_riferimento") ? "" : r.optString("data_riferimento"))
                : r.optString("data") + " " + r.optString("ora"));
        Collections.sort(rows, order.reversed());
        List<JSONObject> views = new ArrayList<>();
        for (JSONObject row : rows) {
            views.add(item(row, p.get("id_utente")));
        }
        return views;
    }

    /** A row as the app reads it: with its author, its class and what the user did with it. */
    JSONObject item(JSONObject row, String userId) throws JSONException {
        JSONObject item = SchoolWebService.view(row, "partecipanti", "commenti").put("visualizzato", SchoolWebService.readBy(row, userId));
        if (row.has("id_utente")) {
            JSONObject autore = ws.user(row.getString("id_utente"));
            item.put("utente", new JSONObject().put("nome", autore.getString("nome")).put("cognome", autore.getString("cognome"))
                    .put("avatarUrl", autore.opt("avatarUrl")));
        }
        item.put("classe", IstitutoEndpoints.classeInner(ws.find("classi", "id", row.getString("id_classe"))));
        if (row.has("partecipanti")) {
            item.put("partecipazione", partecipazione(row, userId));
        }
        return item;
    }

    /** 1 when the user joins, -1 when they said no, 0 when they have not answered. */
    static int partecipazione(JSONObject row, String userId) {
        JSONArray partecipanti = row.optJSONArray("partecipanti");
        for (int i = 0; i < partecipanti.length(); i++) {
            if (partecipanti.optJSONObject(i).optString("id_utente").equals(userId)) {
                return partecipanti.optJSONObject(i).optInt("partecipazione");
            }
        }
        return 0;
    }

    /** The events, across the user's classes, that the user said they will attend. */
    private JSONObject eventiWithUser(Map<String, String> p) throws JSONException {
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject row : rows("eventi", null, null)) {
            if (partecipazione(row, p.get("id_utente")) == 1) {
                rows.add(row);
            }
        }
        return SchoolWebService.ok(SchoolWebService.page(sorted(rows, "eventi", p), p));
    }

    private JSONObject avviso(Map<String, String> p) {
        JSONObject row = ws.find("avvisi", "id", p.get("id"));
        return row != null && row.optString("id_classe").equals(p.get("id_classe")) ? row : null;
    }

    private JSONObject getAvviso(Map<String, String> p) throws JSONException {
        JSONObject row = avviso(p);
        return row == null ? SchoolWebService.error(404) : SchoolWebService.ok(item(row, p.get("utente")));
    }

    /** The class programmes; listing them counts as reading them. */
    private JSONObject programmi(Map<String, String> p) throws JSONException {
        JSONArray content = new JSONArray();
        for (JSONObject row : rows("programmi", p.get("id_classe"), null)) {
            SchoolWebService.markRead(row, p.get("user"));
            content.put(SchoolWebService.view(row));
        }
        return SchoolWebService.ok(content);
    }

    private JSONObject member(String userId) throws JSONException {
        JSONObject user = ws.user(userId);
        return new JSONObject().put("nome", user.getString("nome")).put("cognome", user.getString("cognome"))
                .put("mostra_dati", user.getInt("mostra_dati")).put("telefono", user.opt("telefono"))
                .put("email", user.getString("email")).put("avatarUrl", user.opt("avatarUrl"));
    }

    /** The class members whose access the class password has confirmed. */
    private JSONObject listaPartecipanti(Map<String, String> p) throws JSONException {
        JSONArray content = new JSONArray();
        JSONArray rows = ws.rows("iscrizioni");
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            if (row.getString("id_classe").equals(p.get("id_classe")) && row.getInt("validato") == 1) {
                content.put(member(row.getString("id_utente")));
            }
        }
        return SchoolWebService.ok(content);
    }

    private JSONObject rimuoviClasse(Map<String, String> p) throws JSONException {
        if (ws.removeWhere("iscrizioni", r -> r.optString("id_utente").equals(p.get("id_utente"))
                && r.optString("id_classe").equals(p.get("id_classe"))).isEmpty()) {
            return SchoolWebService.error(404);
        }
        JSONArray classi = ws.user(p.get("id_utente")).getJSONArray("classi");
        for (int i = classi.length() - 1; i >= 0; i--) {
            if (classi.getString(i).equals(p.get("id_classe"))) {
                classi.remove(i);
            }
        }
        return SchoolWebService.ok(null);
    }

    private JSONObject partecipanti(String table, String id) throws JSONException {
        JSONObject row = ws.find(table, "id", id);
        if (row == null) {
            return SchoolWebService.error(404);
        }
        JSONArray content = new JSONArray();
        JSONArray partecipanti = row.getJSONArray("partecipanti");
        for (int i = 0; i < partecipanti.length(); i++) {
            if (partecipanti.getJSONObject(i).getInt("partecipazione") == 1) {
                content.put(member(partecipanti.getJSONObject(i).getString("id_utente")));
            }
        }
        return SchoolWebService.ok(content);
    }
}
