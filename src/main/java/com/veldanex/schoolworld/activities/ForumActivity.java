/*
 * Shows a class's forum discussions in a two-column asymmetric grid with pull-to-refresh, paging
 * on scroll, three filter tabs and a notification setting. The class arrives as a JSON string
 * extra. onResume fetches the user's notification subscriptions and then either loads the first
 * page or refreshes. loadList posts user, class, filter, offset, page size and reload flag; its
 * callback appends to or replaces contents, and loadListContent turns contents into span-sized
 * AsyncItem entries for the adapter. The loading, endReached, start and preLast fields together
 * keep scrolling from requesting overlapping or extra pages.
 */
package com.veldanex.schoolworld.activities;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.veldanex.schoolworld.R;
import com.veldanex.schoolworld.adapters.ForumListAdapter;
import com.veldanex.schoolworld.configuration.Configuration;
import com.veldanex.schoolworld.net.RESTClient;
import com.veldanex.schoolworld.net.WebServices;
import com.veldanex.schoolworld.utils.AsyncItem;
import com.veldanex.schoolworld.utils.CustomTextView;
import com.veldanex.schoolworld.utils.DialogUtils;
import com.veldanex.schoolworld.utils.UserManager;
import com.calrolin.bdarenaconnector.core.BDArenaConnectorAdapter;
import com.calrolin.bdarenaconnector.core.BDArenaPush;
import com.calrolin.bdarenaconnector.exception.BDArenaError;
import com.felipecsl.asymmetricgridview.library.widget.AsymmetricGridView;
import com.felipecsl.asymmetricgridview.library.widget.AsymmetricGridViewAdapter;
import com.felipecsl.asymmetricgridview.library.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ForumActivity extends BaseActivity implements AdapterView.OnItemClickListener, AbsListView.OnScrollListener, CompoundButton.OnCheckedChangeListener {


    private AsymmetricGridView listView;
    private ContentLoadingProgressBar loader;
    private ListAdapter adapter;
    /**
     * Discussions received so far across pages, in server order; grid positions match these
     * indices, which onItemClick relies on.
     */
    private ArrayList<JSONObject> contents;
    private JSONObject classe;
    private CustomTextView noContent;
    private JSONObject loggedUser;
    private SwipeRefreshLayout swipeContainer;
    private CustomTextView titleView;
    /**
     * Grid entries built from contents; cleared and refilled so the wrapped adapter keeps the same
     * list.
     */
    private ArrayList<AsyncItem> items;

    /**
     * Filter codes sent as "filtro"; actualFilter also picks the highlighted tab in resetViews.
     */
    private final int FILTER_RECENTI = 1;
    private final int FILTER_PREFERITI = 2;
    private final int FILTER_PIU_VISTI = 3;


    private int actualFilter = FILTER_RECENTI;
    /**
     * Offset of the next page; grows by DEFAULT_LIST_LIMIT in loadMore and returns to 0 only when
     * the filter changes.
     */
    private int start = 0;
    /**
     * True while a list request is pending, so loadMore skips new requests.
     */
    private boolean loading = false;
    /**
     * Set once a page returns fewer rows than the limit, after which loadMore stops.
     */
    private boolean endReached = false;
    private ImageButton plusButton;
    private LinearLayout buttonPlusContainer;
    /**
     * Last end position that triggered loadMore, so reaching the same end of the list fires only
     * one request.
     */
    private int preLast;
    private ArenaHandler arenaHandler;
    /**
     * Notification types the user subscribes to for this class; null until loaded, which
     * isInSubscription treats as subscribed.
     */
    private List<String> subscriptions;
    /**
     * 1 while a full refresh is pending: it is sent to the server and makes the callback discard
     * contents, and it goes back to 0 after a successful response.
     */
    private int reload = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forum);
        // Its "id" field is sent as id_utente in the list and notification requests.
        loggedUser = UserManager.getUserData(ForumActivity.this);
        listView = (AsymmetricGridView) findViewById(R.id.list_view);
        noContent = (CustomTextView) findViewById(R.id.no_content);
        loader = (ContentLoadingProgressBar) findViewById(R.id.loader);
        plusButton = (ImageButton) findViewById(R.id.button_plus);
        buttonPlusContainer = (LinearLayout) findViewById(R.id.button_plus_container);
        titleView = (CustomTextView) findViewById(R.id.nome_istituto);
        // classe di riferimento per il forum
        try {
            // The class JSON must be passed as the "classe" extra; the title, every request and
            // the child screens read it.
            classe = new JSONObject(getIntent().getStringExtra("classe"));
        } catch (JSONException e) {
        }

        arenaHandler = new ArenaHandler();

        // setto il titolo della pagina
        titleView.setText("Classe " + classe.optString("classe") + " " + classe.optString("sezione"));
        buttonPlusContainer.setVisibility(View.VISIBLE);

        // configuro la griglia su due colonne
        listView.setRequestedColumnCount(2);
        // Spacing is converted from 10 dp to pixels, so the gap looks the same across screen
        // densities.
        listView.setRequestedHorizontalSpacing(Utils.dpToPx(this, 10));

        // inizializzo lo SwipeContainer per ricaricare la lista trascinandola
        swipeContainer = (SwipeRefreshLayout) findViewById(R.id.swipeContainer);
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reload();
            }
        });

        // colori animazione SwipeContainer
        swipeContainer.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
    }

    @Override
    protected void onResume() {
        super.onResume();
        loadNotifiche();
        // Marked as loading before either request, so scroll events during this load do not
        // trigger loadMore.
        loading = true;
        // carico la lista
        if(contents != null){
           // Once contents exist, returning to this screen refreshes the list instead of appending
           // another page.
           reload();
        }else {
            loadList();
        }
    }


    // recupero le notifiche a cui l'utente è iscritto per la classe
    private void loadNotifiche() {
        Map<String, String> params = new HashMap<>();
        params.put("id_utente", loggedUser.optString("id"));
        params.put("id_classe", classe.optString("id"));

        // Errors and results other than 1 leave subscriptions unchanged, so it may stay null.
        RESTClient.doPostRequest(ForumActivity.this, WebServices.WS_METHOD_NOTIFICHE_CLASSE, params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                int result = response.optInt("result");
                if (result == 1) {
                    subscriptions = new ArrayList<>();
                    JSONArray notifications = response.optJSONArray("content");

                    // salvo i tipi di notifica sottoscritti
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

    private void loadList() {
        HashMap<String, String> params = new HashMap<>();
        params.put("id_utente", loggedUser.optString("id"));
        params.put("id_classe", classe.optString("id"));
        // Numbers are sent as strings by concatenating them with an empty string.
        params.put("filtro", "" + actualFilter);
        params.put("start", "" + start);
        params.put("limit", "" + Configuration.DEFAULT_LIST_LIMIT);
        params.put("reload",""+reload);

        // richiedo lista discussioni del forum
        RESTClient.doPostRequest(ForumActivity.this, WebServices.WS_METHOD_FORUM_LISTA, params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                loading = false;
                // Both the success and error paths clear the loading flag, the refresh spinner and
                // the initial loader, so a new request can start.
                swipeContainer.setRefreshing(false);
                loader.setVisibility(View.GONE);
                int result = response.optInt("result");
                if (result == 1) {
                    JSONArray arrContent = response.optJSONArray("content");
                    // A reload replaces the collected rows; otherwise the page is appended to the
                    // earlier ones.
                    if (contents == null || reload == 1) {
                        contents = new ArrayList<>();
                    }

                    // A short page means no more data: if the limit were 10, a page of 7 rows
                    // would set endReached, while a full page keeps paging enabled.
                    if (arrContent.length() < Configuration.DEFAULT_LIST_LIMIT) {
                        endReached = true;
                    }

                    for (int i = 0; i < arrContent.length(); i++) {
                        JSONObject obj = arrContent.optJSONObject(i);
                        contents.add(obj);
                    }
                    // An empty result hides the grid and the swipe container and shows the
                    // no-content text, so pull-to-refresh is unavailable in that state.
                    if (contents.size() == 0) {
                        noContent.setVisibility(View.VISIBLE);
                        listView.setVisibility(View.GONE);
                        swipeContainer.setVisibility(View.GONE);
                    } else {
                        noContent.setVisibility(View.GONE);
                        listView.setVisibility(View.VISIBLE);
                        loadListContent();
                    }
                    if (reload == 1) {
                        reload = 0;
                    }
                } else {
                    DialogUtils.getInstance().showGenericErrorDialog(ForumActivity.this);
                }


            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                loading = false;
                swipeContainer.setRefreshing(false);
                loader.setVisibility(View.GONE);
                DialogUtils.getInstance().showGenericErrorDialog(ForumActivity.this);
            }
        });

    }
    private void loadListContent(){
        if (items == null) {
            items = new ArrayList<>();
        }else{
            items.clear();
        }

        for(int i =0;i<contents.size();i++){
            JSONObject content = contents.get(i);
            // Index 0 and every multiple of 3 span both columns over one row; the others take one
            // column over two rows. So indices 0, 3 and 6 are wide, and pairs 1-2 and 4-5 sit side
            // by side beneath them.
            int colSpan = i == 0 || i%3 == 0  ? 2 : 1;
            int rowSpan = i == 0 || i%3 == 0 ? 1 : 2;

            AsyncItem m = new AsyncItem(colSpan,rowSpan,i,content);
            items.add(m);
        }

        // The grid's adapter is the asymmetric wrapper, so the notification goes to the wrapped
        // ForumListAdapter that holds items.
        if(listView.getAdapter() != null){
            ((ForumListAdapter)((AsymmetricGridViewAdapter)listView.getAdapter()).getWrappedAdapter()).notifyDataSetChanged();
        }else {
            // inizializzo la lista con l'adapter custom
            ForumListAdapter adapter = new ForumListAdapter(ForumActivity.this, items);
            AsymmetricGridViewAdapter asymmetricAdapter = new AsymmetricGridViewAdapter(this, listView, adapter);
            listView.setAdapter(asymmetricAdapter);

            listView.setVisibility(View.VISIBLE);
            listView.setOnItemClickListener(this);
            listView.setOnScrollListener(this);
        }
        swipeContainer.setVisibility(View.VISIBLE);
    }


    private void loadMore() {
        // Requests the next page only when more data may exist and no request is pending; start is
        // advanced before the call so the request asks for the next offset.
        if (!endReached && !loading) {
            loading = true;
            start += Configuration.DEFAULT_LIST_LIMIT;
            loadList();
        }
    }

    private void reload(){
        // Keeps the current start and filter; the server receives reload=1, and the callback
        // replaces contents with the response.
        loading = true;
        reload = 1;
        loadList();
    }

    public void goBack(View v) {
        onBackPressed();
    }

    public void goHome(View v) {
        Intent goHome = new Intent(getApplicationContext(), HomeActivity.class);
        goHome.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(goHome);
    }

    public void onClickAdd(View v) {
        Intent goCrea = new Intent(ForumActivity.this, CreaDiscussioneActivity.class);
        goCrea.putExtra("classe", classe.toString());
        startActivity(goCrea);
    }

    public void onClickRecenti(View v) {
        // Switching to another filter restarts paging from offset 0; clicking the active tab only
        // refreshes.
        if (actualFilter != FILTER_RECENTI) {
            actualFilter = FILTER_RECENTI;
            start = 0;
            endReached = false;
        }
        resetViews();
        reload();
    }

    public void onClickFavoriti(View v) {
        if (actualFilter != FILTER_PREFERITI) {
            actualFilter = FILTER_PREFERITI;
            start = 0;
            endReached = false;
        }
        resetViews();
        reload();
    }

    public void onClickVisti(View v) {
        if (actualFilter != FILTER_PIU_VISTI) {
            actualFilter = FILTER_PIU_VISTI;
            start = 0;
            endReached = false;
        }
        resetViews();
        reload();
    }

    /**
     * Hides all three underline bars and sets every label to black, then highlights only the tab
     * matching actualFilter.
     */
    private void resetViews() {
        View recenti = (View) findViewById(R.id.bar_recenti);
        View favoriti = (View) findViewById(R.id.bar_favoriti);
        View visti = (View) findViewById(R.id.bar_visti);
        CustomTextView textRecenti = (CustomTextView) findViewById(R.id.text_recenti);
        CustomTextView textFavoriti = (CustomTextView) findViewById(R.id.text_favoriti);
        CustomTextView textVisti = (CustomTextView) findViewById(R.id.text_visti);

        recenti.setVisibility(View.GONE);
        favoriti.setVisibility(View.GONE);
        visti.setVisibility(View.GONE);
        textRecenti.setTextColor(Color.BLACK);
        textFavoriti.setTextColor(Color.BLACK);
        textVisti.setTextColor(Color.BLACK);


        if (actualFilter == FILTER_RECENTI) {
            recenti.setVisibility(View.VISIBLE);
            textRecenti.setTextColor(getResources().getColor(R.color.common_blue));
        } else if (actualFilter == FILTER_PREFERITI) {
            favoriti.setVisibility(View.VISIBLE);
            textFavoriti.setTextColor(getResources().getColor(R.color.common_blue));
        } else if (actualFilter == FILTER_PIU_VISTI) {
            visti.setVisibility(View.VISIBLE);
            textVisti.setTextColor(getResources().getColor(R.color.common_blue));
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // The grid position indexes contents directly, because items is built one-to-one from it.
        JSONObject content = contents.get(position);

        Intent goForum =  new Intent(ForumActivity.this, DettaglioForumActivity.class);
        goForum.putExtra("discussione",content.toString());
        goForum.putExtra("classe",classe.toString());
        startActivity(goForum);
    }

    public void openSettings(View v){
        Dialog dialog = new Dialog(ForumActivity.this);
        dialog.setContentView(R.layout.push_alert_dialog);
        dialog.getWindow().setBackgroundDrawableResource(R.color.common_blue);
        dialog.setTitle("Impostazioni");
        CheckBox silenziosoCheck = (CheckBox) dialog.findViewById(R.id.check);

        // The checkbox stands for silent mode, so it starts checked when "forum" is not among the
        // subscriptions; if subscriptions is null, it starts unchecked.
        if (!isInSubscription("forum")) {
            silenziosoCheck.setChecked(true);
        }
        // The listener is attached after the initial setChecked, so setting the starting state
        // sends no request.
        silenziosoCheck.setOnCheckedChangeListener(this);
        dialog.show();
    }

    // INFINITE SCROLLING
    @Override
    public void onScrollStateChanged(AbsListView absListView, int scrollState) {
    }
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (view == listView) {
            final int lastItem = firstVisibleItem + visibleItemCount;

            // Fires when the last visible row is the last row: with first 8 and 4 visible out of
            // 12, lastItem is 12 and loadMore runs once, and preLast blocks repeats until the
            // total grows.
            if (lastItem == totalItemCount) {
                if (preLast != lastItem) { //to avoid multiple calls for last item
                    preLast = lastItem;
                    loadMore();
                }
            }
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        String thisChannel = "forum";
        // Checked sends a deregistration and unchecked a registration; the local list is updated
        // right away without waiting for the response.
        registraPerNotifiche(b);
        // b indica la modalità silenziosa: se attiva il canale viene rimosso
        if (b) {
            if (subscriptions != null) {
                subscriptions.remove(thisChannel);
            }
        } else {
            if (subscriptions != null) {
                subscriptions.add(thisChannel);
            }
        }
    }

    // senza elenco delle iscrizioni il canale si considera sottoscritto
    private boolean isInSubscription(String catId) {
        // Exact string match against each subscribed type.
        if (subscriptions != null) {
            for (String channel : subscriptions) {
                if (channel.equals(catId)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    /**
     * Library callback receiver: a successful subscription query replaces subscriptions with the
     * returned channels, and a failure keeps the base behaviour.
     */
    private class ArenaHandler extends BDArenaConnectorAdapter {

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
     * registrato false selects the register service and true the deregister one. The loader is
     * hidden on any response or error, and the result is not otherwise used.
     */
    private void registraPerNotifiche(boolean registrato) {
        DialogUtils.getInstance().showLoader(this);
        // campi in richiesta
        Map<String, String> params = new HashMap<>();
        params.put("id_utente", loggedUser.optString("id"));
        params.put("id_classe", classe.optString("id"));
        params.put("tipo", "forum");

        // esecuzione chiamata web service
        RESTClient.doPostRequest(this, !registrato ? WebServices.WS_METHOD_NOTIFICHE_REGISTRA_CLASSE : WebServices.WS_METHOD_NOTIFICHE_DEREGISTRA_CLASSE, params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                int result = response.optInt("result");
                if (result == 1) {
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
