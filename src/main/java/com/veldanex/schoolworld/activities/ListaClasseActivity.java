/*
 * Shows one category of a school class's content (notices, events, birthdays or gifts), or the
 * events the user will attend, as a list filled page by page from POST web service calls. onCreate
 * reads the intent extras. onResume starts the first load or a reload. loadList appends the server
 * rows to contents, and loadListContent turns them into the row maps in data, which setViewValue
 * binds to the row views. The fields start, reload, loading, endReached and preLast are shared by
 * onScroll, loadMore, reload and the response handlers to page the list. The settings dialog reads
 * subscriptions and updates it when push notifications for the category are switched on or off.
 */
package com.veldanex.schoolworld.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.veldanex.schoolworld.R;
import com.veldanex.schoolworld.configuration.Configuration;
import com.veldanex.schoolworld.net.RESTClient;
import com.veldanex.schoolworld.net.WebServices;
import com.veldanex.schoolworld.utils.CustomTextView;
import com.veldanex.schoolworld.utils.CustomTypefaceSpan;
import com.veldanex.schoolworld.utils.DialogUtils;
import com.veldanex.schoolworld.utils.UserManager;
import com.calrolin.bdarenaconnector.core.BDArenaConnectorAdapter;
import com.calrolin.bdarenaconnector.core.BDArenaPush;
import com.calrolin.bdarenaconnector.exception.BDArenaError;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the adapter's view binder, the list's click and scroll listener, and the listener for
 * the notification checkbox in the settings dialog.
 */
public class ListaClasseActivity extends BaseActivity implements SimpleAdapter.ViewBinder, AdapterView.OnItemClickListener,
        AbsListView.OnScrollListener, CompoundButton.OnCheckedChangeListener {

    private ListView listView;
    private CustomTextView nomeIstituto;
    /**
     * Raw JSON rows from every page loaded so far, in server order; a list position indexes this
     * list directly in onItemClick.
     */
    private ArrayList<JSONObject> contents;
    private JSONObject classe, loggedUser;
    private CustomTextView listaTitle;
    private CustomTextView noContent;
    private ContentLoadingProgressBar loader;
    private ImageView listaIcon;
    private ImageButton plusButton;
    private int categoria_icon;
    private String categoriaTitle;
    private LinearLayout buttonPlusContainer;

    private SwipeRefreshLayout swipeContainer;

    /**
     * Category key from the intent; every branch compares it against "avvisi", "eventi",
     * "compleanni" or "regali".
     */
    private String categoria;
    private boolean isEventiPartecipero = false;
    /**
     * Sent as the "order" parameter; orderList changes it and then reloads.
     */
    private int ordering = Configuration.ORDER_TYPE_DATA_PUBBLICAZIONE;

    /**
     * Offset of the next page requested from the server, moved by Configuration.DEFAULT_LIST_LIMIT
     * per page.
     */
    private int start = 0;
    /**
     * Sent as "reload"; 1 makes the response replace contents instead of appending to it, and the
     * success handler sets it back to 0.
     */
    private int reload = 0;
    /**
     * True while a list request is in flight, so loadMore does not start a second one.
     */
    private boolean loading = false;
    /**
     * Set once a page comes back with fewer rows than the limit, which stops further paging until
     * the next reload.
     */
    private boolean endReached = false;

    /**
     * Item count at which loadMore was last triggered, so repeated scroll callbacks at the same
     * bottom fire only once.
     */
    private int preLast;

    /**
     * Row maps for the SimpleAdapter; the same instance is cleared and refilled so an existing
     * adapter only needs notifyDataSetChanged.
     */
    private ArrayList<HashMap<String, Object>> data;

    /**
     * Category names the user is subscribed to for push; null means not yet known, which
     * isInSubscription treats as subscribed.
     */
    private List<String> subscriptions;
    private ArenaHandler arenaHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lista_classe);

        loggedUser = UserManager.getUserData(this);

        //Istanzio gli oggetti interfaccia dal layout xml
        nomeIstituto = (CustomTextView) findViewById(R.id.nome_istituto);
        listView = (ListView) findViewById(R.id.list_view);
        listaTitle = (CustomTextView) findViewById(R.id.lista_titolo);
        listaIcon = (ImageView) findViewById(R.id.lista_icon);
        noContent = (CustomTextView) findViewById(R.id.no_content);
        loader = (ContentLoadingProgressBar) findViewById(R.id.loader);
        plusButton = (ImageButton) findViewById(R.id.button_plus);
        buttonPlusContainer = (LinearLayout) findViewById(R.id.button_plus_container);


        //Recupero la classe passata per parametro
        try {
            // The class arrives as a JSON string; on a parse failure or a missing extra it stays
            // null, and the later classe.optString calls expect it set unless the screen is in
            // "will attend" mode.
            if(getIntent().hasExtra("classe")) {
                classe = new JSONObject(getIntent().getStringExtra("classe"));
            }
        } catch (JSONException e) {}

        //Determino se sono eventi_partecipero
        if(getIntent().hasExtra("is_partecipero")) {
            isEventiPartecipero = getIntent().getBooleanExtra("is_partecipero", false);
        }


        arenaHandler = new ArenaHandler();

        categoria = getIntent().getStringExtra("categoria");

        //Recupero icon passata per parametro
        categoria_icon = getIntent().getIntExtra("categoria_icon", 0);

        //Recupero titolo passato per parametro
        categoriaTitle = getIntent().getStringExtra("categoria_title");

        //Setto i dati sulla lista
        if(isEventiPartecipero) {
            // The "will attend" list spans several classes, so it gets a fixed heading instead of
            // class and section.
            nomeIstituto.setText("Eventi a cui parteciperò");
        } else {
            nomeIstituto.setText("Classe " + classe.optString("classe") + " " + classe.optString("sezione"));
        }
        listaIcon.setImageResource(categoria_icon);
        listaTitle.setText(categoriaTitle);

        //Se categoria è gestibile dall'utente (permette di aggiungere)
        if(!isEventiPartecipero && (categoria.equals("eventi") || categoria.equals("compleanni") || categoria.equals("regali"))) {
            // Only events, birthdays and gifts can be created by the user, and not from the "will
            // attend" list.
            buttonPlusContainer.setVisibility(View.VISIBLE);
        }

        //Se siamo negli eventi partecipero nascondo la top bar
        RelativeLayout topBar = (RelativeLayout) findViewById(R.id.top_bar);
        if(isEventiPartecipero) {
            topBar.setVisibility(View.GONE);
        }


        // Swipe container e listener
        swipeContainer = (SwipeRefreshLayout) findViewById(R.id.swipeContainer);
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull refresh keeps the current offset and asks for every row up to it again.
                reload();
            }
        });
        swipeContainer.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_green_light,
                android.R.color.holo_orange_light, android.R.color.holo_red_light);

    }

    /**
     * The first resume does the initial load. Later resumes (e.g. back from a detail or create
     * screen) reload the rows up to the current offset so the list shows changes.
     */
    @Override
    protected void onResume() {
        super.onResume();

        //Carico le notifiche e la lista dei contenuti
        if(classe != null) {
            loadNotifiche();
        }

        // Marked before the request starts, so scroll callbacks during the load cannot trigger
        // loadMore.
        this.loading = true;

        // contents is null only before the first successful load; after that, returning to the
        // screen refreshes the rows already shown.
        if(contents != null) {
            reload();
        } else {
            loadList();
        }


    }

    //Caricamento iscrizioni notifiche push classe
    private void loadNotifiche() {
        Map<String, String> params = new HashMap<>();

        params.put("id_utente", loggedUser.optString("id"));
        params.put("id_classe", classe.optString("id"));

        RESTClient.doPostRequest(this, WebServices.WS_METHOD_NOTIFICHE_CLASSE, params, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {

                int result = response.optInt("result");

                if(result == 1) {
                    subscriptions = new ArrayList<>();

                    // A successful answer replaces the whole subscription list with the "tipo"
                    // value of each entry.
                    JSONArray notifications = response.optJSONArray("content");
                    for (int i = 0; i < notifications.length(); i++) {
                        JSONObject not = notifications.optJSONObject(i);
                        subscriptions.add(not.optString("tipo"));
                    }
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
    }

    //Carico la lista dei contenuti
    private void loadList() {

        HashMap<String, String> params = new HashMap<>();

        //In base alla categoria seleziono il metodo
        String method = null;
        // Events and birthdays share one service and differ by the "tipo" parameter; the "will
        // attend" mode uses its own service and sends no class id.
        if(categoria.equals("avvisi")) {
            method = WebServices.WS_METHOD_GET_AVVISI;
        } else if(categoria.equals("eventi")) {
            if(isEventiPartecipero) {
                method = WebServices.WS_METHOD_EVENTI_PARTECIPO;
            } else {
                method = WebServices.WS_METHOD_EVENTI_LISTA;
                params.put("tipo", "evento");
            }
        } else if(categoria.equals("compleanni")) {
            method = WebServices.WS_METHOD_EVENTI_LISTA;
            params.put("tipo", "compleanno");
        } else if(categoria.equals("regali")) {
            method = WebServices.WS_METHOD_REGALI_LISTA;
        }

        params.put("id_utente", loggedUser.optString("id"));

        //parametro id_classe se necessario
        if(!isEventiPartecipero) {
            params.put("id_classe", classe.optString("id"));
        }

        // With Configuration.DEFAULT_LIST_LIMIT of, say, 20, the third page is sent as start 40,
        // limit 20.
        params.put("start", "" + start);
        params.put("limit", "" + Configuration.DEFAULT_LIST_LIMIT);
        params.put("reload", "" + reload);
        params.put("order", "" + ordering);

        RESTClient.doPostRequest(this, method, params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                loader.setVisibility(View.GONE);
                swipeContainer.setRefreshing(false);
                loading = false;

                int result = response.optInt("result");

                //Lista contenuti
                if(result == 1) {
                    JSONArray arrContent = response.optJSONArray("content");

                    // On a reload the old rows are dropped, since the server returns every row up
                    // to the offset again.
                    if(contents == null || reload == 1) {
                        contents = new ArrayList<>();
                    }

                    // A short page marks the end; a page of exactly the limit leaves paging open,
                    // and the next call may come back empty.
                    if(arrContent.length() < Configuration.DEFAULT_LIST_LIMIT) {
                        endReached = true;
                    }

                    for (int i = 0; i < arrContent.length(); i++) {
                        JSONObject obj = arrContent.optJSONObject(i);
                        contents.add(obj);
                    }

                    // An empty result hides the list and the swipe container together, so pull to
                    // refresh is also unavailable until the screen reloads.
                    if(contents.size() == 0) {
                        noContent.setVisibility(View.VISIBLE);
                        listView.setVisibility(View.GONE);
                        swipeContainer.setVisibility(View.GONE);
                    } else {
                        noContent.setVisibility(View.GONE);
                        loadListContent();
                    }

                    // Cleared only after a successful result, so later pages append again.
                    if(reload == 1) {
                        reload = 0;
                    }
                } else {
                    DialogUtils.getInstance().showGenericErrorDialog(ListaClasseActivity.this);
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                loading = false;
                // A failed next page is asked for again when the bottom is reached again.
                if(reload == 0 && start > 0) {
                    // With a limit of 20, a failed request at start 40 puts start back to 20;
                    // preLast 0 lets the next bottom scroll call loadMore, which moves it to 40
                    // again.
                    start -= Configuration.DEFAULT_LIST_LIMIT;
                    preLast = 0;
                }
                swipeContainer.setRefreshing(false);
                loader.setVisibility(View.GONE);
                DialogUtils.getInstance().showGenericErrorDialog(ListaClasseActivity.this);
            }
        });


    }

    private void loadListContent() {
        // Server timestamps come as "yyyy-MM-dd HH:mm:ss" and gift dates as "yyyy-MM-dd"; the
        // display forms are "dd/MM/yyyy" or "dd/MM/yyyy alle HH:mm".
        SimpleDateFormat fmt= new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        SimpleDateFormat fmt2= new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat outFmt= new SimpleDateFormat("dd/MM/yyyy");
        SimpleDateFormat outFmt1= new SimpleDateFormat("dd/MM/yyyy 'alle' HH:mm");

        // Every call rebuilds all rows from contents, so data keeps the same order and size as
        // contents.
        if(data == null) {
            data = new ArrayList<>();
        } else {
            data.clear();
        }

        for (JSONObject j : contents) {

            //String in base alla categoria
            HashMap<String, Object> map = new HashMap<>();

            map.put("titolo", j.optString("titolo"));

            // The unread bar shows for rows the server does not mark as viewed.
            map.put("is_new", !j.optBoolean("visualizzato"));

            String dataUltimaModifica = j.optString("data_creazione");
            String data_riferimento;
            // Events and birthdays join "data" and "ora" into one timestamp, gifts use a date
            // only, and other categories use "data_riferimento", which may be JSON null.
            if(categoria.equals("eventi") || categoria.equals("compleanni")) {
                data_riferimento = j.optString("data") + " " + j.optString("ora");
            } else if(categoria.equals("regali")) {
                data_riferimento = j.optString("data");
            } else {
                // A JSON null gives a null value, which later hides the date view in setViewValue.
                if(j.isNull("data_riferimento")) {
                    data_riferimento = null;
                } else {
                    data_riferimento = j.optString("data_riferimento");
                }
            }

            // Records whether the publication date was reformatted, since the span offsets below
            // assume the reformatted length.
            boolean dataFormattata = false;
            try {
                // If parsing fails the raw string stays in place and dataFormattata stays false.
                dataUltimaModifica = outFmt1.format(fmt.parse(dataUltimaModifica));
                dataFormattata = true;
            } catch (Exception e2){}
            if(data_riferimento != null) {
                try {
                    if(categoria.equals("eventi") || categoria.equals("compleanni")) {
                        // Events and birthdays show the time as well; for other categories outFmt
                        // keeps the date only form.
                        outFmt = new SimpleDateFormat("dd/MM/yyyy 'alle' HH:mm");
                    } 

                    // A parse failure leaves the unformatted text in data_riferimento.
                    if(categoria.equals("regali")) {
                        data_riferimento = outFmt.format(fmt2.parse(data_riferimento));
                    } else {
                        data_riferimento = outFmt.format(fmt.parse(data_riferimento));
                    }


                } catch (Exception e2){}
            }


            //prima parte data_pubblicazione
            String pubblicato = "Pubblicato il " + dataUltimaModifica;

            //se newsfeed aggiungo utente
            if(!categoria.equals("avvisi")) {
                // Every category except notices carries an author object, and its full name is
                // appended after " da ".
                JSONObject utente = j.optJSONObject("utente");
                String nomeAutore = utente.optString("nome") + " " + utente.optString("cognome");
                pubblicato += " da " + nomeAutore;
            }

            //se eventi partecipero aggiungo la classe
            JSONObject classe = j.optJSONObject("classe");
            // Rows in the "will attend" list come from several classes, so each one names its own
            // class and section.
            if(isEventiPartecipero) {
                pubblicato += " in " + classe.optString("classe") + " " + classe.optString("sezione");
            }

            SpannableStringBuilder stringBuilder = new SpannableStringBuilder(pubblicato);
            // Only the 13 characters of "Pubblicato il" get the light typeface here; the space
            // after them keeps the default.
            stringBuilder.setSpan(new CustomTypefaceSpan("HelveticaNeue-Light", Configuration.getLightTypeface(this)), 0 , "Pubblicato il".length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // The offsets assume the reformatted date "dd/MM/yyyy alle HH:mm". 13 + 12 = 25 is
            // where "alle" starts (a space, 10 date characters, a space). The span covers the 5
            // characters "alle ". A raw date keeps the light prefix only.
            if(dataFormattata) {
                stringBuilder.setSpan(new CustomTypefaceSpan("HelveticaNeue-Light", Configuration.getLightTypeface(this)), "Pubblicato il".length()+12, "Pubblicato il".length()+12+5, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            // The date runs from 14 to 34, so offset 13 + 12 + 10 = 35 is the space before "da".
            // The span covers the 4 characters " da " plus the name; a 10-character name gives 35
            // to 49.
            if(!categoria.equals("avvisi") && dataFormattata) {
                JSONObject utente = j.optJSONObject("utente");
                String nomeAutore = utente.optString("nome") + " " + utente.optString("cognome");
                stringBuilder.setSpan(new CustomTypefaceSpan("HelveticaNeue-Light", Configuration.getLightTypeface(this)), "Pubblicato il".length()+12+10, "Pubblicato il".length()+12+10+(nomeAutore.length()+4), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            // In the "will attend" list this span repeats the one above and goes 4 characters
            // further, over " in " before the class name.
            if(isEventiPartecipero && dataFormattata) {
                JSONObject utente = j.optJSONObject("utente");
                String nomeAutore = utente.optString("nome") + " " + utente.optString("cognome");
                stringBuilder.setSpan(new CustomTypefaceSpan("HelveticaNeue-Light", Configuration.getLightTypeface(this)), "Pubblicato il".length()+12+10, "Pubblicato il".length()+12+10+(nomeAutore.length()+4)+4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }


            map.put("data_pubblicazione", stringBuilder);
            map.put("data_riferimento", data_riferimento);

            // Cancelled rows get a struck-through title through the Boolean bound to the title
            // view.
            map.put("annullato", (j.optInt("annullato") == 1));

            data.add(map);
        }

        // The adapter already holds the data list that was just refilled, so a change notification
        // is enough.
        if(listView.getAdapter() != null) {
            SimpleAdapter adapter = (SimpleAdapter) listView.getAdapter();
            adapter.notifyDataSetChanged();
        } else {
            // "data_riferimento" feeds two views, the date text and the date container's
            // visibility. The title view is bound twice, to the title string and the cancelled
            // flag, and setViewValue tells them apart by type.
            SimpleAdapter adapter = new SimpleAdapter(this, data, R.layout.contenuto_istituto_list_item,
                    new String[] {
                            "titolo",
                            "data_pubblicazione",
                            "data_riferimento",
                            "data_riferimento",
                            "is_new",
                            "annullato"
                    },
                    new int[] {
                            R.id.titolo_contenuto,
                            R.id.data_pubblicato,
                            R.id.data_riferimento,
                            R.id.data_contenuto,
                            R.id.not_read_bar,
                            R.id.titolo_contenuto});

            // Listeners are set only when the adapter is first created, so they are attached once
            // for the life of the screen.
            adapter.setViewBinder(this);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(this);
            listView.setOnScrollListener(this);
        }


        listView.setVisibility(View.VISIBLE);
        swipeContainer.setVisibility(View.VISIBLE);

    }

    private void loadMore() {
        // No request while one is running or after the last page has arrived.
        if(!endReached && !loading) {
            loading = true;
            // The offset moves before the call; the error handler moves it back if the page fails.
            start += Configuration.DEFAULT_LIST_LIMIT;
            loadList();
        }
    }

    /**
     * Also called by pull-to-refresh and by reordering. The start offset is left unchanged, as the
     * server answers a reload with every row up to it; paging may go on after the new rows.
     */
    private void reload() {
        loading = true;
        reload = 1;
        endReached = false;
        preLast = 0;
        loadList();
    }

    @Override
    public boolean setViewValue(View view, Object value, String textRepresentation) {
        boolean handled = false;

        // Only visibility is set here; returning true keeps the adapter from also writing the date
        // into this container.
        if(view.getId() == R.id.data_contenuto) {

            if(value == null) {
                view.setVisibility(View.GONE);
            } else {
                view.setVisibility(View.VISIBLE);
            }
            // Returning true tells SimpleAdapter the view is bound, so its default text binding is
            // skipped.
            handled = true;

        } else if(view.getId() == R.id.not_read_bar) {

            // The "is_new" value is always a Boolean, set in loadListContent.
            boolean isNew = (Boolean) value;

            if(isNew) {
                view.setVisibility(View.VISIBLE);
                view.setBackgroundColor(getResources().getColor(R.color.common_blue));
            } else {
                view.setVisibility(View.GONE);
            }
            handled = true;

        } else if(view.getId() == R.id.data_pubblicato) {

            SpannableStringBuilder text = (SpannableStringBuilder) value;
            ((TextView) view).setText(text);
            handled = true;

        } else if(view.getId() == R.id.titolo_contenuto) {

            // The title view receives both the title String and the cancelled Boolean; only the
            // Boolean is handled here, so the String falls through to the adapter's default
            // setText.
            if(value instanceof Boolean) {
                boolean isAnnullato = (Boolean) value;

                if (isAnnullato) {
                    ((TextView) view).setPaintFlags(((TextView) view).getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                } else {
                    ((TextView) view).setPaintFlags(((TextView) view).getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
                }
                handled = true;
            }

        }

        // Views not handled above, such as the reference date text, are bound by SimpleAdapter
        // itself.
        return handled;
    }

    //Torno indietro
    public void goBack(View v) {
        this.onBackPressed();
    }

    //Bottone casetta
    public void goHome(View v) {
        Intent goHome = new Intent(getApplicationContext(), HomeActivity.class);
        // If a HomeActivity is already in the back stack, the activities above it are closed
        // instead of another copy being stacked.
        goHome.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(goHome);
    }

    //Attivazione/Disattivazione notifiche
    public void openSettings (View v) {
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.push_alert_dialog);
        dialog.getWindow().setBackgroundDrawableResource(R.color.common_blue);
        dialog.setTitle("Impostazioni");

        CheckBox silenziosoCheck = (CheckBox) dialog.findViewById(R.id.check);

        // The checkbox means "silent": it is checked when the category is not in the subscription
        // list, and unchecked when the list is still unknown.
        if(!isInSubscription(categoria)) {
            silenziosoCheck.setChecked(true);
        }

        // The listener is attached after the initial setChecked, so showing the dialog does not
        // send a registration request.
        silenziosoCheck.setOnCheckedChangeListener(this);

        dialog.show();
    }

    //Listener per click in lista
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // The position matches contents because data is built from contents in the same order.
        JSONObject elem = contents.get(position);
        if(categoria.equals("avvisi")) {
            Intent goDetail = new Intent(this, DettaglioAvvisoActivity.class);
            goDetail.putExtra("id_avviso", elem.optInt("id"));
            // Notices open by id and carry the screen's class, while events and gifts pass their
            // whole JSON and their own class object.
            goDetail.putExtra("classe", classe.toString());
            startActivity(goDetail);
        } else if(categoria.equals("eventi") || categoria.equals("compleanni")) {
            Intent goDetail = new Intent(this, DettaglioEventoActivity.class);
            goDetail.putExtra("categoria", categoria);
            goDetail.putExtra("evento", elem.toString());
            goDetail.putExtra("classe", elem.optJSONObject("classe").toString());
            startActivity(goDetail);
        } else if(categoria.equals("regali")) {
            Intent goDetail = new Intent(this, DettaglioRegaloActivity.class);
            goDetail.putExtra("categoria", categoria);
            goDetail.putExtra("regalo", elem.toString());
            goDetail.putExtra("classe", elem.optJSONObject("classe").toString());
            startActivity(goDetail);
        }

    }

    //Pulsante + (solo categorie accessibili all'utente)
    public void onClickAdd(View v) {
        if(categoria.equals("eventi") || categoria.equals("compleanni")) {
            Intent goCrea = new Intent(this, CreaEventoActivity.class);
            goCrea.putExtra("categoria", categoria);
            goCrea.putExtra("classe", classe.toString());
            startActivity(goCrea);
        } else if(categoria.equals("regali")) {
            Intent goCrea = new Intent(this, CreaRegaloActivity.class);
            goCrea.putExtra("categoria", categoria);
            goCrea.putExtra("classe", classe.toString());
            startActivity(goCrea);
        }
    }

    //Richiamata onClick "Ordina per"
    public void orderList(View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Ordina per");
        builder.setItems(new CharSequence[] {"Data pubblicazione", "Data avvenimento"}, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Index 0 and 1 follow the order of the two labels above.
                        if(i == 0) {
                            ordering = Configuration.ORDER_TYPE_DATA_PUBBLICAZIONE;
                        } else if(i == 1) {
                            ordering = Configuration.ORDER_TYPE_DATA_RIFERIMENTO;
                        }

                        reload();
                    }
                });

        // A null listener lets "Annulla" just close the dialog and keep the current order.
        builder.setNegativeButton("Annulla", null);
        builder.create().show();
    }

    //Checklistener per attivazione/disattivazione notifiche
    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        final String thisChannel = categoria;
        // A checked box (silent) calls the deregister service and an unchecked one calls register,
        // as chosen in registraPerNotifiche.
        registraPerNotifiche(isChecked);
        // The local list changes straight away, whatever the server answers; while it is null
        // nothing is recorded.
        if(isChecked) {
            if(subscriptions != null) {
                subscriptions.remove(thisChannel);
            }
        } else {
            if(subscriptions != null) {
                subscriptions.add(thisChannel);
            }
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int i) {

    }

    //Lazy loading sulla lista per caricare i contenuti successivi
    @Override
    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (absListView == listView) {
            // When the last visible position equals the total count, the bottom row is on screen:
            // 12 first visible plus 8 visible with 20 rows gives 20 == 20.
            int lastItem = firstVisibleItem + visibleItemCount;
            if (lastItem == totalItemCount) {
                // The same bottom count fires once; new rows raise the total, and reload or a
                // failed page sets preLast to 0.
                if (preLast != lastItem) {
                    preLast = lastItem;
                    loadMore();
                }
            }
        }
    }

    private boolean isInSubscription(String catId) {
        // Without a known list the user is taken to be subscribed.
        if(subscriptions != null) {

            for(String channel : subscriptions) {
                if(channel.equals(catId)) {
                    return true;
                }
            }

        } else {
            //assumo che sia registrato
            return true;
        }

        // A known list without this category means not subscribed.
        return false;
    }


    private void registraPerNotifiche(boolean registrato) {

        // The loader covers the request and is hidden on both success and failure.
        DialogUtils.getInstance().showLoader(this);

        Map<String, String> params = new HashMap<>();

        params.put("id_utente", loggedUser.optString("id"));
        params.put("id_classe", classe.optString("id"));
        params.put("tipo", categoria);

        // false selects the register service and true the deregister one.
        RESTClient.doPostRequest(this, !registrato ? WebServices.WS_METHOD_NOTIFICHE_REGISTRA_CLASSE : WebServices.WS_METHOD_NOTIFICHE_DEREGISTRA_CLASSE, params, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {

                int result = response.optInt("result");

                if(result == 1) {

                }

                // The result code is not checked; the loader closes either way.
                DialogUtils.getInstance().hideLoader();

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                DialogUtils.getInstance().hideLoader();
            }
        });

    }

    /**
     * Callbacks of the push connector; a successful subscription lookup replaces the subscription
     * list used by the settings dialog.
     */
    private class ArenaHandler extends BDArenaConnectorAdapter
    {
        @Override
        public void arenaPushGetSubcriptionsDidSucceed(BDArenaPush pushConnector, List<String> channels)
        {
            // The channel list replaces any list from loadNotifiche, and the later answer wins.
            subscriptions = channels;
        }

        @Override
        public void arenaPushGetSubcriptionsDidFail(BDArenaPush pushConnector, BDArenaError error) {
            super.arenaPushGetSubcriptionsDidFail(pushConnector, error);
        }
    }


}
