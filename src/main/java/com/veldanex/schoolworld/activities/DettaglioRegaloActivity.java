/*
 * Displays one gift item loaded from the server: its details, the user's participation choice, an
 * owner-only menu to edit or cancel it, and a paged list of comments inside a scroll view. The
 * intent extras supply the item and class JSON, and each onResume fetches fresh details and either
 * the first comment page or a reload. The fields start, reload, loading and endReached are shared
 * by loadCommenti, loadMore, reload and onScrollChanged to page through comments. Scrolling to the
 * bottom requests the next page, and posting a comment reloads the list.
 */
package com.veldanex.schoolworld.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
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
import com.veldanex.schoolworld.utils.CustomEditText;
import com.veldanex.schoolworld.utils.CustomScrollView;
import com.veldanex.schoolworld.utils.CustomTextView;
import com.veldanex.schoolworld.utils.CustomTypefaceSpan;
import com.veldanex.schoolworld.utils.DialogUtils;
import com.veldanex.schoolworld.utils.UserManager;
import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the ViewBinder for the comment adapter, so avatars go through Picasso, and as the scroll
 * listener that drives comment paging.
 */
public class DettaglioRegaloActivity extends BaseActivity implements SimpleAdapter.ViewBinder, CustomScrollView.ScrollViewListener {

    /**
     * Starts as the intent's JSON and is replaced by each server response carrying a "content"
     * object, so edits and participation changes show without reopening the screen.
     */
    private JSONObject regalo;
    private JSONObject classe;
    /**
     * Kept only to pass back into the edit screen.
     */
    private String categoria;
    private JSONObject loggedUser;
    private CustomTextView text;
    private CustomTextView data;
    private CustomTextView luogo;
    private CustomTextView ora;
    private CustomTextView partecipaLabel;
    private Button partecipantiButton;
    private Button regaloButton;
    private CustomTextView titleTextView;
    private ContentLoadingProgressBar loader;
    private ImageButton partecipaButton;
    private ImageButton nonPartecipaButton;
    private ImageButton settingsEventoButton;
    private CustomScrollView contentScrollview;
    private RoundedImageView image;
    private RelativeLayout topBar;
    private CustomTextView titoloBox;
    private CustomEditText scriviCommento;
    private ListView commentiListView;
    /**
     * Comment JSON objects gathered across all loaded pages; null until the first successful
     * comment response, which onResume uses to tell a first load from a return.
     */
    private ArrayList<JSONObject> contents;
    /**
     * The adapter's backing rows; initCommenti refills this same instance so the adapter keeps
     * seeing it.
     */
    private ArrayList<HashMap<String, Object>> datas;
    /**
     * Offset of the last requested comment page; grows by the list limit on each loadMore.
     */
    private int start = 0;
    /**
     * 1 tells loadCommenti to discard the gathered comments and rebuild from the response; reset
     * to 0 after a successful reload.
     */
    private int reload = 0;
    /**
     * True while a paging or reload request is in flight, so scroll events cannot start a second
     * one.
     */
    private boolean loading = false;
    /**
     * Set once a page returns fewer items than the limit; blocks loadMore until a new comment is
     * posted.
     */
    private boolean endReached = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dettaglio_regalo);

        loggedUser = UserManager.getUserData(this);

        CustomTextView navigatorTitle = (CustomTextView) findViewById(R.id.navigator_title);
        titleTextView = (CustomTextView) findViewById(R.id.titolo);
        loader = (ContentLoadingProgressBar) findViewById(R.id.loader);
        contentScrollview = (CustomScrollView) findViewById(R.id.content_scrollview);
        text = (CustomTextView) findViewById(R.id.text);
        topBar = (RelativeLayout) findViewById(R.id.top_bar);
        commentiListView = (ListView) findViewById(R.id.commenti_listview);
        data = (CustomTextView) findViewById(R.id.data);
        luogo = (CustomTextView) findViewById(R.id.luogo);
        ora = (CustomTextView) findViewById(R.id.ora);
        partecipaLabel = (CustomTextView) findViewById(R.id.partecipaLabel);
        regaloButton = (Button) findViewById(R.id.button_regalo);
        partecipantiButton = (Button) findViewById(R.id.button_partecipanti);
        partecipaButton = (ImageButton) findViewById(R.id.partecipa);
        nonPartecipaButton = (ImageButton) findViewById(R.id.no_partecipa);
        image = (RoundedImageView) findViewById(R.id.ico_info);
        settingsEventoButton = (ImageButton) findViewById(R.id.ico_eye);
        titoloBox = (CustomTextView) findViewById(R.id.titolo_box);
        scriviCommento = (CustomEditText) findViewById(R.id.commento);

        // The keyboard's send action posts the comment the same way the send button does; other
        // actions are left to the default handling.
        scriviCommento.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    inviaCommento(null);
                    handled = true;
                }
                return handled;
            }
        });

        // Both extras must hold JSON text; the fields are read by onResume and onCreate's title
        // right after.
        try {
            regalo = new JSONObject(getIntent().getStringExtra("regalo"));
            classe = new JSONObject(getIntent().getStringExtra("classe"));
        } catch (JSONException e) {
        }

        navigatorTitle.setText("Regali "+classe.optString("classe")+" "+classe.optString("sezione"));
        categoria = getIntent().getStringExtra("categoria");
    }

    @Override
    protected void onResume() {
        super.onResume();

        loadContenuto();

        // The first resume loads page one; later resumes, such as after the edit screen, reload
        // the list so new comments appear.
        if(contents == null)
            loadCommenti();
        else
            reload();
    }

    /**
     * Fetches the item's current details for the logged user, then redraws the header and reveals
     * the hidden top bar and scroll content.
     */
    private void loadContenuto(){
        HashMap<String, String> params = new HashMap<>();
        params.put("id_regalo", regalo.optString("id"));
        params.put("id_utente", loggedUser.optString("id"));
        params.put("start", ""+start);
        params.put("limit", ""+ Configuration.DEFAULT_LIST_LIMIT);

        RESTClient.doPostRequest(this, WebServices.WS_METHOD_REGALI_DETTAGLIO, params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                loader.setVisibility(View.GONE);
                // Only result 1 counts as success; any other value, or a network error, shows the
                // generic error dialog and leaves the content hidden.
                if(response.optInt("result") == 1) {
                    regalo = response.optJSONObject("content");
                    initContenuto();
                    topBar.setVisibility(View.VISIBLE);
                    contentScrollview.setVisibility(View.VISIBLE);
                } else
                    DialogUtils.getInstance().showGenericErrorDialog(DettaglioRegaloActivity.this);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                loader.setVisibility(View.GONE);
                DialogUtils.getInstance().showGenericErrorDialog(DettaglioRegaloActivity.this);
            }
        });
    }

    /**
     * Requests one page of comments using the shared paging fields; callers set start or reload
     * before calling.
     */
    private void loadCommenti(){
        HashMap<String, String> params = new HashMap<>();
        params.put("id_regalo", regalo.optString("id"));
        params.put("start", ""+start);
        params.put("reload", ""+reload);
        params.put("limit", ""+Configuration.DEFAULT_LIST_LIMIT);

        RESTClient.doPostRequest(this, WebServices.WS_METHOD_REGALI_COMMENTI, params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                loading = false;
                int result = response.optInt("result");
                if(result == 1){
                    JSONArray arrContent = response.optJSONArray("content");
                    // A reload replaces the list, while a normal page is appended to what is
                    // already loaded.
                    if(contents == null || reload == 1)
                        contents = new ArrayList<>();

                    // A short page means nothing follows. With a limit of 10, a page of 7 sets
                    // endReached and stops further scroll loads.
                    if(arrContent.length() < Configuration.DEFAULT_LIST_LIMIT)
                        endReached = true;

                    // An empty page undoes the increment from loadMore, so start again points at
                    // the last page that had data. Example: start 30 with limit 10 returns
                    // nothing, so start goes back to 20.
                    if(arrContent.length() == 0 && start > 0)
                        start = start - Configuration.DEFAULT_LIST_LIMIT;

                    for(int i=0; i<arrContent.length(); i++){
                        JSONObject obj = arrContent.optJSONObject(i);
                        contents.add(obj);
                    }
                    // Cleared only after success, so a failed reload leaves the flag set and the
                    // next request is still treated as a reload.
                    if(reload == 1)
                        reload = 0;

                    // Rows are rebuilt even for an empty page so the list and the scroll check are
                    // refreshed.
                    initCommenti();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                loading = false;
                // A failed next page is asked for again on the next scroll.
                if (reload == 0 && start > 0) {
                    start -= Configuration.DEFAULT_LIST_LIMIT;
                }
            }
        });
    }

    /**
     * Redraws every header view from the current regalo object; called after the detail fetch and
     * after a participation change.
     */
    private void initContenuto(){
        titleTextView.setText(regalo.optString("titolo"));
        text.setText(regalo.optString("descrizione"));

        // The image is fetched only when the key exists and is not JSON null; otherwise the view
        // keeps what it already shows.
        if(regalo.has("immagine") && !regalo.isNull("immagine") && regalo.optString("immagine") != null){
            Picasso.with(this)
                    .load(regalo.optString("immagine"))
                    .fit()
                    .centerCrop()
                    .into(image);
        }

        // Converts the server's yyyy-MM-dd date to dd/MM/yyyy; if parsing fails the exception is
        // swallowed and the view keeps its previous text.
        try{
            String data_regalo = regalo.optString("data");

            SimpleDateFormat inputDateFormatter = new SimpleDateFormat("yyyy-MM-dd", Locale.ITALIAN);
            SimpleDateFormat outputDateFormatter = new SimpleDateFormat("dd/MM/yyyy", Locale.ITALIAN);
            data.setText("Data: "+outputDateFormatter.format(inputDateFormatter.parse(data_regalo)));

            SpannableStringBuilder stringBuilder = new SpannableStringBuilder( data.getText() );
            // Index 5 is just past "Data:", so the label keeps its normal typeface and the light
            // face covers the space and the date.
            stringBuilder.setSpan ( new CustomTypefaceSpan("HelveticaNeue-Light", Configuration.getLightTypeface(this)), 5, data.getText().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE );
            data.setText(stringBuilder);
        }catch(Exception ex){
        }

        // 0 means no answer yet, so both buttons show; 1 shows only the button to withdraw; any
        // other value, such as the -1 sent by onTapNotPartecipa, shows only the button to join.
        int partecipazione = regalo.optInt("partecipazione");
        if(partecipazione != 0){
            if(partecipazione == 1){
                partecipaLabel.setText("Partecipi al regalo");
                nonPartecipaButton.setVisibility(View.VISIBLE);
                partecipaButton.setVisibility(View.GONE);
            }else{
                partecipaLabel.setText("Non partecipi al regalo");
                nonPartecipaButton.setVisibility(View.GONE);
                partecipaButton.setVisibility(View.VISIBLE);
            }
        }else{
            partecipaLabel.setText("Parteciperai al regalo?");
            nonPartecipaButton.setVisibility(View.VISIBLE);
            partecipaButton.setVisibility(View.VISIBLE);
        }

        // Only the item's creator sees the settings button for editing or cancelling.
        if(regalo.optInt("id_utente") == loggedUser.optInt("id"))
            settingsEventoButton.setVisibility(View.VISIBLE);
        else
            settingsEventoButton.setVisibility(View.INVISIBLE);

        // Runs last so a cancelled item overrides the participation and owner visibility set
        // above.
        if(regalo.optInt("annullato") == 1){
            titoloBox.setText("REGALO ANNULLATO");
            settingsEventoButton.setVisibility(View.INVISIBLE);
            partecipaButton.setVisibility(View.GONE);
            nonPartecipaButton.setVisibility(View.GONE);
            partecipaLabel.setVisibility(View.GONE);
        }
    }

    /**
     * Rebuilds all adapter rows from every loaded comment, then either notifies the existing
     * adapter or creates it on the first call.
     */
    private void initCommenti(){
        if(datas == null)
            datas = new ArrayList<>();
        else
            datas.clear();

        HashMap<String, Object> d;

        for(JSONObject commento:contents){
            JSONObject utente = commento.optJSONObject("utente");

            // The quoted 'alle' is a literal word in the output pattern; if the creation time
            // fails to parse, the row shows an empty date.
            SimpleDateFormat inputformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ITALIAN);
            SimpleDateFormat outputformat = new SimpleDateFormat("dd/MM/yyyy 'alle' HH:mm", Locale.ITALIAN);
            String giorno_ora = "";
            try {
                String dataOra = commento.optString("data_creazione");
                giorno_ora = outputformat.format(inputformat.parse(dataOra));
            } catch (Exception ex) {
            }

            d = new HashMap<>();
            d.put("testo", commento.optString("testo"));
            // A null avatar is stored when the URL is JSON null, which makes setViewValue fall
            // back to the default image.
            d.put("avatar", ((!utente.isNull("avatarUrl") && utente.optString("avatarUrl") != null) ? utente.optString("avatarUrl") : null));
            d.put("comment_data", "Pubblicato il "+giorno_ora+" da "+utente.optString("nome")+" "+utente.optString("cognome"));

            datas.add(d);
        }

        // The adapter already wraps datas, so notifying it is enough once datas has been refilled.
        if(commentiListView.getAdapter() != null)
            ((SimpleAdapter) commentiListView.getAdapter()).notifyDataSetChanged();
        else {
            SimpleAdapter adapter = new SimpleAdapter(this,
                    datas,
                    R.layout.left_comment_item,
                    new String[]{"testo", "avatar", "comment_data"},
                    new int[]{R.id.text, R.id.avatar, R.id.comment_data}
            );
            adapter.setViewBinder(this);

            commentiListView.setAdapter(adapter);
            // The scroll listener is attached only once, together with the adapter, so paging
            // starts only after the first page is shown.
            contentScrollview.setScrollViewListener(this);
        }

        // Runs the bottom check right away, so when the comments are too short to scroll, the next
        // page is requested without waiting for a scroll.
        onScrollChanged(contentScrollview, 0, contentScrollview.getScrollY(), 0, contentScrollview.getScrollY());
        commentiListView.setVisibility(View.VISIBLE);
    }

    /**
     * Advances start by one page and fetches it, unless the end was reached or a request is still
     * running.
     */
    private void loadMore(){
        if(!endReached && !loading) {
            loading = true;
            start += Configuration.DEFAULT_LIST_LIMIT;
            loadCommenti();
        }
    }

    /**
     * Asks the server again with the current start and the reload flag; does nothing while another
     * request is in flight.
     */
    private void reload(){
        if(!loading){
            loading = true;
            reload = 1;
            loadCommenti();
        }
    }

    public void goBack(View v){
        onBackPressed();
    }

    public void goHome(View v){
        Intent goHome = new Intent(getApplicationContext(), HomeActivity.class);
        // CLEAR_TOP finishes any activities above an existing HomeActivity in the task instead of
        // stacking a new copy on top.
        goHome.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(goHome);
    }

    public void openSettings(View v){
        Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.push_alert_dialog);
        dialog.setTitle("Impostazioni");
        dialog.show();
    }

    /**
     * Item positions map to which: 0 is edit and 1 is cancel.
     */
    public void openSettingsEvento(View v){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setItems(new String[]{"Modifica regalo", "Annulla regalo"}, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if(which == 0)
                    modificaEvento();
                else if(which == 1)
                    annullaEvento();
            }
        });
        builder.setNegativeButton("Annulla", null);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Sends the latest regalo JSON, along with the class and category, to the edit screen;
     * onResume refreshes this screen on return.
     */
    private void modificaEvento(){
        Intent goCrea = new Intent(this, CreaRegaloActivity.class);
        goCrea.putExtra("categoria", categoria);
        goCrea.putExtra("classe", classe.toString());
        goCrea.putExtra("regalo", regalo.toString());
        startActivity(goCrea);
    }

    /**
     * Asks for confirmation; only the positive button calls the server.
     */
    private void annullaEvento(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Attenzione").setMessage("Sicuro di voler annullare il regalo?");
        builder.setPositiveButton("Si", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                confirmAnnullaEvento();
            }
        });
        builder.setNegativeButton("No", null);
        builder.create().show();
    }

    /**
     * The loader dialog is hidden on both success and failure; after a successful cancel, the
     * confirmation dialog's button leaves the screen.
     */
    private void confirmAnnullaEvento(){
        DialogUtils.getInstance().showLoader(this);
        HashMap<String, String> params = new HashMap<>();
        params.put("id_regalo", regalo.optString("id"));
        params.put("id_utente", loggedUser.optString("id"));

        RESTClient.doPostRequest(this, WebServices.WS_METHOD_REGALI_ANNULLA, params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                DialogUtils.getInstance().hideLoader();
                if(response.optInt("result") == 1) {
                    DialogUtils.getInstance().showGenericMessageWithTitle(DettaglioRegaloActivity.this,
                            "Annullato",
                            "Il regalo è stato annullato con successo",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    goBack(null);
                                }
                            });
                } else
                    DialogUtils.getInstance().showGenericErrorDialog(DettaglioRegaloActivity.this);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                DialogUtils.getInstance().hideLoader();
                DialogUtils.getInstance().showGenericErrorDialog(DettaglioRegaloActivity.this);
            }
        });
    }

    /**
     * Toggles the description between shown and removed from the layout.
     */
    public void showHideText(View v){
        if(text.getVisibility() == View.VISIBLE) {
            text.setVisibility(View.GONE);
        } else {
            text.setVisibility(View.VISIBLE);
        }
    }

    public void onTapNotPartecipa(View v){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Non partecipo");
        builder.setMessage("Confermi di non partecipare a questo regalo?");
        builder.setPositiveButton("Si", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                HashMap<String, String> params = new HashMap<>();
                params.put("id_utente", loggedUser.optString("id"));
                params.put("id_regalo", regalo.optString("id"));
                // -1 is the value this screen sends for declining; initContenuto shows only the
                // join button for it.
                params.put("partecipazione", "-1");

                sendPartecipazione(params);
            }
        });
        builder.setNegativeButton("Annulla", null);
        builder.create().show();
    }

    public void onTapPartecipa(View v){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Partecipo");
        builder.setMessage("Confermi di partecipare a questo regalo?");
        builder.setPositiveButton("Si", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                HashMap<String, String> params = new HashMap<>();
                params.put("id_utente", loggedUser.optString("id"));
                params.put("id_regalo", regalo.optString("id"));
                // 1 marks participation; the server's reply then shows only the withdraw button.
                params.put("partecipazione", "1");

                sendPartecipazione(params);
            }
        });
        builder.setNegativeButton("Annulla", null);
        builder.create().show();
    }

    /**
     * Posts the chosen participation, then replaces regalo with the server's updated object and
     * redraws the header.
     */
    private void sendPartecipazione(HashMap<String, String> params){
        DialogUtils.getInstance().showLoader(this);
        RESTClient.doPostRequest(this, WebServices.WS_METHOD_REGALI_PARTECIPA, params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                DialogUtils.getInstance().hideLoader();
                if(response.optInt("result") == 1){
                    regalo = response.optJSONObject("content");
                    initContenuto();
                } else {
                    DialogUtils.getInstance().showGenericErrorDialog(DettaglioRegaloActivity.this);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                DialogUtils.getInstance().hideLoader();
                DialogUtils.getInstance().showGenericErrorDialog(DettaglioRegaloActivity.this);
            }
        });
    }

    /**
     * JSONObject.isNull is also true for a missing key, so this check alone covers both absent and
     * null images.
     */
    public void showImage(View v){
        if(!regalo.isNull("immagine") && regalo.optString("immagine") != null)
            Configuration.openPhoto(this, regalo.optString("immagine"));
    }

    /**
     * Passes the whole current item JSON to the participants screen.
     */
    public void goPartecipanti(View v){
        Intent go = new Intent(this, PartecipantiActivity.class);
        go.putExtra("regalo", regalo.toString());
        startActivity(go);
    }

    /**
     * Called by the send button and, with a null view, by the keyboard's send action; blank or
     * whitespace-only text sends nothing.
     */
    public void inviaCommento(View v){
        String commento = scriviCommento.getText().toString().trim();

        if(commento.length() != 0){
            HashMap<String, String> params = new HashMap<>();
            params.put("id_regalo", regalo.optString("id"));
            params.put("id_utente", loggedUser.optString("id"));
            params.put("testo", commento);

            DialogUtils.getInstance().showLoader(DettaglioRegaloActivity.this);
            RESTClient.doPostRequest(this, WebServices.WS_METHOD_REGALI_INVIA_COMMENTO, params, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    DialogUtils.getInstance().hideLoader();
                    if(response.optInt("result") == 1) {
                        // A new comment may add to a list that had ended, so paging is re-enabled
                        // before the reload.
                        endReached = false;
                        reload();
                        scriviCommento.setText("");
                        InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                        // The keyboard is hidden through the focused view's window token, and only
                        // when an input is currently accepting text.
                        if(imm.isAcceptingText())
                            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                    } else {
                        DialogUtils.getInstance().showGenericErrorDialog(DettaglioRegaloActivity.this);
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    DialogUtils.getInstance().hideLoader();
                    DialogUtils.getInstance().showGenericErrorDialog(DettaglioRegaloActivity.this);
                }
            });
        }
    }

    /**
     * SimpleAdapter calls this for each mapped view; returning true means the view was bound here,
     * and false lets the adapter set text itself.
     */
    @Override
    public boolean setViewValue(View view, Object data,
                                String textRepresentation) {
        // textRepresentation is the adapter's string form of the avatar URL, used only when the
        // data is not null.
        if (view.getId() == R.id.avatar) {
            if(data == null) {
                // a recycled row may still be loading another user's photo
                Picasso.with(view.getContext()).cancelRequest((ImageView) view);
                ((ImageView) view).setImageResource(R.drawable.user_default_image);
                ((ImageView) view).setBackgroundResource(R.drawable.rounded_image);
            } else
                new LoadBitmapInView(textRepresentation, (RoundedImageView) view);
            return true;
        }
        // The text and date views are not avatars, so they get the adapter's default text binding.
        return false;
    }

    /**
     * Wraps one avatar load; constructing it starts the load, and no reference to it is kept.
     */
    private class LoadBitmapInView {
        public String imageUrl;
        public RoundedImageView imageView;

        public LoadBitmapInView(String imageUrl, RoundedImageView imageView) {
            this.imageUrl = imageUrl;
            this.imageView = imageView;
            load();
        }

        /**
         * Picasso shows the default avatar while loading and on failure, then fits and crops the
         * image to the view's size.
         */
        private void load() {
            Picasso.with(imageView.getContext())
                    .load(imageUrl)
                    .placeholder(R.drawable.user_default_image)
                    .error(R.drawable.user_default_image)
                    .fit()
                    .centerCrop()
                    .into(imageView);
        }
    }

    // Loads the next page of comments once the scroll view reaches the bottom
    @Override
    public void onScrollChanged(CustomScrollView scrollView, int x, int y, int oldx, int oldy) {
        // The last child's bottom is compared with the bottom edge of the visible area. A diff of
        // 0 or less means the view is scrolled fully down, or its content ends above the edge.
        View view = (View) scrollView.getChildAt(scrollView.getChildCount() - 1);
        int diff = (view.getBottom() - (scrollView.getHeight() + scrollView.getScrollY()));

        // Example: last child bottom 1500, view height 800, scrollY 700 gives diff 0 and a load;
        // at scrollY 650, diff is 50 and nothing happens.
        if (diff <= 0)
            loadMore();
    }
}
