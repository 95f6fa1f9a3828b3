/*
 * Shows one event of a class: its details, the viewer's participation, owner controls and a paged
 * list of comments that grows as the user scrolls. onCreate parses the "evento" and "classe"
 * intent extras as JSON; every onResume then asks the server for the event detail, whose reply
 * replaces evento and is drawn by initContenuto. onResume also loads the first comment page or
 * refreshes the comments. Paging state (start, reload, loading, endReached) is shared by
 * loadCommenti, loadMore, reload and onScrollChanged. initCommenti turns the fetched comments into
 * adapter rows and then checks the scroll position, so more pages are requested until the screen
 * is filled or the end is reached.
 */
package com.veldanex.schoolworld.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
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
import com.veldanex.schoolworld.utils.ExpandedListView;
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
 * Acts as the comment adapter's ViewBinder, so setViewValue can load avatars, and as the scroll
 * view's listener, which drives paging.
 */
public class DettaglioEventoActivity extends BaseActivity implements SimpleAdapter.ViewBinder, CustomScrollView.ScrollViewListener {

    private CustomTextView titleTextView;
    private ContentLoadingProgressBar loader;
    private CustomScrollView contentScrollview;
    private CustomTextView text;
    private RelativeLayout topBar;
    private ExpandedListView commentiListView;
    private CustomTextView titoloBox;
    private CustomTextView data;
    private CustomTextView luogo;

    private Button regaloButton;
    private Button partecipantiButton;

    private CustomTextView partecipaLabel;
    private ImageButton partecipaButton;
    private ImageButton nonPartecipaButton;

    private RoundedImageView image;

    private CustomEditText scriviCommento;
    private ImageButton settingsEventoButton;

    /**
     * Starts as the intent's JSON and is replaced by the server's "content" after a detail load or
     * a participation update; every request reads its "id" from here.
     */
    private JSONObject evento;
    /**
     * Taken from the intent, then overwritten by initContenuto with the event's nested "classe";
     * passed as a string to the activities opened from here.
     */
    private JSONObject classe;
    /**
     * Passed on unchanged to the edit-event, gift-detail and gift-creation screens.
     */
    private String categoria;
    private JSONObject loggedUser;
    /**
     * Backing list of the comment SimpleAdapter; it is cleared and refilled rather than replaced,
     * so the adapter keeps pointing at the same list.
     */
    private ArrayList<HashMap<String, Object>> datas;

    /**
     * Raw comment objects from every page loaded so far; null until the first successful comment
     * reply, and onResume uses that null to choose a first load over a refresh.
     */
    private ArrayList<JSONObject> contents;

    /**
     * Offset of the most recently requested page, moved in steps of DEFAULT_LIST_LIMIT.
     */
    private int start = 0;
    /**
     * 1 while a refresh is pending; it is sent to the server and makes the reply handler drop the
     * old comments before adding the new ones.
     */
    private int reload = 0;

    /**
     * Set by loadMore and reload before a request and cleared by both listeners, so those two
     * never start a request while one of theirs is pending.
     */
    private boolean loading = false;
    /**
     * Set when a page comes back shorter than the limit; loadMore does nothing while it is true,
     * and only a successfully posted comment clears it.
     */
    private boolean endReached = false;

    private CustomTextView ora;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dettaglio_evento);

        // Its "id" is sent as id_utente and compared with the event's id_utente to decide which
        // owner controls appear.
        loggedUser = UserManager.getUserData(this);

        CustomTextView navigatorTitle = (CustomTextView) findViewById(R.id.navigator_title);
        titleTextView = (CustomTextView) findViewById(R.id.titolo);
        loader = (ContentLoadingProgressBar) findViewById(R.id.loader);
        contentScrollview = (CustomScrollView) findViewById(R.id.content_scrollview);
        text = (CustomTextView) findViewById(R.id.text);
        topBar = (RelativeLayout) findViewById(R.id.top_bar);
        commentiListView = (ExpandedListView) findViewById(R.id.commenti_listview);
        titoloBox = (CustomTextView) findViewById(R.id.titolo_box);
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

        scriviCommento = (CustomEditText) findViewById(R.id.commento);
        // The keyboard's send action posts the comment just like the send button; returning true
        // consumes the action so the keyboard does not handle it again.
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

        // Both extras must hold JSON text; the title below and every request depend on these
        // objects.
        try {
            evento = new JSONObject(getIntent().getStringExtra("evento"));
            classe = new JSONObject(getIntent().getStringExtra("classe"));
        } catch (JSONException e) {}

        // The title uses the intent copy of the event because the server copy is not loaded yet;
        // for example classe 3 and sezione "B" on a non-birthday event gives "Eventi 3 B".
        if (evento.optString("tipo").equals("compleanno")) {
            navigatorTitle.setText("Compleanni " + classe.optString("classe") + " " + classe.optString("sezione"));
        } else {
            navigatorTitle.setText("Eventi " + classe.optString("classe") + " " + classe.optString("sezione"));
        }

        categoria = getIntent().getStringExtra("categoria");
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The detail is fetched again on every resume, so changes made on screens opened from here
        // (editing, gifts) show when the user comes back.
        loadContenuto();
        // The first resume loads page one from offset 0; later resumes refresh the comments that
        // were already loaded.
        if (contents == null) {
            loadCommenti();
        } else {
            reload();
        }
    }

    private void loadContenuto() {
        HashMap<String, String> params = new HashMap<>();
        params.put("id_evento", evento.optString("id"));
        params.put("id_utente", loggedUser.optString("id"));

        // On a result of 1 the server's event replaces evento, the header is redrawn and the top
        // bar and scroll view are made visible; the loader is hidden on every outcome.
        RESTClient.doPostRequest(DettaglioEventoActivity.this, WebServices.WS_METHOD_EVENTI_DETTAGLIO, params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                loader.setVisibility(View.GONE);

                if (response.optInt("result") == 1) {
                    evento = response.optJSONObject("content");
                    initContenuto();
                    topBar.setVisibility(View.VISIBLE);
                    contentScrollview.setVisibility(View.VISIBLE);
                } else {
                    DialogUtils.getInstance().showGenericErrorDialog(DettaglioEventoActivity.this);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                loader.setVisibility(View.GONE);
                DialogUtils.getInstance().showGenericErrorDialog(DettaglioEventoActivity.this);
            }
        });
    }

    /**
     * Sends the current offset, the reload flag and the page size; the reply either starts a new
     * list or appends to the existing one.
     */
    private void loadCommenti() {
        HashMap<String, String> params = new HashMap<>();
        params.put("id_evento", evento.optString("id"));
        params.put("start", start + "");
        params.put("reload", reload + "");
        params.put("limit", Configuration.DEFAULT_LIST_LIMIT + "");

        RESTClient.doPostRequest(DettaglioEventoActivity.this, WebServices.WS_METHOD_EVENTI_COMMENTI, params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                loading = false;

                int result = response.optInt("result");
                if (result == 1) {
                    JSONArray arrContent = response.optJSONArray("content");

                    // On a refresh the list is rebuilt from this reply alone, so it replaces
                    // everything loaded before.
                    if (contents == null || reload == 1) {
                        contents = new ArrayList<JSONObject>();
                    }

                    // A short page means there is nothing more; with a limit of 10 and 7 rows
                    // returned, endReached becomes true.
                    if (arrContent.length() < Configuration.DEFAULT_LIST_LIMIT) {
                        endReached = true;
                    }

                    // An empty page after loadMore advanced the offset moves it back, so start
                    // again names the last page that had rows; for example 20 goes back to 10.
                    if (arrContent.length() == 0 && start > 0) {
                        start = start - Configuration.DEFAULT_LIST_LIMIT;
                    }

                    for (int i = 0; i < arrContent.length(); i++) {
                        JSONObject obj = arrContent.optJSONObject(i);
                        contents.add(obj);
                    }

                    // Clears the refresh flag so that later loadMore pages are appended instead of
                    // replacing the list.
                    if (reload == 1) {
                        reload = 0;
                    }

                    // Any result other than 1 leaves contents and the list as they were.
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
     * Redraws the header views from evento; it runs after the detail load and after each
     * participation update.
     */
    private void initContenuto() {
        classe = evento.optJSONObject("classe");

        // Birthday events prefix the title with "Compleanno di".
        if (evento.optString("tipo").equals("compleanno")) {
            titleTextView.setText("Compleanno di " + evento.optString("titolo"));
        } else {
            titleTextView.setText(evento.optString("titolo"));
        }
        text.setText(evento.optString("descrizione"));

        String data_evento = evento.optString("data");
        String ora_evento = evento.optString("ora");

        // Date and time share one try block, so a date that fails to parse also leaves the time
        // line unchanged; a time such as "18:30:00" is shown as "18:30".
        try {
            SimpleDateFormat inputDateFormatter = new SimpleDateFormat("yyyy-MM-dd", Locale.ITALIAN);
            SimpleDateFormat outputDateFormatter = new SimpleDateFormat("dd/MM/yyyy", Locale.ITALIAN);
            data.setText("Data: " + outputDateFormatter.format(inputDateFormatter.parse(data_evento)));

            SpannableStringBuilder stringBuilder = new SpannableStringBuilder(data.getText());
            // "Data:" is five characters, so the span starts at the space and gives the light
            // typeface to the value only, while the label keeps the view's font.
            stringBuilder.setSpan(new CustomTypefaceSpan("HelveticaNeue-Light", Configuration.getLightTypeface(this)), 5, data.getText().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            data.setText(stringBuilder);

            SimpleDateFormat inputHourFormatter = new SimpleDateFormat("HH:mm:ss", Locale.ITALIAN);
            SimpleDateFormat outputHourFormatter = new SimpleDateFormat("HH:mm", Locale.ITALIAN);
            ora.setText("Orario: " + outputHourFormatter.format(inputHourFormatter.parse(ora_evento)));

            SpannableStringBuilder stringBuilder1 = new SpannableStringBuilder(ora.getText());
            // "Orario: " is eight characters including the space, so the light span starts at the
            // first character of the time.
            stringBuilder1.setSpan(new CustomTypefaceSpan("HelveticaNeue-Light", Configuration.getLightTypeface(this)), 8, ora.getText().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ora.setText(stringBuilder1);
        } catch (Exception e) {}

        luogo.setText("Luogo: " + evento.optString("luogo"));
        SpannableStringBuilder stringBuilder = new SpannableStringBuilder(luogo.getText());
        // "Luogo:" is six characters, so the span covers the space and the place name.
        stringBuilder.setSpan(new CustomTypefaceSpan("HelveticaNeue-Light", Configuration.getLightTypeface(this)), 6, luogo.getText().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        luogo.setText(stringBuilder);

        // The picture is loaded only when "immagine" exists and is not JSON null; fit and
        // centerCrop scale it to the view's size.
        if (!evento.has("immagine") || evento.isNull("immagine") || evento.optString("immagine") == null) {
        } else {
            Picasso.with(this).load(evento.optString("immagine")).fit().centerCrop().into(image);
        }

        // 0 shows both buttons; 1 shows only the "won't attend" button; any other value, such as
        // the -1 this screen sends, shows only the "attend" button, so the user can always switch.
        int partecipazione = evento.optInt("partecipazione");
        if (partecipazione == 0) {
            partecipaLabel.setText("Parteciperai all'evento?");
            nonPartecipaButton.setVisibility(View.VISIBLE);
            partecipaButton.setVisibility(View.VISIBLE);
        } else {
            if (partecipazione == 1) {
                partecipaLabel.setText("Partecipi all'evento");
                nonPartecipaButton.setVisibility(View.VISIBLE);
                partecipaButton.setVisibility(View.GONE);
            } else {
                partecipaLabel.setText("Non partecipi all'evento");
                nonPartecipaButton.setVisibility(View.GONE);
                partecipaButton.setVisibility(View.VISIBLE);
            }
        }

        // The gift button appears only on birthday events that someone other than the viewer
        // created.
        if (evento.optString("tipo").equals("compleanno") && evento.optInt("id_utente") != loggedUser.optInt("id")) {
            regaloButton.setVisibility(View.VISIBLE);
        } else {
            regaloButton.setVisibility(View.GONE);
        }

        // INVISIBLE rather than GONE keeps the icon's space in the layout for users who did not
        // create the event.
        if (evento.optInt("id_utente") == loggedUser.optInt("id")) {
            settingsEventoButton.setVisibility(View.VISIBLE);
        } else {
            settingsEventoButton.setVisibility(View.INVISIBLE);
        }

        // A cancelled event hides the participation and owner controls, overriding the choices
        // made above, and marks the box title in red.
        if (evento.optInt("annullato") == 1) {
            titoloBox.setText("EVENTO ANNULLATO");
            titoloBox.setTextColor(Color.RED);

            settingsEventoButton.setVisibility(View.GONE);
            partecipaButton.setVisibility(View.GONE);
            nonPartecipaButton.setVisibility(View.GONE);
            partecipaLabel.setVisibility(View.GONE);
        }
    }

    /**
     * Rebuilds every row from all loaded comments on each call, so the work grows with the number
     * of pages loaded.
     */
    private void initCommenti() {
        if (datas == null) {
            datas = new ArrayList<>();
        } else {
            datas.clear();
        }

        for (JSONObject commento : contents) {
            JSONObject utente = commento.optJSONObject("utente");

            SimpleDateFormat inputformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ITALIAN);
            SimpleDateFormat outputformat = new SimpleDateFormat("dd/MM/yyyy 'alle' HH:mm", Locale.ITALIAN);

            // If the timestamp fails to parse, giorno_ora stays empty and the row reads
            // "Pubblicato il  da" followed by the author's name.
            String dataOra = "";
            String giorno_ora = "";

            try {
                dataOra = commento.optString("data_creazione");
                giorno_ora = outputformat.format(inputformat.parse(dataOra));
            } catch (Exception e) {}

            HashMap<String, Object> d = new HashMap<>();
            d.put("testo", commento.optString("testo"));
            // A missing avatar is stored as null so that setViewValue shows the default picture.
            d.put("avatar", (utente.isNull("avatarUrl") || utente.optString("avatarUrl") == null) ? null : utente.optString("avatarUrl"));
            // Produces text such as "Pubblicato il dd/MM/yyyy alle HH:mm da Nome Cognome".
            d.put("comment_data", "Pubblicato il " + giorno_ora + " da " + utente.optString("nome") + " " + utente.optString("cognome"));
            datas.add(d);
        }

        // The adapter is created only once; later calls just notify it, since datas is the same
        // list object.
        if (commentiListView.getAdapter() != null) {
            ((SimpleAdapter) commentiListView.getAdapter()).notifyDataSetChanged();
        } else {
            SimpleAdapter adapter = new SimpleAdapter(this, datas, R.layout.left_comment_item,
                    new String[]{"testo", "avatar", "comment_data"},
                    new int[]{R.id.text, R.id.avatar, R.id.comment_data
                    });
            adapter.setViewBinder(this);
            commentiListView.setAdapter(adapter);

            // The scroll listener is registered only once the list exists, so scrolling cannot
            // start paging before the first page arrives.
            contentScrollview.setScrollViewListener(this);
        }

        // A scroll check with the current position: if the content does not fill the screen, diff
        // is at most 0 and the next page is requested right away, which repeats until the screen
        // is filled or endReached is set.
        onScrollChanged(contentScrollview, 0, contentScrollview.getScrollY(), 0, contentScrollview.getScrollY());

        commentiListView.setVisibility(View.VISIBLE);
    }

    /**
     * The offset moves forward before the request. An empty reply moves it back in loadCommenti,
     * a failed one in its error listener.
     */
    private void loadMore() {
        if (!endReached && !loading) {
            loading = true;

            start += Configuration.DEFAULT_LIST_LIMIT;
            loadCommenti();
        }
    }

    /**
     * A refresh keeps the current offset and relies on the reload flag; it is skipped if a page
     * request is still pending.
     */
    private void reload() {
        if (!loading) {
            loading = true;
            reload = 1;
            loadCommenti();
        }
    }

    public void goBack(View v) {
        onBackPressed();
    }

    public void goHome(View v) {
        Intent goHome = new Intent(getApplicationContext(), HomeActivity.class);
        // CLEAR_TOP finishes the activities above HomeActivity when it is already in the back
        // stack, instead of stacking a new copy on top.
        goHome.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(goHome);
    }

    public void openSettings(View v) {
        // A plain dialog with the push_alert_dialog layout and no handlers set here.
        Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.push_alert_dialog);
        dialog.setTitle("Impostazioni");
        dialog.show();
    }

    public void openSettingsEvento(View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String[] rows = {"Modifica evento", "Annulla evento"};
        // Item 0 opens the editor and item 1 asks for confirmation before cancelling the event.
        builder.setItems(rows, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    modificaEvento();
                } else if (which == 1) {
                    annullaEvento();
                }
            }
        });
        builder.setNegativeButton("Annulla", null);
        builder.create().show();
    }

    private void modificaEvento() {
        // Passes the current event and class as JSON text; when the user comes back, onResume
        // loads the edited event again.
        Intent goCrea = new Intent(this, CreaEventoActivity.class);
        goCrea.putExtra("categoria", categoria);
        goCrea.putExtra("classe", classe.toString());
        goCrea.putExtra("evento", evento.toString());
        startActivity(goCrea);
    }

    private void annullaEvento() {
        // The request is sent only after the user confirms with "Si".
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Attenzione").setMessage("Sicuro di voler annullare l'evento?");
        builder.setPositiveButton("Si", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                confirmAnnullaEvento();
            }
        });
        builder.setNegativeButton("No", null);
        builder.create().show();
    }

    private void confirmAnnullaEvento() {
        DialogUtils.getInstance().showLoader(this);

        HashMap<String, String> params = new HashMap<>();
        params.put("id_evento", evento.optString("id"));
        params.put("id_utente", loggedUser.optString("id"));

        // On success the confirmation dialog's button goes back through onBackPressed, leaving the
        // cancelled event's screen; on any failure only an error dialog is shown.
        RESTClient.doPostRequest(this, WebServices.WS_METHOD_EVENTI_ANNULLA, params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                DialogUtils.getInstance().hideLoader();

                if (response.optInt("result") == 1) {
                    DialogUtils.getInstance().showGenericMessageWithTitle(DettaglioEventoActivity.this, "Annullato", "L'evento è stato annullato con successo", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            goBack(null);
                        }
                    });
                } else {
                    DialogUtils.getInstance().showGenericErrorDialog(DettaglioEventoActivity.this);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                DialogUtils.getInstance().hideLoader();
                DialogUtils.getInstance().showGenericErrorDialog(DettaglioEventoActivity.this);
            }
        });
    }

    /**
     * Toggles the description between shown and removed from the layout.
     */
    public void showHideText(View v) {
        if (text.getVisibility() == View.VISIBLE) {
            text.setVisibility(View.GONE);
        } else {
            text.setVisibility(View.VISIBLE);
        }
    }

    public void onTapNotPartecipa(View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Non partecipo");
        builder.setMessage("Confermi di non partecipare a questo evento?");
        builder.setPositiveButton("Si", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("id_utente", loggedUser.optString("id"));
                params.put("id_evento", evento.optString("id"));
                // -1 is the "not attending" value that initContenuto shows with only the "attend"
                // button.
                params.put("partecipazione", "-1");

                sendPartecipazione(params);
            }
        });
        builder.setNegativeButton("Annulla", null);
        builder.create().show();
    }

    public void onTapPartecipa(View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Partecipo");
        builder.setMessage("Confermi di partecipare a questo evento?");
        builder.setPositiveButton("Si", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("id_utente", loggedUser.optString("id"));
                params.put("id_evento", evento.optString("id"));
                // 1 marks attendance, after which initContenuto shows only the "won't attend"
                // button.
                params.put("partecipazione", "1");

                sendPartecipazione(params);
            }
        });
        builder.setNegativeButton("Annulla", null);
        builder.create().show();
    }

    /**
     * The server replies with the updated event, which replaces evento and redraws the header so
     * the buttons match the new choice.
     */
    private void sendPartecipazione(HashMap<String, String> params) {
        DialogUtils.getInstance().showLoader(this);

        RESTClient.doPostRequest(this, WebServices.WS_METHOD_EVENTI_PARTECIPA, params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                DialogUtils.getInstance().hideLoader();

                if (response.optInt("result") == 1) {
                    evento = response.optJSONObject("content");
                    initContenuto();
                } else {
                    DialogUtils.getInstance().showGenericErrorDialog(DettaglioEventoActivity.this);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                DialogUtils.getInstance().hideLoader();
                DialogUtils.getInstance().showGenericErrorDialog(DettaglioEventoActivity.this);
            }
        });
    }

    /**
     * Called by the send button and by the keyboard's send action with a null view; text that is
     * empty after trimming sends nothing.
     */
    public void inviaCommento(View v) {
        String commento = scriviCommento.getText().toString().trim();

        if (commento.length() != 0) {
            HashMap<String, String> params = new HashMap<>();
            params.put("id_evento", evento.optString("id"));
            params.put("id_utente", loggedUser.optString("id"));
            params.put("testo", commento);

            DialogUtils.getInstance().showLoader(this);
            RESTClient.doPostRequest(DettaglioEventoActivity.this, WebServices.WS_METHOD_EVENTI_INVIA_COMMENTO, params, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    DialogUtils.getInstance().hideLoader();

                    if (response.optInt("result") == 1) {
                        // Clears endReached before the refresh so that paging works again now that
                        // the list has one more comment.
                        endReached = false;
                        reload();
                        scriviCommento.setText("");

                        // Hides the keyboard after a successful post, when it is accepting text.
                        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (imm.isAcceptingText()) {
                            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                        }
                    } else {
                        DialogUtils.getInstance().showGenericErrorDialog(DettaglioEventoActivity.this);
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    DialogUtils.getInstance().hideLoader();
                    DialogUtils.getInstance().showGenericErrorDialog(DettaglioEventoActivity.this);
                }
            });
        }
    }

    @Override
    public boolean setViewValue(View view, Object o, String s) {
        boolean result = false;

        if (view.getId() == R.id.avatar) {
            if (o == null) {
                // a recycled row may still be loading another user's photo
                Picasso.with(view.getContext()).cancelRequest((ImageView) view);
                ((ImageView) view).setImageResource(R.drawable.user_default_image);
                ((ImageView) view).setBackgroundResource(R.drawable.rounded_image);
            } else {
                // s is the adapter's text form of the avatar URL; the constructor starts the load
                // at once, so the object is not needed afterwards.
                LoadBitmapInView loadAvatarBackground = new LoadBitmapInView(s, (RoundedImageView) view);
            }

            result = true;
        }

        return result;
    }

    /**
     * Holds one avatar URL and its target view and starts a Picasso load when created, showing the
     * default picture while loading and on failure.
     */
    private class LoadBitmapInView {
        public String imageUrl;
        public RoundedImageView imageView;

        public LoadBitmapInView(String imageUrl, RoundedImageView imageView) {
            this.imageUrl = imageUrl;
            this.imageView = imageView;

            load();
        }

        private void load() {
            Picasso.with(imageView.getContext()).load(imageUrl).placeholder(R.drawable.user_default_image).error(R.drawable.user_default_image).fit().centerCrop().into(imageView);
        }
    }

    /**
     * Opens the full photo only when the event has a non-null "immagine".
     */
    public void showImage(View v) {
        if (!evento.has("immagine") || evento.isNull("immagine") || evento.optString("immagine") == null) {
        } else {
            Configuration.openPhoto(this, evento.optString("immagine"));
        }
    }

    public void goPartecipanti(View v) {
        // The participants screen gets the current event as JSON text.
        Intent go = new Intent(this, PartecipantiActivity.class);
        go.putExtra("evento", evento.toString());
        startActivity(go);
    }

    public void onTapRegalo(View v) {
        // With no gift object, the user is offered to create one; otherwise the gift detail opens
        // with that gift and the class.
        if (!evento.has("regalo") || evento.isNull("regalo") || evento.optJSONObject("regalo") == null) {
            showAlertCreaRegalo();
        } else {
            Intent goDetail = new Intent(this, DettaglioRegaloActivity.class);
            goDetail.putExtra("categoria", categoria);
            goDetail.putExtra("regalo", evento.optJSONObject("regalo").toString());
            goDetail.putExtra("classe", classe.toString());
            startActivity(goDetail);
        }
    }

    private void showAlertCreaRegalo() {
        // Confirming opens gift creation with the current category, class and event.
        new AlertDialog.Builder(this).setTitle("Attenzione").setMessage("Non è stato creato ancora il regalo per l'evento, vuoi crearlo? Il creatore del compleanno non vedrà questo regalo.").setPositiveButton("Si", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                Intent goCrea = new Intent(DettaglioEventoActivity.this, CreaRegaloActivity.class);
                goCrea.putExtra("categoria", categoria);
                goCrea.putExtra("classe", classe.toString());
                goCrea.putExtra("evento", evento.toString());
                startActivity(goCrea);
            }
        }).setNegativeButton("No", null).create().show();
    }

    @Override
    public void onScrollChanged(CustomScrollView scrollView, int x, int y, int oldx, int oldy) {
        // The last child of the scroll view holds the content; diff is the distance from the
        // visible bottom to that child's bottom, for example 2000 − (800 + 1200) = 0, which
        // triggers loadMore.
        View view = scrollView.getChildAt(scrollView.getChildCount() - 1);
        int diff = (view.getBottom() - (scrollView.getHeight() + scrollView.getScrollY()));

        // bottom of the content reached, or the content ends above it: fetch the next page
        if (diff <= 0) {
            loadMore();
        }
    }
}
