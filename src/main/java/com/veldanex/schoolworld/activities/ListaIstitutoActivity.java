/*
 * Shows a paged list of one institute's contents for one category, fetched from a web service,
 * with pull-to-refresh, a choice of sort order and a dialog that turns push notifications for the
 * category on or off. onCreate reads the logged user and the intent extras, and onResume loads the
 * category subscriptions and then either the first page or a refetch of the rows already shown.
 * loadList posts the request, its response fills contents, and loadListContent turns contents into
 * the row maps in data, which a SimpleAdapter renders through setViewValue. Scrolling to the last
 * row calls loadMore, and the loading, endReached and preLast fields decide whether another page
 * is requested.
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
import android.text.Spanned;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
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
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListaIstitutoActivity extends BaseActivity implements SimpleAdapter.ViewBinder, AdapterView.OnItemClickListener, AbsListView.OnScrollListener, CompoundButton.OnCheckedChangeListener {

    private CustomTextView nomeIstituto;
    private ListView listView;
    private CustomTextView listaTitle;
    private ImageView listaIcon;
    private CustomTextView noContent;
    private ContentLoadingProgressBar loader;

    /**
     * One map per entry of contents, in the same order. The SimpleAdapter is built on this same
     * list, so it is cleared and refilled rather than replaced.
     */
    private ArrayList<HashMap<String, Object>> data;
    /**
     * Raw JSON rows from every page loaded so far, or null before the first successful response.
     * onItemClick indexes it by list position, so it must stay aligned with data.
     */
    private ArrayList<JSONObject> contents;

    /**
     * Sent as "tipo" in every request and also used as the notification channel name in
     * subscriptions.
     */
    private String categoria;
    private String categoriaTitle;
    private int categoria_icon;

    private JSONObject loggedUser;
    private JSONObject istituto;

    /**
     * Sent as "order" and changed only by orderList.
     */
    private int ordering = Configuration.ORDER_TYPE_DATA_PUBBLICAZIONE;
    /**
     * Row offset sent as "start". It moves in steps of DEFAULT_LIST_LIMIT.
     */
    private int start = 0;
    /**
     * 1 while a refetch of the rows already shown is pending and 0 otherwise. It is sent to the
     * server and also tells the response handler to replace contents.
     */
    private int reload = 0;

    /**
     * True from the start of a list request until its response or error arrives. loadMore does
     * nothing while it is set.
     */
    private boolean loading = false;
    /**
     * Set when a page comes back shorter than the limit and cleared by reload.
     */
    private boolean endReached = false;
    /**
     * Value of lastItem at which onScroll last called loadMore. Resetting it to 0 lets the same
     * bottom position trigger again.
     */
    private int preLast;

    private SwipeRefreshLayout swipeContainer;

    private ArenaHandler arenaHandler;
    /**
     * Null until a list of channels arrives, and isInSubscription treats null as subscribed.
     */
    private List<String> subscriptions;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lista_istituto);

        loggedUser = UserManager.getUserData(this);

        nomeIstituto = (CustomTextView) findViewById(R.id.nome_istituto);
        listView = (ListView) findViewById(R.id.list_view);
        listaTitle = (CustomTextView) findViewById(R.id.lista_titolo);
        listaIcon = (ImageView) findViewById(R.id.lista_icon);
        noContent = (CustomTextView) findViewById(R.id.no_content);
        loader = (ContentLoadingProgressBar) findViewById(R.id.loader);

        try {
            // istituto is read from a JSON string extra, and later lines call optString on it for
            // the name and school code.
            istituto = new JSONObject(getIntent().getStringExtra("istituto"));
        } catch (JSONException e) {

        }

        arenaHandler = new ArenaHandler();

        categoria = getIntent().getStringExtra("categoria");
        // Falls back to 0 when the intent carries no icon extra.
        categoria_icon = getIntent().getIntExtra("categoria_icon", 0);
        categoriaTitle = getIntent().getStringExtra("categoria_title");

        nomeIstituto.setText(istituto.optString("denominazione"));
        listaIcon.setImageResource(categoria_icon);
        listaTitle.setText(categoriaTitle);

        swipeContainer = (SwipeRefreshLayout) findViewById(R.id.swipeContainer);
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reload();
            }
        });
        swipeContainer.setColorSchemeResources(
                android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Subscriptions are requested on every resume, alongside the list request.
        loadNotifiche();

        // Set before either path so that loadMore stays idle until this request completes.
        loading = true;
        // When the activity comes back with content already present, for example after a detail
        // screen, the rows up to the current offset are refetched so read flags stay current.
        if (contents != null){
            reload();
        } else {
            loadList();
        }
    }

    /**
     * Posts the user id and school code, and on result 1 replaces subscriptions with the "tipo"
     * value of each entry in "content". On error, subscriptions keeps its previous value.
     */
    private void loadNotifiche(){
        Map params = new HashMap();
        params.put("id_utente", loggedUser.optString("id"));
        params.put("codice_scuola", istituto.optString("codice_scuola"));

        RESTClient.doPostRequest(this, WebServices.WS_METHOD_NOTIFICHE_ISTITUTO, params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (response.optInt("result") == 1){
                    subscriptions = new ArrayList<String>();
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

    /**
     * Builds the request from the current category, order, offset, page size and reload flag, so
     * callers set those fields before calling. Both callbacks clear the loader, the refresh
     * spinner and the loading flag.
     */
    private void loadList(){
        HashMap params = new HashMap();
        params.put("tipo", categoria);
        params.put("utente", ""+loggedUser.optInt("id"));
        params.put("codice_scuola", istituto.optString("codice_scuola"));
        params.put("order", ""+ordering);
        params.put("start", ""+start);
        params.put("limit", ""+ Configuration.DEFAULT_LIST_LIMIT);
        params.put("reload", "" + reload);

        RESTClient.doPostRequest(this, WebServices.WS_METHOD_CONTENT_LIST, params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                loader.setVisibility(View.GONE);
                swipeContainer.setRefreshing(false);
                loading = false;

                int result = response.optInt("result");
                if (result == 1){
                    JSONArray arrContent = response.optJSONArray("content");
                    // reload == 1 means every row up to the offset is being fetched again, so
                    // earlier pages are replaced instead of appended to.
                    if (contents == null || reload == 1) {
                        contents = new ArrayList<JSONObject>();
                    }

                    // With a limit of 20, a page of 7 rows sets endReached, so later scrolling to
                    // the bottom requests nothing more until reload.
                    if (arrContent.length() < Configuration.DEFAULT_LIST_LIMIT) {
                        endReached = true;
                    }

                    for(int i=0; i<arrContent.length(); i++){
                        JSONObject obj = arrContent.optJSONObject(i);
                        contents.add(obj);
                    }

                    // An empty result hides both the list and its swipe container and shows the
                    // placeholder text instead.
                    if (contents.size() == 0){
                        noContent.setVisibility(View.VISIBLE);
                        listView.setVisibility(View.GONE);
                        swipeContainer.setVisibility(View.GONE);
                    } else {
                        noContent.setVisibility(View.GONE);
                        loadListContent();
                    }

                    if (reload == 1){
                        reload = 0;
                    }

                    // The placeholder text is reset here so a later empty list shows this message
                    // rather than the 404 one.
                    noContent.setText("Nessun contenuto disponibile");
                } else {

                    // Only error code 404 changes the views. Any other non-1 result leaves the
                    // list as it was.
                    if (response.optInt("error_code")==404){
                        noContent.setVisibility(View.VISIBLE);
                        noContent.setText("La tua scuola non risulta ancora registrata.\nChiedi informazioni al dirigente scolastico.");
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                loading = false;
                // A failed next page is asked for again when the bottom is reached again.
                if (reload == 0 && start > 0){
                    start -= Configuration.DEFAULT_LIST_LIMIT;
                    preLast = 0;
                }
                swipeContainer.setRefreshing(false);
                loader.setVisibility(View.GONE);
                DialogUtils.getInstance().showGenericErrorDialog(ListaIstitutoActivity.this);
            }
        });
    }

    /**
     * Rebuilds every row map from contents on each call, so rows from earlier pages are
     * reformatted too. The server dates are parsed as "yyyy-MM-dd HH:mm:ss", the publication date
     * is printed with date and time, and the reference date with the date only.
     */
    private void loadListContent(){

        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        SimpleDateFormat outFmt1 = new SimpleDateFormat("dd/MM/yyyy");
        SimpleDateFormat outFmt = new SimpleDateFormat("dd/MM/yyyy 'alle' HH:mm");

        if (data == null) {
            data = new ArrayList<HashMap<String, Object>>();
        } else {
            data.clear();
        }

        for(JSONObject item:contents){
            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put("titolo", item.optString("titolo"));
            // A row counts as new unless "visualizzato" is true, and a missing field counts as not
            // viewed.
            map.put("is_new", !item.optBoolean("visualizzato"));

            String dataUltimaModifica = item.optString("data_ultima_modifica");
            String data_riferimento = null;
            // isNull is true both for a missing key and for JSON null, so either case leaves the
            // reference date null and setViewValue hides its view.
            if (item.isNull("data_riferimento")){
                data_riferimento = null;
            } else {
                data_riferimento = item.optString("data_riferimento");
            }

            boolean dataFormattata = false;
            // On a parse failure the raw server text is kept and dataFormattata stays false.
            try{
                dataUltimaModifica = outFmt.format(fmt.parse(dataUltimaModifica));
                dataFormattata = true;
            } catch (Exception e){

            }
            if (data_riferimento != null){
                try{
                    data_riferimento = outFmt1.format(fmt.parse(data_riferimento));
                } catch (Exception e){

                }
            }

            String pubblicato = "Pubblicato il " + dataUltimaModifica;
            SpannableStringBuilder stringBuilder = new SpannableStringBuilder(pubblicato);
            // The first span makes only the "Pubblicato il" label light, so the date after it
            // keeps the view's own typeface.
            stringBuilder.setSpan(new CustomTypefaceSpan("HelveticaNeue-Light", Configuration.getLightTypeface(this)),
                    0, "Pubblicato il".length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // The second light span starts 12 characters after "Pubblicato il", i.e. past the
            // space and the "dd/MM/yyyy " date, and runs 5 characters over "alle " before the
            // time. For "Pubblicato il 05/03/2020 alle 10:30" it covers indices 25 to 30. If the
            // date did not parse, the raw text keeps its own layout and gets no second span.
            if (dataFormattata){
                stringBuilder.setSpan(new CustomTypefaceSpan("HelveticaNeue-Light", Configuration.getLightTypeface(this)),
                        "Pubblicato il".length() +12, "Pubblicato il".length() +12+5,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            // The styled builder is stored as an Object, and setViewValue casts it back to keep
            // the spans.
            map.put("data_pubblicazione", stringBuilder);

            map.put("data_riferimento", data_riferimento);
            // The row is shown as cancelled only when "annullato" is exactly 1.
            map.put("annullato", item.optInt("annullato")==1);

            data.add(map);
        }

        // The first call creates the adapter and wires the click and scroll listeners. Later calls
        // only notify, since the adapter already holds this data list.
        if (listView.getAdapter() != null){
            ((SimpleAdapter)listView.getAdapter()).notifyDataSetChanged();
        } else {
            // "data_riferimento" is bound twice: as text to its own view and as a visibility
            // source for data_contenuto. titolo_contenuto also gets two values, the title string
            // and the annullato Boolean, and setViewValue tells them apart by type.
            SimpleAdapter adapter = new SimpleAdapter(this, data, R.layout.contenuto_istituto_list_item,
                    new String[]{"titolo", "data_pubblicazione", "data_riferimento", "data_riferimento", "is_new", "annullato"},
                    new int[]{R.id.titolo_contenuto, R.id.data_pubblicato, R.id.data_riferimento, R.id.data_contenuto, R.id.not_read_bar, R.id.titolo_contenuto});
            adapter.setViewBinder(this);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(this);
            listView.setOnScrollListener(this);
        }

        listView.setVisibility(View.VISIBLE);
        swipeContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Runs only when the list is not at its end and no request is pending. It sets loading itself
     * so that repeated scroll events cannot start a second page.
     */
    private void loadMore(){
        if (endReached || loading)
            return;
        loading = true;
        // start is a row offset and advances by one page per call. A reload does not reset it, so
        // later pages keep counting from the previous offset; a failed page moves it back.
        start += Configuration.DEFAULT_LIST_LIMIT;
        loadList();
    }

    /**
     * Unlike loadMore it ignores loading and endReached. It clears both end markers so paging can
     * resume after the refetch.
     */
    private void reload(){
        loading = true;
        reload = 1;
        endReached = false;
        preLast = 0;
        loadList();
    }

    @Override
    public boolean setViewValue(View view, Object value, String textRepresentation) {
        boolean handled = false;
        // Only the visibility of this view depends on the row: it is hidden when the row has no
        // reference date.
        if (view.getId() == R.id.data_contenuto){
            if (value == null){
                view.setVisibility(View.GONE);
            } else {
                view.setVisibility(View.VISIBLE);
            }
            handled = true;
        } else if (view.getId() == R.id.not_read_bar){
            boolean isNew = (boolean)value;
            if (isNew){
                view.setVisibility(View.VISIBLE);
                view.setBackgroundColor(getResources().getColor(R.color.common_red));
            } else {
                view.setVisibility(View.GONE);
            }

            handled = true;
        } else if (view.getId() == R.id.data_pubblicato){
            // Setting the builder directly keeps the typeface spans that a plain toString would
            // drop.
            SpannableStringBuilder dateText = (SpannableStringBuilder)value;
            ((TextView)view).setText(dateText);
            handled = true;
        } else if (view.getId() == R.id.titolo_contenuto && value instanceof Boolean){
            boolean isAnnullato = (boolean)value;
            // The strike-through flag is set or cleared explicitly because SimpleAdapter reuses
            // row views, which may still carry the flag from another row.
            if (isAnnullato){
                ((TextView) view).setPaintFlags( ((TextView) view).getPaintFlags()| Paint.STRIKE_THRU_TEXT_FLAG);
            } else {
                ((TextView) view).setPaintFlags( ((TextView) view).getPaintFlags()& (~Paint.STRIKE_THRU_TEXT_FLAG));
            }
            handled = true;
        }
        return handled;
    }

    public void goBack(View v){
        onBackPressed();
    }

    public void goHome(View v){
        Intent goHome = new Intent(getApplicationContext(), HomeActivity.class);
        // With CLEAR_TOP, an existing HomeActivity in the task is brought forward and the
        // activities above it are finished.
        goHome.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(goHome);
    }


    public void openSettings(View v){
        Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.push_alert_dialog);
        dialog.getWindow().setBackgroundDrawableResource(R.color.common_red);
        dialog.setTitle("Impostazioni");
        CheckBox silenziosoCheck = (CheckBox)dialog.findViewById(R.id.check);
        // A checked box means no notifications for this category. While subscriptions is still
        // null, the category counts as subscribed and the box starts unchecked.
        if (!isInSubscription(categoria)){
            silenziosoCheck.setChecked(true);
        }
        // The listener is attached after the initial setChecked, so setting the starting state
        // sends no request.
        silenziosoCheck.setOnCheckedChangeListener(this);
        dialog.show();
    }
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // Position i maps straight into contents, because data is built from contents in the same
        // order and the list has no headers.
        JSONObject elem = contents.get(i);
        Intent goDetail = new Intent(this, DettaglioContenutoActivity.class);
        goDetail.putExtra("categoria", categoriaTitle);
        goDetail.putExtra("id_contenuto", elem.optInt("id"));
        goDetail.putExtra("istituto", istituto.toString());
        startActivity(goDetail);
    }

    public void orderList(View v){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Ordina per");

        builder.setItems(new String[]{"Data pubblicazione", "Data avvenimento"}, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0){
                    ordering = Configuration.ORDER_TYPE_DATA_PUBBLICAZIONE;
                } else if (which == 1){
                    ordering = Configuration.ORDER_TYPE_DATA_RIFERIMENTO;
                }

                // The new order is applied by refetching from offset 0 up to the current offset.
                reload();
            }
        });
        builder.setNegativeButton("Annulla", null);
        builder.create().show();
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if(view==listView){
            // lastItem equals totalItemCount when the last row is visible. For example, first 15,
            // visible 5 and total 20 gives 20, and with preLast at 0 this calls loadMore once.
            // Later events at 20 are skipped until the total grows or preLast is reset.
            int lastItem = firstVisibleItem + visibleItemCount;
            if(lastItem == totalItemCount){
                if(preLast!=lastItem){ //to avoid multiple calls for last item
                    preLast = lastItem;
                    loadMore();
                }
            }
        }
    }

    /**
     * On success, these push connector callbacks replace subscriptions with the returned channel
     * list.
     */
    private class ArenaHandler extends BDArenaConnectorAdapter{
        @Override
        public void arenaPushGetSubcriptionsDidSucceed(BDArenaPush pushConnector, List<String> channels) {
            subscriptions = channels;
        }

        @Override
        public void arenaPushGetSubcriptionsDidFail(BDArenaPush pushConnector, BDArenaError error) {

            super.arenaPushGetSubcriptionsDidFail(pushConnector, error);
        }
    }

    /**
     * The argument is the new "silent" checkbox state: checked removes the category from the local
     * subscriptions and unchecked adds it back. The server request goes out first, and the local
     * list changes whatever that request returns.
     */
    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        String thisChannel = categoria;
        registraPerNotifiche(b);
        if (b){
            if (subscriptions != null)
                subscriptions.remove(thisChannel);
        } else {
            if (subscriptions != null)
                subscriptions.add(thisChannel);
        }
    }

    /**
     * Exact string match against each channel. A null list is treated as subscribed to everything.
     */
    private boolean isInSubscription(String catId){
        if (subscriptions == null){
            return true;
        } else {
            for(String channel:subscriptions){
                if (channel.equals(catId)){
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * registrato carries the checkbox state, so true selects the deregister endpoint and false the
     * register endpoint. The blocking loader shown here is hidden in both callbacks.
     */
    private void registraPerNotifiche(boolean registrato){
        DialogUtils.getInstance().showLoader(this);
        Map params = new HashMap();
        params.put("id_utente", loggedUser.optString("id"));
        params.put("codice_scuola", istituto.optString("codice_scuola"));
        params.put("tipo", categoria);

        RESTClient.doPostRequest(this, (!registrato?WebServices.WS_METHOD_NOTIFICHE_REGISTRA_ISTITUTO:WebServices.WS_METHOD_NOTIFICHE_DEREGISTRA_ISTITUTO),
                params, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (response.optInt("result") == 1) {

                        }
                        DialogUtils.getInstance().hideLoader();
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        DialogUtils.getInstance().hideLoader();
                    }
                });
    }
}
