package schoolws;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The account side of the stand-in: registration and edits (with the tax code computed from the
 * municipality codes in the seed), password change, avatar, the show-my-data switch, disabling the
 * account, the user's publications, the FAQ, and adding a school or asking to join classes.
 */
class UtenteEndpoints {

    private static final String MESI = "ABCDEHLMPRST";
    private static final int[] DISPARI = {1, 0, 5, 7, 9, 13, 15, 17, 19, 21, 2, 4, 18, 20, 11, 3, 6, 8, 12, 14, 16, 10, 22, 25, 24, 23};

    private final SchoolWebService ws;
    private final EventiEndpoints eventi;
    private final ClasseEndpoints classi;

    UtenteEndpoints(SchoolWebService ws, ClasseEndpoints classi, EventiEndpoints eventi) {
        this.ws = ws;
        this.classi = classi;
        this.eventi = eventi;
    }

    void register(Map<String, SchoolWebService.Endpoint> endpoints) {
        endpoints.put("utente/province", p -> SchoolWebService.ok(ws.rows("province")));
        endpoints.put("utente/comuniByProvincia", this::comuni);
        endpoints.put("utente/calcolaCodiceFiscale", this::calcolaCodiceFiscale);
        endpoints.put("utente/registrazione", this::registrazione);
        endpoints.put("utente/cambiaPassword", this::cambiaPassword);
        endpoints.put("utente/uploadAvatar", this::uploadAvatar);
        endpoints.put("utente/setMostraDatiUtente", this::setMostraDati);
        endpoints.put("utente/eliminaAccount", this::eliminaAccount);
        endpoints.put("utente/getMyPubblicazioni", this::pubblicazioni);
        endpoints.put("utente/getFAQ", p -> SchoolWebService.ok(ws.rows("faq")));
        endpoints.put("utente/tipologieScuola", p -> SchoolWebService.ok(ws.rows("tipologie")));
        endpoints.put("utente/istitutiByComune", this::istitutiByComune);
        endpoints.put("utente/aggiungiIstituto", this::aggiungiIstituto);
        endpoints.put("utente/getClassiToAdd", this::classiToAdd);
        endpoints.put("utente/inviaRichiestaClasse", this::inviaRichiesta);
    }

    private JSONObject comuni(Map<String, String> p) throws JSONException {
        JSONArray content = new JSONArray();
        JSONArray comuni = ws.rows("comuni");
        for (int i = 0; i < comuni.length(); i++) {
            if (comuni.getJSONObject(i).getString("Provincia").equals(p.get("provincia"))) {
                content.put(SchoolWebService.view(comuni.getJSONObject(i), "codice_catastale"));
            }
        }
        return SchoolWebService.ok(content);
    }

    private JSONObject comuneByName(String name) {
        JSONArray comuni = ws.rows("comuni");
        for (int i = 0; i < comuni.length(); i++) {
            if (comuni.optJSONObject(i).optString("Comune").equalsIgnoreCase(name)) {
                return comuni.optJSONObject(i);
            }
        }
        return null;
    }

    /** The Italian tax code of a person born in a municipality of the seed. */
    private JSONObject calcolaCodiceFiscale(Map<String, String> p) throws JSONException {
        JSONObject comune = comuneByName(p.get("comuneNascita"));
        String[] data = p.get("dataNascita") == null ? new String[0] : p.get("dataNascita").split("/");
        if (comune == null || data.length != 3 || p.get("nome") == null || p.get("cognome") == null
                || !("M".equals(p.get("sesso")) || "F".equals(p.get("sesso")))) {
            return SchoolWebService.error(400);
        }
        int giorno = Integer.parseInt(data[0]) + ("F".equals(p.get("sesso")) ? 40 : 0);
        String cf = cognome(p.get("cognome")) + nome(p.get("nome")) + data[2].substring(2)
                + MESI.charAt(Integer.parseInt(data[1]) - 1) + String.format("%02d", giorno) + comune.getString("codice_catastale");
        return SchoolWebService.ok(new JSONObject().put("cf", cf + controllo(cf)));
    }

    private static String[] lettere(String s) {
        StringBuilder consonanti = new StringBuilder();
        StringBuilder vocali = new StringBuilder();
        for (char c : s.toUpperCase(Locale.ROOT).toCharArray()) {
            if ("AEIOU".indexOf(c) >= 0) {
                vocali.append(c);
            } else if (c >= 'A' && c <= 'Z') {
                consonanti.append(c);
            }
        }
        return new String[] {consonanti.toString(), vocali.toString()};
    }

    static String cognome(String cognome) {
        String[] l = lettere(cognome);
        return (l[0] + l[1] + "XXX").substring(0, 3);
    }

    /** With four consonants or more the name takes the first, third and fourth. */
    static String nome(String nome) {
        String[] l = lettere(nome);
        if (l[0].length() >= 4) {
            return "" + l[0].charAt(0) + l[0].charAt(2) + l[0].charAt(3);
        }
        return (l[0] + l[1] + "XXX").substring(0, 3);
    }

    static char controllo(String cf) {
        int sum = 0;
        for (int i = 0; i < cf.length(); i++) {
            char c = cf.charAt(i);
            int value = Character.isDigit(c) ? c - '0' : c - 'A';
            // positions count from 1: odd ones use the odd table
            sum += i % 2 == 0 ? DISPARI[value] : value;
        }
        return (char) ('A' + sum % 26);
    }

    /** Creates an account, or with id_utente updates it; 101: tax code used, 102: e-mail used. */
    private JSONObject registrazione(Map<String, String> p) throws JSONException {
        String id = p.get("id_utente");
        JSONObject user = id == null ? new JSONObject() : ws.user(id);
        if (user == null || blank(p, "nome", "cognome", "codice_fiscale") || (id == null && blank(p, "email", "password"))) {
            return SchoolWebService.error(400);
        }
        JSONObject sameCf = ws.find("utenti", "codice_fiscale", p.get("codice_fiscale").toUpperCase(Locale.ROOT));
        if (sameCf != null && sameCf != user) {
            return SchoolWebService.error(101);
        }
        if (id == null) {
            if (ws.userByEmail(p.get("email")) != null) {
                return SchoolWebService.error(102);
            }
            user.put("id", ws.newId()).put("email", p.get("email")).put("password", p.get("password")).put("mostra_dati", 0)
                    .put("avatarUrl", JSONObject.NULL).put("istituti", new JSONArray()).put("classi", new JSONArray());
            ws.rows("utenti").put(user);
        }
        JSONObject comune = ws.find("comuni", "Istat", p.get("codice_comune"));
        user.put("nome", p.get("nome")).put("cognome", p.get("cognome")).put("codice_fiscale", p.get("codice_fiscale").toUpperCase(Locale.ROOT))
                .put("telefono", p.get("telefono")).put("indirizzo", p.get("indirizzo")).put("codice_comune", p.get("codice_comune"))
                .put("comune", comune == null ? JSONObject.NULL : SchoolWebService.view(comune, "codice_catastale"));
        return SchoolWebService.ok(SchoolWebService.publicUser(user));
    }

    private static boolean blank(Map<String, String> p, String... fields) {
        for (String field : fields) {
            if (p.get(field) == null || p.get(field).trim().isEmpty()) {
                return true;
            }
        }
        return false;
    }

    private JSONObject cambiaPassword(Map<String, String> p) throws JSONException {
        JSONObject user = ws.user(p.get("id_utente"));
        if (user == null || blank(p, "password")) {
            return SchoolWebService.error(400);
        }
        if (!user.getString("password").equals(p.get("vecchia_password"))) {
            return SchoolWebService.error(101);
        }
        user.put("password", p.get("password"));
        return SchoolWebService.ok(SchoolWebService.publicUser(user));
    }

    private JSONObject uploadAvatar(Map<String, String> p) throws JSONException {
        JSONObject user = ws.user(p.get("id_utente"));
        String url = ws.saveImage(p);
        if (user == null || url == null) {
            return SchoolWebService.error(400);
        }
        user.put("avatarUrl", url);
        return SchoolWebService.ok(SchoolWebService.publicUser(user));
    }

    private JSONObject setMostraDati(Map<String, String> p) throws JSONException {
        JSONObject user = ws.user(p.get("id_utente"));
        if (user == null || !("1".equals(p.get("valore")) || "0".equals(p.get("valore")))) {
            return SchoolWebService.error(400);
        }
        user.put("mostra_dati", Integer.parseInt(p.get("valore")));
        return SchoolWebService.ok(SchoolWebService.publicUser(user));
    }

    /** Disables the account; the next login turns it on again. */
    private JSONObject eliminaAccount(Map<String, String> p) throws JSONException {
        JSONObject user = ws.user(p.get("id_utente"));
        if (user == null || !"1".equals(p.get("disabilita"))) {
            return SchoolWebService.error(400);
        }
        user.put("disabilitato", true);
        return SchoolWebService.ok(null);
    }

    /** The user's events, gifts and discussions, newest first, each with its kind. */
    private JSONObject pubblicazioni(Map<String, String> p) throws JSONException {
        String userId = p.get("id_utente");
        List<JSONObject> items = new ArrayList<>();
        String[][] kinds = {{"eventi", "evento"}, {"regali", "regalo"}, {"discussioni", "discussione"}};
        for (String[] kind : kinds) {
            for (JSONObject row : classi.rows(kind[0], null, null)) {
                if (row.optString("id_utente").equals(userId)) {
                    items.add(eventi.item(kind[0], row, userId).put("tipo_pubblicazione", kind[1]));
                }
            }
        }
        Collections.sort(items, Comparator.comparing((JSONObject r) -> r.optString("data_creazione")).reversed());
        return SchoolWebService.ok(new JSONArray(items));
    }

    private JSONObject istitutiByComune(Map<String, String> p) throws JSONException {
        JSONArray content = new JSONArray();
        JSONArray scuole = ws.rows("scuole");
        for (int i = 0; i < scuole.length(); i++) {
            JSONObject scuola = scuole.getJSONObject(i);
            if (scuola.getJSONObject("relatedComune").getString("Istat").equals(p.get("comune"))
                    && scuola.optString("id_des_tipo_scuola").equals(p.get("tipo"))) {
                content.put(new JSONObject().put("codice_scuola", scuola.getString("codice_scuola")).put("denominazione", scuola.getString("denominazione")));
            }
        }
        return SchoolWebService.ok(content);
    }

    private JSONObject aggiungiIstituto(Map<String, String> p) throws JSONException {
        JSONObject user = ws.user(p.get("id_utente"));
        if (user == null || ws.find("scuole", "codice_scuola", p.get("codice_scuola")) == null) {
            return SchoolWebService.error(404);
        }
        JSONArray istituti = user.getJSONArray("istituti");
        for (int i = 0; i < istituti.length(); i++) {
            if (istituti.getString(i).equals(p.get("codice_scuola"))) {
                return SchoolWebService.error(103);
            }
        }
        istituti.put(p.get("codice_scuola"));
        return SchoolWebService.ok(null);
    }

    /** The school's classes that the user has not joined or asked to join. */
    private JSONObject classiToAdd(Map<String, String> p) throws JSONException {
        JSONArray content = new JSONArray();
        JSONArray all = ws.rows("classi");
        for (int i = 0; i < all.length(); i++) {
            JSONObject classe = all.getJSONObject(i);
            if (classe.getString("codice_scuola").equals(p.get("codice_scuola")) && classi.iscrizione(p.get("id_utente"), classe.getString("id")) == null) {
                content.put(IstitutoEndpoints.classeInner(classe));
            }
        }
        return SchoolWebService.ok(content);
    }

    /** Asks to join the classes: the user is in, behind the class password until it is given. */
    private JSONObject inviaRichiesta(Map<String, String> p) throws JSONException {
        JSONObject user = ws.user(p.get("id_utente"));
        JSONArray ids = new JSONArray(p.get("classes"));
        for (int i = 0; i < ids.length(); i++) {
            String idClasse = ids.getString(i);
            if (ws.find("classi", "id", idClasse) != null && classi.iscrizione(p.get("id_utente"), idClasse) == null) {
                ws.rows("iscrizioni").put(new JSONObject().put("id_utente", p.get("id_utente")).put("id_classe", idClasse).put("validato", 0));
                user.getJSONArray("classi").put(idClasse);
            }
        }
        return SchoolWebService.ok(null);
    }
}
