/*
 * Shows one forum discussion with its paged comments, and lets the user comment on it, mark it as
 * a favourite, edit it or delete it. On every resume the discussion is fetched again and the
 * comments are either loaded from offset zero or refreshed. A comment page response appends raw
 * JSON objects to contents, and initCommenti then rebuilds the adapter rows in datas from the
 * whole list. When the scroll view reaches the bottom, loadMore asks for the next page. The start,
 * reload, loading and endReached fields are shared by these callbacks and must move together.
 */
package com.veldanex.schoolworld.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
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
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own row binder for the comment avatars and its own scroll listener for
 * loading more pages.
 */
public class DettaglioForumActivity extends BaseActivity implements SimpleAdapter.ViewBinder, CustomScrollView.ScrollViewListener {

    private ImageButton settingsEventoButton;
    private CustomTextView titleTextView;
    /**
     * Every comment object received so far, in order. It is null until the first comment page
     * arrives, and onResume uses that null to pick between the first load and a refresh.
     */
    private ArrayList<JSONObject> contents;
    /**
     * Row maps built from contents. The same list instance is kept for the life of the adapter,
     * because the SimpleAdapter holds a reference to it.
     */
    private ArrayList<HashMap<String, Object>> datas;
    /**
     * start is the offset sent for the current page, moved up and down in steps of
     * DEFAULT_LIST_LIMIT. reload is 1 only while a refresh request is in flight.
     */
    private int start = 0, reload = 0;
    /**
     * loading stops a second page request from starting while one is pending. endReached is set
     * once a page comes back shorter than the limit.
     */
    private boolean loading = false, endReached = false;

    private CustomTextView autore, text;
    private RoundedImageView image;
    private CustomEditText scriviCommento;
    private ContentLoadingProgressBar loader;
    private CustomScrollView contentScrollview;
    private ListView commentiListView;

    private JSONObject loggedUser, discussione, classe;
    private String categoria;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dettaglio_forum);

        loggedUser = UserManager.getUserData(this);

        CustomTextView navigatorTitle = (CustomTextView) findViewById(R.id.navigator_title);
        titleTextView = (CustomTextView) findViewById(R.id.titolo);
        loader = (ContentLoadingProgressBar) findViewById(R.id.loader);
        contentScrollview = (CustomScrollView) findViewById(R.id.content_scrollview);
        text = (CustomTextView) findViewById(R.id.text);
        commentiListView = (ListView) findViewById(R.id.commenti_listview);
        autore = (CustomTextView) findViewById(R.id.autore);
        image = (RoundedImageView) findViewById(R.id.ico_info);
        settingsEventoButton = (ImageButton) findViewById(R.id.ico_eye);

        scriviCommento = (CustomEditText) findViewById(R.id.commento);
        // The keyboard's send action posts the comment just like the send button. Returning true
        // consumes only that action.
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

        // Both extras are JSON strings, in the same shape modificaDiscussione later puts into the
        // edit screen's intent.
        try {
            discussione = new JSONObject(getIntent().getStringExtra("discussione"));
            classe = new JSONObject(getIntent().getStringExtra("classe"));
        } catch (JSONException e) {
        }

        navigatorTitle.setText("Discussioni " + classe.optString("classe") + " " + classe.optString("sezione"));
    }

    @Override
    protected void onResume() {
        // The discussion is refetched on every resume, so changes saved in the edit screen appear
        // when the user returns.
        super.onResume();
        loadContenuto();
        // On first entry the comments start at offset zero. On later resumes the list is refreshed
        // rather than appended to.
        if (contents == null) {
            loadCommenti();
        } else {
            reload();
        }
    }

    private void loadContenuto() {

        // classe is replaced by the class object nested in the current discussion, and that object
        // is what the edit screen receives.
        classe = discussione.optJSONObject("classe");

        HashMap<String, String> params = new HashMap<>();
        params.put("id_discussione", discussione.optString("id"));
        params.put("id_utente",loggedUser.optString("id"));
        RESTClient.doPostRequest(this, WebServices.WS_METHOD_FORUM_DETTAGLIO, params,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // The spinner is hidden on success, server failure and network error
                        // alike. The content area is made visible only on success.
                        loader.setVisibility(View.GONE);
                        if (response.optInt("result") == 1) {
                            // The server's copy replaces the local discussion, so later favourite,
                            // edit and delete actions use fresh fields.
                            discussione = response.optJSONObject("content");
                            initContenuto();
                            contentScrollview.setVisibility(View.VISIBLE);
                        } else {
                            DialogUtils.getInstance().showGenericErrorDialog(DettaglioForumActivity.this);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        loader.setVisibility(View.GONE);
                        DialogUtils.getInstance().showGenericErrorDialog(DettaglioForumActivity.this);
                    }
                });

    }

    /**
     * Sends the current offset, the reload flag and the page size. Callers set start or reload
     * before calling.
     */
    private void loadCommenti() {
        HashMap<String, String> params = new HashMap<>();
        params.put("id_discussione", discussione.optString("id"));
        params.put("start", "" + start);
        params.put("reload", "" + reload);
        params.put("limit", "" + Configuration.DEFAULT_LIST_LIMIT);
        RESTClient.doPostRequest(this, WebServices.WS_METHOD_FORUM_COMMENTI, params,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        // Cleared before the result check, so a response with a result other than
                        // 1 still frees the next request.
                        loading = false;

                        int result = response.optInt("result");

                        if (result == 1) {
                            JSONArray arrContent = response.optJSONArray("content");
                            // A refresh throws away the old comments and keeps only what this
                            // response returns.
                            if (contents == null || reload == 1) {
                                contents = new ArrayList<JSONObject>();
                            }
                            // A short page means there is nothing after it. For example, with a
                            // limit of 10, a page of 4 sets endReached and stops further scroll
                            // loads.
                            if (arrContent.length() < Configuration.DEFAULT_LIST_LIMIT)
                                endReached = true;

                            // An empty page past the first moves the offset back to the last page
                            // that had data. With a limit of 10, start 20 returning nothing
                            // becomes 10.
                            if(arrContent.length()==0&&start>0)
                                start-=Configuration.DEFAULT_LIST_LIMIT;

                            for (int i = 0; i < arrContent.length(); i++) {
                                JSONObject obj = arrContent.optJSONObject(i);
                                contents.add(obj);
                            }

                            // The flag goes back to 0 after one use, so later scroll loads append
                            // instead of replacing.
                            if (reload == 1) {
                                reload = 0;
                            }
                            initCommenti();
                        }
                    }
                },
                new Response.ErrorListener() {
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

    private void initContenuto() {
        // Fills the header from the discussion object and formats its creation time from the
        // server format to the day/month/year form.
        titleTextView.setText(discussione.optString("titolo"));

        text.setText(discussione.optString("testo"));

        JSONObject utente = discussione.optJSONObject("utente");

        // If the author object is missing or the date does not parse, the exception leaves the
        // author line as it was.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ITALIAN);
        try {
            SimpleDateFormat output = new SimpleDateFormat("dd/MM/yyyy 'alle' HH:mm", Locale.ITALIAN);
            Date dataPubblicazione = formatter.parse(discussione.optString("data_creazione"));

            String pubblicato = "Pubblicato da " + utente.optString("nome") + " " + utente.optString("cognome") + " il " + output.format(dataPubblicazione);

            autore.setText(pubblicato);

            //Bold the "Pubblicato da" prefix
            SpannableStringBuilder stringBuilder = new SpannableStringBuilder(autore.getText());
            // The span covers only the first "Pubblicato da".length() characters of the text, so
            // the name and date stay in the normal weight.
            stringBuilder.setSpan(new CustomTypefaceSpan("HelveticaNeue-Bold", Configuration.getBoldTypeface(this)), 0, "Pubblicato da".length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            autore.setText(stringBuilder);
        } catch (Exception e) {
        }

        // An image is requested only when the key exists and is not JSON null. Picasso fits and
        // crops it to the view.
        if (discussione.has("immagine") && !discussione.isNull("immagine") && discussione.optString("immagine") != null) {
            Picasso.with(this).load(discussione.optString("immagine")).fit().centerCrop().into(image);
        }

    }

    private void initCommenti() {

        // Each call rebuilds every row from contents. The list is cleared rather than replaced, so
        // the adapter, which keeps the original list, sees the new rows.
        if (datas == null) {
            datas = new ArrayList<HashMap<String, Object>>();
        } else {
            datas.clear();
        }

        for (JSONObject commento : contents) {

            JSONObject utente = commento.optJSONObject("utente");

            SimpleDateFormat inputformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ITALIAN);
            SimpleDateFormat outputformat = new SimpleDateFormat("dd/MM/yyyy 'alle' HH:mm", Locale.ITALIAN);

            String giorno_ora = "";
            try {
                String dataOra = commento.optString("data_creazione");
                // A missing or unparsable timestamp leaves giorno_ora empty, and the line then
                // reads with a blank date.
                giorno_ora = outputformat.format(inputformat.parse(dataOra));
            } catch (Exception e) {
            }

            HashMap<String, Object> d = new HashMap<String, Object>();
            d.put("testo", commento.optString("testo"));
            // A JSON-null avatar becomes a Java null, which setViewValue turns into the default
            // picture.
            d.put("avatar", !utente.isNull("avatarUrl") && utente.optString("avatarUrl") != null ? utente.optString("avatarUrl") : null);

            d.put("comment_data", "Pubblicato il " + giorno_ora + " da " + utente.optString("nome") + " " + utente.optString("cognome"));

            datas.add(d);

        }

        // After the first page the existing adapter is only notified. The adapter, its binder and
        // the scroll listener are created and registered once.
        if (commentiListView.getAdapter() != null) {
            ((SimpleAdapter) commentiListView.getAdapter()).notifyDataSetChanged();
        } else {
            SimpleAdapter adapter = new SimpleAdapter(this,
                    datas,
                    com.veldanex.schoolworld.R.layout.left_comment_item,
                    new String[]{"testo", "avatar", "comment_data"},
                    new int[]{R.id.text, R.id.avatar, R.id.comment_data});

            adapter.setViewBinder(DettaglioForumActivity.this);

            commentiListView.setAdapter(adapter);

            // The scroll listener is attached only after the first comment page exists, so
            // scrolling cannot trigger a page request before then.
            contentScrollview.setScrollViewListener(this);
        }
        commentiListView.setVisibility(View.VISIBLE);

        // Runs the bottom check right away, so a list too short to fill the screen still requests
        // the next page without any scroll.
        onScrollChanged(contentScrollview, 0, contentScrollview.getScrollY(), 0, contentScrollview.getScrollY());

    }

    /**
     * Advances the offset by one page and requests it. It does nothing once the end is reached or
     * while a request is pending.
     */
    private void loadMore() {
        if (!endReached && !loading) {
            loading = true;
            start += Configuration.DEFAULT_LIST_LIMIT;
            loadCommenti();
        }
    }

    /**
     * Asks the server to resend with reload set to 1, which makes the response replace contents.
     * It is skipped if a request is already pending.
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
        // With CLEAR_TOP, an existing home activity in the back stack is brought forward and the
        // activities above it are closed.
        Intent goHome = new Intent(getApplicationContext(), HomeActivity.class);
        goHome.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(goHome);
    }

    /**
     * The label shown depends on the current favourite flag. Only the author gets the edit and
     * delete entries, so indexes 1 and 2 exist only for them.
     */
    public void openSettingsForum(View v) {
        String[] items;
        String labelPreferiti = "Aggiungi ai preferiti";
        if (discussione.optBoolean("preferita"))
            labelPreferiti = "Rimuovi dai preferiti";

        // Author check compares the logged-in user's id with the discussion's id_utente as
        // integers.
        if (loggedUser.optInt("id") == discussione.optInt("id_utente")) {
            items = new String[]{labelPreferiti, "Modifica", "Elimina"};
        } else {
            items = new String[]{labelPreferiti};
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    aggiungiRimuoviPreferiti();
                } else if (which == 1) {
                    modificaDiscussione();
                } else if (which == 2) {
                    eliminaDiscussione();
                }
            }
        });
        builder.setNegativeButton("Annulla", null);
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    private void aggiungiRimuoviPreferiti() {
        // The endpoint is picked from the current favourite state, so the same menu entry toggles
        // it.
        String method = WebServices.WS_METHOD_FORUM_ADD_FAVORITE;
        if (discussione.optBoolean("preferita"))
            method = WebServices.WS_METHOD_FORUM_REMOVE_FAVORITE;

        DialogUtils.getInstance().showLoader(this);
        HashMap<String, String> params = new HashMap<>();
        params.put("id_discussione", discussione.optString("id"));
        params.put("id_utente", loggedUser.optString("id"));
        RESTClient.doPostRequest(this, method, params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                DialogUtils.getInstance().hideLoader();

                if (response.optInt("result") == 1) {
                    // The server's updated discussion replaces the local one, so the next menu
                    // shows the opposite label. The message shown follows the new flag.
                    discussione = response.optJSONObject("content");
                    if (discussione.optBoolean("preferita"))
                        DialogUtils.getInstance().showGenericMessageWithTitle(DettaglioForumActivity.this, "Aggiunta", "Discussione aggiunta ai preferiti", null);
                    else
                        DialogUtils.getInstance().showGenericMessageWithTitle(DettaglioForumActivity.this, "Rimossa", "Discussione rimossa dai preferiti", null);
                } else {
                    DialogUtils.getInstance().showGenericErrorDialog(DettaglioForumActivity.this);
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                DialogUtils.getInstance().hideLoader();
                DialogUtils.getInstance().showGenericErrorDialog(DettaglioForumActivity.this);
            }
        });
    }

    private void modificaDiscussione() {
        // Passes class and discussion as JSON strings. onResume refetches when the user comes
        // back.
        Intent goCrea = new Intent(DettaglioForumActivity.this,CreaDiscussioneActivity.class);
        goCrea.putExtra("classe", classe.toString());
        goCrea.putExtra("discussione",discussione.toString());
        startActivity(goCrea);
    }

    /**
     * Asks for confirmation first. Only "Si" sends the delete request.
     */
    private void eliminaDiscussione() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Attenzione").setMessage("Sicuro di voler eliminare questa discussione?");
        builder.setPositiveButton("Si", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                confirmDelete();
            }
        });
        builder.setNegativeButton("No", null);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void confirmDelete(){

        DialogUtils.getInstance().showLoader(this);
        HashMap<String, String> params = new HashMap<>();
        params.put("id_discussione", discussione.optString("id"));
        params.put("id_utente", loggedUser.optString("id"));
        RESTClient.doPostRequest(this, WebServices.WS_METHOD_FORUM_ELIMINA, params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                DialogUtils.getInstance().hideLoader();

                if (response.optInt("result") == 1) {
                    // After a successful delete, dismissing the message leaves the screen through
                    // the normal back handling.
                    DialogUtils.getInstance().showGenericMessageWithTitle(DettaglioForumActivity.this,"Eliminata!","La Discussione è stata eliminata con successo",new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            goBack(null);
                        }
                    });
                } else {
                    DialogUtils.getInstance().showGenericErrorDialog(DettaglioForumActivity.this);
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                DialogUtils.getInstance().hideLoader();
                DialogUtils.getInstance().showGenericErrorDialog(DettaglioForumActivity.this);
            }
        });
    }

    /**
     * Toggles the discussion body between visible and gone.
     */
    public void showHideText(View v) {
        if (text.getVisibility() == View.VISIBLE) {
            text.setVisibility(View.GONE);
        } else {
            text.setVisibility(View.VISIBLE);
        }
    }

    public void inviaCommento(View v) {
        // Input that is blank after trimming is ignored and nothing is sent. The View argument is
        // not read, so the keyboard action can pass null.
        String commento = scriviCommento.getText().toString().trim();
        if (commento.length() != 0) {

            HashMap<String, String> params = new HashMap<>();
            params.put("id_discussione", discussione.optString("id"));
            params.put("id_utente", loggedUser.optString("id"));
            params.put("testo", commento);

            DialogUtils.getInstance().showLoader(this);

            RESTClient.doPostRequest(this, WebServices.WS_METHOD_FORUM_INVIA_COMMENTO, params, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    DialogUtils.getInstance().hideLoader();

                    if (response.optInt("result") == 1) {
                        // endReached is cleared so the refresh and later scrolls can load again.
                        // If a page load is still pending, reload() does nothing.
                        endReached = false;
                        reload();

                        scriviCommento.setText("");

                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        // The keyboard is hidden only if it is currently accepting input.
                        if (imm.isAcceptingText()) {
                            imm.hideSoftInputFromWindow(getCurrentFocus()
                                            .getWindowToken(),
                                    0);
                        }

                    } else {
                        DialogUtils.getInstance().showGenericErrorDialog(DettaglioForumActivity.this);
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    DialogUtils.getInstance().hideLoader();
                    DialogUtils.getInstance().showGenericErrorDialog(DettaglioForumActivity.this);
                }
            });

        }

    }


    @Override
    public boolean setViewValue(View view, Object o, String s) {
        boolean ret = false;
        if (view.getId() == R.id.avatar) {
            if (o == null) {
                // a recycled row may still be loading another user's photo
                Picasso.with(view.getContext()).cancelRequest((ImageView) view);
                ((ImageView) view).setImageResource(R.drawable.user_default_image);
                ((ImageView) view).setBackgroundResource(R.drawable.rounded_image);
            } else {
                // s is the text form of the row value that SimpleAdapter passes along, here the
                // avatar URL.
                new LoadBitmapInView(s, (RoundedImageView) view);
            }
            ret = true;
        }
        return ret;
    }

    /**
     * Starts a Picasso load as soon as it is built. The object keeps no other work once the
     * request is handed off.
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
            // The default user image is shown while loading and stays if the download fails.
            Picasso.with(imageView.getContext())
                    .load(imageUrl)
                    .placeholder(R.drawable.user_default_image)
                    .error(R.drawable.user_default_image)
                    .fit().centerCrop()
                    .into(imageView);
        }
    }

    /**
     * Opens the discussion image full view only when the image field is not JSON null.
     */
    public void showImage(View v) {
        if (!discussione.isNull("immagine") && discussione.optString("immagine") != null) {
            Configuration.openPhoto(this, discussione.optString("immagine"));
        }
    }

    @Override
    public void onScrollChanged(CustomScrollView scrollView, int x, int y, int oldx, int oldy) {

        View view = (View) scrollView.getChildAt(scrollView.getChildCount() - 1);
        // The last child is the scroll content. A diff of zero or less means its bottom is at or
        // above the bottom of the visible area.
        int diff = (view.getBottom() - (scrollView.getHeight() + scrollView.getScrollY())); // Calculate the scrolldiff

        // For example, with a content bottom of 1500, a visible height of 800 and a scroll of 700,
        // diff is 0 and the next page is requested. loadMore's guards stop repeated calls while
        // scrolling stays at the bottom.
        if (diff <= 0) // the bottom has been reached
        {
            loadMore();
        }

    }
}
