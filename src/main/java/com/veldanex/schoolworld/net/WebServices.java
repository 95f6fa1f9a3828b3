/*
 * Holds the server base address and the full address of each web service endpoint as static
 * strings. Each endpoint is built by appending a path to WS_BASE_URL. The appending happens once,
 * when the class is first initialized.
 */
package com.veldanex.schoolworld.net;

public class WebServices {

    /**
     * A plain mutable string that is not derived from the base address.
     */
    public static String WS_DEVICE = "Android";
    /**
     * Must end with a slash, since every endpoint path below is appended without one, e.g. the
     * base followed by "utente/login" gives the login address. The system property schoolworld.ws
     * points the app at another server.
     */
    public static String WS_BASE_URL = System.getProperty("schoolworld.ws", "https://ws.example/sw/ws/");

    /**
     * The concatenation runs once during class initialization, so assigning WS_BASE_URL later
     * leaves every endpoint on the old base; another server must be chosen through the system
     * property before the class is first used.
     */
    public static String WS_METHOD_NOTIFICHE_REGISTRA_ISTITUTO = WS_BASE_URL + "notifiche/registraTipoIstituto";
    public static String WS_METHOD_NOTIFICHE_DEREGISTRA_ISTITUTO = WS_BASE_URL + "notifiche/deregistraTipoIstituto";
    public static String WS_METHOD_NOTIFICHE_IS_ISTITUTO_REGISTRATO = WS_BASE_URL + "notifiche/isTipoIstitutoRegistrato";
    public static String WS_METHOD_NOTIFICHE_REGISTRA_CLASSE = WS_BASE_URL + "notifiche/registraTipoClasse";
    public static String WS_METHOD_NOTIFICHE_DEREGISTRA_CLASSE = WS_BASE_URL + "notifiche/deregistraTipoClasse";
    public static String WS_METHOD_NOTIFICHE_IS_CLASSE_REGISTRATO = WS_BASE_URL + "notifiche/isTipoClasseRegistrato";
    /**
     * The "notifiche/" group has three register, deregister and is-registered endpoints for the
     * istituto scope and three for the classe scope, plus one list endpoint for each scope.
     */
    public static String WS_METHOD_NOTIFICHE_ISTITUTO = WS_BASE_URL + "notifiche/listaPerIstituto";
    public static String WS_METHOD_NOTIFICHE_CLASSE = WS_BASE_URL + "notifiche/listaPerClasse";
    /**
     * Endpoints from here to WS_METHOD_USER_DATA all sit under the "utente/" path.
     */
    public static String WS_METHOD_GET_CLASSI_TO_ADD = WS_BASE_URL + "utente/getClassiToAdd";
    public static String WS_METHOD_INVIA_RICHIESTA_CLASSE = WS_BASE_URL + "utente/inviaRichiestaClasse";
    public static String WS_METHOD_ANNULLA_RICHIESTA_CLASSE = WS_BASE_URL + "utente/annullaRichiestaClasse";
    public static String WS_METHOD_LOGIN = WS_BASE_URL + "utente/login";
    public static String WS_METHOD_REGISTRAZIONE = WS_BASE_URL + "utente/registrazione";
    public static String WS_METHOD_MY_ISTITUTI = WS_BASE_URL + "utente/getMyIstituti";
    public static String WS_METHOD_AGGIUNGI_ISTITUTO = WS_BASE_URL + "utente/aggiungiIstituto";
    public static String WS_METHOD_GET_ISCRIZIONI = WS_BASE_URL + "utente/getIscrizioni";
    public static String WS_METHOD_RIMUOVI_ISTITUTO = WS_BASE_URL + "utente/rimuoviIstituto";
    public static String WS_METHOD_SET_MOSTRA_DATI = WS_BASE_URL + "utente/setMostraDatiUtente";
    /**
     * The constant names and the paths do not always match, as with GET_PROVINCE and "province"
     * here or GET_SCUOLE and "istitutiByComune" below, so search by path when matching server
     * routes.
     */
    public static String WS_METHOD_GET_PROVINCE = WS_BASE_URL + "utente/province";
    public static String WS_METHOD_COMUNI_BY_PROVINCIA = WS_BASE_URL + "utente/comuniByProvincia";
    public static String WS_METHOD_TIPOLOGIE_SCUOLA = WS_BASE_URL + "utente/tipologieScuola";
    public static String WS_METHOD_GET_SCUOLE = WS_BASE_URL + "utente/istitutiByComune";
    public static String WS_METHOD_CALCOLO_CF = WS_BASE_URL + "utente/calcolaCodiceFiscale";
    public static String WS_METHOD_RECUPERA_PWD = WS_BASE_URL + "utente/recuperaPassword";
    public static String WS_METHOD_ELIMINA_UTENTE = WS_BASE_URL + "utente/eliminaAccount";
    public static String WS_METHOD_FAQ = WS_BASE_URL + "utente/getFAQ";
    public static String WS_METHOD_UPLOAD_AVATAR = WS_BASE_URL + "utente/uploadAvatar";
    public static String WS_METHOD_CAMBIA_PASSWORD = WS_BASE_URL + "utente/cambiaPassword";
    public static String WS_METHOD_GET_APPUNTAMENTI = WS_BASE_URL + "utente/getAppuntamenti";
    public static String WS_METHOD_GET_MY_PUBBLICAZIONI = WS_BASE_URL + "utente/getMyPubblicazioni";
    public static String WS_METHOD_USER_DATA = WS_BASE_URL + "utente/getUserData";
    /**
     * The "content/" and "classe/" groups each have their own getNotReadCounts, so the two
     * constants give distinct addresses despite the shared last segment.
     */
    public static String WS_METHOD_CONTENT_LIST = WS_BASE_URL + "content/lista";
    public static String WS_METHOD_CONTENT_DETAIL = WS_BASE_URL + "content/getContenutoById";
    public static String WS_METHOD_CONTENT_READ = WS_BASE_URL + "content/confermaLetturaContenuto";
    public static String WS_METHOD_CONTENT_NOT_READ = WS_BASE_URL + "content/getNotReadCounts";
    /**
     * The "classe/" group starts with its own login endpoint, separate from the "utente/login" one
     * above.
     */
    public static String WS_METHOD_LOGIN_CLASSE = WS_BASE_URL + "classe/login";
    public static String WS_METHOD_GET_CLASSI = WS_BASE_URL + "classe/getClassi";
    public static String WS_METHOD_GET_AVVISI = WS_BASE_URL + "classe/listaAvvisi";
    public static String WS_METHOD_DETTAGLIO_AVVISO = WS_BASE_URL + "classe/getAvviso";
    public static String WS_METHOD_READ_AVVISO = WS_BASE_URL + "classe/confermaLetturaAvvisoClasse";
    public static String WS_METHOD_PARTECIPANTI_CLASSE = WS_BASE_URL + "classe/listaPartecipanti";
    public static String WS_METHOD_CLASSE_NOT_READ = WS_BASE_URL + "classe/getNotReadCounts";
    public static String WS_METHOD_RIMUOVI_CLASSE = WS_BASE_URL + "classe/rimuoviClasse";
    /**
     * The "eventi/" and "regali/" groups share the same eight action paths; "eventi/" alone adds
     * "eventiWithUser", which the PARTECIPO constant points at.
     */
    public static String WS_METHOD_EVENTI_LISTA = WS_BASE_URL + "eventi/lista";
    public static String WS_METHOD_EVENTI_DETTAGLIO = WS_BASE_URL + "eventi/dettaglio";
    public static String WS_METHOD_EVENTI_CARICA = WS_BASE_URL + "eventi/carica";
    public static String WS_METHOD_EVENTI_ANNULLA = WS_BASE_URL + "eventi/annulla";
    public static String WS_METHOD_EVENTI_PARTECIPA = WS_BASE_URL + "eventi/partecipa";
    public static String WS_METHOD_EVENTI_PARTECIPANTI = WS_BASE_URL + "eventi/partecipanti";
    public static String WS_METHOD_EVENTI_INVIA_COMMENTO = WS_BASE_URL + "eventi/inviaCommento";
    public static String WS_METHOD_EVENTI_COMMENTI = WS_BASE_URL + "eventi/commenti";
    public static String WS_METHOD_EVENTI_PARTECIPO = WS_BASE_URL + "eventi/eventiWithUser";
    public static String WS_METHOD_REGALI_LISTA = WS_BASE_URL + "regali/lista";
    public static String WS_METHOD_REGALI_DETTAGLIO = WS_BASE_URL + "regali/dettaglio";
    public static String WS_METHOD_REGALI_CARICA = WS_BASE_URL + "regali/carica";
    public static String WS_METHOD_REGALI_ANNULLA = WS_BASE_URL + "regali/annulla";
    public static String WS_METHOD_REGALI_PARTECIPA = WS_BASE_URL + "regali/partecipa";
    public static String WS_METHOD_REGALI_PARTECIPANTI = WS_BASE_URL + "regali/partecipanti";
    public static String WS_METHOD_REGALI_INVIA_COMMENTO = WS_BASE_URL + "regali/inviaCommento";
    public static String WS_METHOD_REGALI_COMMENTI = WS_BASE_URL + "regali/commenti";
    /**
     * The "forum/" group uses "elimina" where the other two groups use "annulla", and adds the two
     * favourites endpoints.
     */
    public static String WS_METHOD_FORUM_LISTA = WS_BASE_URL + "forum/lista";
    public static String WS_METHOD_FORUM_DETTAGLIO = WS_BASE_URL + "forum/dettaglio";
    public static String WS_METHOD_FORUM_CARICA = WS_BASE_URL + "forum/carica";
    public static String WS_METHOD_FORUM_ELIMINA = WS_BASE_URL + "forum/elimina";
    public static String WS_METHOD_FORUM_INVIA_COMMENTO = WS_BASE_URL + "forum/inviaCommento";
    public static String WS_METHOD_FORUM_COMMENTI = WS_BASE_URL + "forum/commenti";
    public static String WS_METHOD_FORUM_ADD_FAVORITE = WS_BASE_URL + "forum/aggiungiPreferiti";
    public static String WS_METHOD_FORUM_REMOVE_FAVORITE = WS_BASE_URL + "forum/rimuoviPreferiti";
    /**
     * Every field is public, static and not final, so any code can reassign a single endpoint, and
     * the change affects only that one address.
     */
    public static String WS_METHOD_PROGRAMMI_LISTA = WS_BASE_URL + "programmi/lista";
    public static String WS_METHOD_PROGRAMMI_DETTAGLIO = WS_BASE_URL + "programmi/dettaglio";
}
