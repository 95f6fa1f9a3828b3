package schoolws;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The school side of the stand-in: the family's schools and classes, the school content with its
 * reads, the muted categories and the agenda.
 */
class IstitutoEndpoints {

    /** The school and class categories, as the app's Configuration lists them. */
    static final String[] CATEGORIE_ISTITUTO = {"avvisi_orario", "festivita", "colloqui", "assemblee", "mensa", "altre_comunicazioni"};
    static final String[] CATEGORIE_CLASSE = {"avvisi", "programmi_e_libri", "regali", "compleanni", "eventi", "forum"};

    private final SchoolWebService ws;

    IstitutoEndpoints(SchoolWebService ws) {
        this.ws = ws;
    }

    void register(Map<String, SchoolWebService.Endpoint> endpoints) {
        endpoints.put("utente/getMyIstituti", this::getMyIstituti);
        endpoints.put("utente/getIscrizioni", this::getIscrizioni);
        endpoints.put("utente/rimuoviIstituto", this::rimuoviIstituto);
        endpoints.put("utente/getAppuntamenti", this::getAppuntamenti);
        endpoints.put("content/getNotReadCounts", this::getNotReadCounts);
        endpoints.put("content/lista", this::lista);
        endpoints.put("content/getContenutoById", this::getContenutoById);
        endpoints.put("content/confermaLetturaContenuto", p -> SchoolWebService.confermaLettura(contenuto(p), p.get("utente")));
        endpoints.put("notifiche/listaPerIstituto", p -> listaNotifiche(p, "codice_scuola"));
        endpoints.put("notifiche/registraTipoIstituto", p -> setSilenzioso(p, "codice_scuola", false));
        endpoints.put("notifiche/deregistraTipoIstituto", p -> setSilenzioso(p, "codice_scuola", true));
    }

    private JSONObject getMyIstituti(Map<String, String> p) throws JSONException {
        JSONObject user = ws.user(p.get("user"));
        if (user == null) {
            return SchoolWebService.error(401);
        }
        JSONArray codici = user.getJSONArray("istituti");
        JSONArray content = new JSONArray();
        for (int i = 0; i < codici.length(); i++) {
            JSONObject scuola = ws.find("scuole", "codice_scuola", codici.getString(i));
            content.put(new JSONObject().put("codice_scuola", codici.getString(i)).put("scuola", SchoolWebService.view(scuola, "registrata")));
        }
        return SchoolWebService.ok(content);
    }

    /** The user's classes in a school, as wrappers {id_classe, validato, classe}. */
    private JSONObject getIscrizioni(Map<String, String> p) throws JSONException {
        JSONArray content = new JSONArray();
        JSONArray iscrizioni = ws.rows("iscrizioni");
        for (int i = 0; i < iscrizioni.length(); i++) {
            JSONObject iscrizione = iscrizioni.getJSONObject(i);
            JSONObject classe = ws.find("classi", "id", iscrizione.getString("id_classe"));
            if (iscrizione.getString("id_utente").equals(p.get("id_utente"))
                    && classe.getString("codice_scuola").equals(p.get("codice_scuola"))) {
                content.put(wrapper(iscrizione, classe));
            }
        }
        return SchoolWebService.ok(content);
    }

    static JSONObject wrapper(JSONObject iscrizione, JSONObject classe) throws JSONException {
        return new JSONObject().put("id_classe", classe.getInt("id")).put("validato", iscrizione.getInt("validato"))
                .put("classe", classeInner(classe));
    }

    static JSONObject classeInner(JSONObject classe) throws JSONException {
        return new JSONObject().put("id", classe.getInt("id")).put("classe", classe.getInt("classe")).put("sezione", classe.getString("sezione"));
    }

    /** Drops the school and the user's classes in it; answers the ids of those classes. */
    private JSONObject rimuoviIstituto(Map<String, String> p) throws JSONException {
        JSONObject user = ws.user(p.get("id_utente"));
        String codice = p.get("codice_scuola");
        JSONArray istituti = user.getJSONArray("istituti");
        boolean found = false;
        for (int i = istituti.length() - 1; i >= 0; i--) {
            if (istituti.getString(i).equals(codice)) {
                istituti.remove(i);
                found = true;
            }
        }
        if (!found) {
            return SchoolWebService.error(404);
        }
        JSONArray removed = new JSONArray();
        for (JSONObject iscrizione : ws.removeWhere("iscrizioni", r -> r.optString("id_utente").equals(p.get("id_utente"))
                && inSchool(r.optString("id_classe"), codice))) {
            removed.put(iscrizione.getString("id_classe"));
        }
        JSONArray classi = user.getJSONArray("classi");
        for (int i = classi.length() - 1; i >= 0; i--) {
            if (inSchool(classi.getString(i), codice)) {
                classi.remove(i);
            }
        }
        return SchoolWebService.ok(removed);
    }

    private boolean inSchool(String idClasse, String codice) {
        return ws.find("classi", "id", idClasse).optString("codice_scuola").equals(codice);
    }

    private List<JSONObject> contenuti(String codice, String tipo) throws JSONException {
        List<JSONObject> rows = new ArrayList<>();
        JSONArray all = ws.rows("contenuti");
        for (int i = 0; i < all.length(); i++) {
            JSONObject row = all.getJSONObject(i);
            if (row.getString("codice_scuola").equals(codice) && (tipo == null || row.getString("tipo").equals(tipo))) {
                rows.add(row);
            }
        }
        return rows;
    }

    private JSONObject getNotReadCounts(Map<String, String> p) throws JSONException {
        JSONObject counts = new JSONObject();
        for (String categoria : CATEGORIE_ISTITUTO) {
            counts.put(categoria, 0);
        }
        for (JSONObject row : contenuti(p.get("codice_scuola"), null)) {
            if (!SchoolWebService.readBy(row, p.get("utente"))) {
                counts.put(row.getString("tipo"), counts.getInt(row.getString("tipo")) + 1);
            }
        }
        return SchoolWebService.ok(counts);
    }

    /** A category's content, newest first: by publication (order 0) or by reference date (1). */
    private JSONObject lista(Map<String, String> p) throws JSONException {
        JSONObject scuola = ws.find("scuole", "codice_scuola", p.get("codice_scuola"));
        if (scuola == null || !scuola.optBoolean("registrata")) {
            return SchoolWebService.error(404);
        }
        final String key = "1".equals(p.get("order")) ? "data_riferimento" : "data_ultima_modifica";
        List<JSONObject> rows = contenuti(p.get("codice_scuola"), p.get("tipo"));
        Collections.sort(rows, Comparator.comparing((JSONObject r) -> r.isNull(key) ? "" : r.optString(key)).reversed());
        List<JSONObject> views = new ArrayList<>();
        for (JSONObject row : rows) {
            views.add(contenutoView(row, p.get("utente")));
        }
        return SchoolWebService.ok(SchoolWebService.page(views, p));
    }

    private static JSONObject contenutoView(JSONObject row, String userId) throws JSONException {
        return SchoolWebService.view(row).put("visualizzato", SchoolWebService.readBy(row, userId));
    }

    private JSONObject contenuto(Map<String, String> p) throws JSONException {
        JSONObject row = ws.find("contenuti", "id", p.get("id"));
        return row != null && row.getString("codice_scuola").equals(p.get("codice_scuola")) ? row : null;
    }

    private JSONObject getContenutoById(Map<String, String> p) throws JSONException {
        JSONObject row = contenuto(p);
        return row == null ? SchoolWebService.error(404) : SchoolWebService.ok(contenutoView(row, p.get("utente")));
    }

    /** The categories whose notifications are on: all but those the user muted. */
    JSONObject listaNotifiche(Map<String, String> p, String scope) throws JSONException {
        String[] categorie = scope.equals("codice_scuola") ? CATEGORIE_ISTITUTO : CATEGORIE_CLASSE;
        JSONArray content = new JSONArray();
        for (String categoria : categorie) {
            if (silenzioso(p.get("id_utente"), scope, p.get(scope), categoria) == null) {
                content.put(new JSONObject().put("tipo", categoria));
            }
        }
        return SchoolWebService.ok(content);
    }

    private JSONObject silenzioso(String userId, String scope, String value, String tipo) throws JSONException {
        JSONArray rows = ws.rows("notifiche_off");
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            if (row.getString("id_utente").equals(userId) && row.optString(scope).equals(value) && row.getString("tipo").equals(tipo)) {
                return row;
            }
        }
        return null;
    }

    JSONObject setSilenzioso(Map<String, String> p, String scope, boolean muted) throws JSONException {
        if (p.get("id_utente") == null || p.get(scope) == null || p.get("tipo") == null) {
            return SchoolWebService.error(400);
        }
        boolean current = silenzioso(p.get("id_utente"), scope, p.get(scope), p.get("tipo")) != null;
        if (muted && !current) {
            ws.rows("notifiche_off").put(new JSONObject().put("id_utente", p.get("id_utente")).put(scope, p.get(scope)).put("tipo", p.get("tipo")));
        } else if (!muted && current) {
            ws.removeWhere("notifiche_off", r -> r.optString("id_utente").equals(p.get("id_utente"))
                    && r.optString(scope).equals(p.get(scope)) && r.optString("tipo").equals(p.get("tipo")));
        }
        return SchoolWebService.ok(null);
    }

    /**
     * The agenda: the dated content of the user's schools and the notices, events and gifts of
     * their classes, grouped by day ({giorno, appuntamenti}) in date order.
     */
    private JSONObject getAppuntamenti(Map<String, String> p) throws JSONException {
        JSONObject user = ws.user(p.get("id_utente"));
        TreeMap<String, JSONArray> giorni = new TreeMap<>();
        JSONArray istituti = user.getJSONArray("istituti");
        for (int i = 0; i < istituti.length(); i++) {
            JSONObject scuola = ws.find("scuole", "codice_scuola", istituti.getString(i));
            for (JSONObject row : contenuti(istituti.getString(i), null)) {
                if (!row.isNull("data_riferimento")) {
                    add(giorni, row.getString("data_riferimento"), contenutoView(row, p.get("id_utente"))
                            .put("tipo_calendario", "contenuto").put("denominazione_scuola", scuola.getString("denominazione")));
                }
            }
        }
        JSONArray classi = user.getJSONArray("classi");
        for (int i = 0; i < classi.length(); i++) {
            JSONObject classe = ws.find("classi", "id", classi.getString(i));
            String denominazione = ws.find("scuole", "codice_scuola", classe.getString("codice_scuola")).getString("denominazione");
            addClasse(giorni, "avvisi", "avviso_classe", "data_riferimento", classe, denominazione);
            addClasse(giorni, "eventi", "evento", "data", classe, denominazione);
            addClasse(giorni, "regali", "regalo", "data", classe, denominazione);
        }
        JSONArray content = new JSONArray();
        for (Map.Entry<String, JSONArray> giorno : giorni.entrySet()) {
            content.put(new JSONObject().put("giorno", giorno.getKey()).put("appuntamenti", giorno.getValue()));
        }
        return SchoolWebService.ok(content);
    }

    private void addClasse(TreeMap<String, JSONArray> giorni, String table, String tipoCalendario, String dateField,
                           JSONObject classe, String denominazione) throws JSONException {
        JSONArray rows = ws.rows(table);
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            if (row.optString("id_classe").equals(classe.getString("id")) && !row.isNull(dateField) && row.optInt("annullato") == 0) {
                add(giorni, row.getString(dateField), SchoolWebService.view(row, "partecipanti", "commenti").put("tipo_calendario", tipoCalendario)
                        .put("denominazione_scuola", denominazione).put("classe", classeInner(classe)));
            }
        }
    }

    private static void add(TreeMap<String, JSONArray> giorni, String date, JSONObject item) {
        giorni.computeIfAbsent(date.substring(0, 10), d -> new JSONArray()).put(item);
    }
}
