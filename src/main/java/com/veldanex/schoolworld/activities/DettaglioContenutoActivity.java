/*
 * Shows one content item fetched from the server for the logged-in user and lets the user confirm
 * they have read it. onCreate reads the category, the school JSON and the content id from the
 * launching intent. loadContenuto then posts these, with the user id, to the content-detail
 * service. On a result of 1 it stores the returned object and calls initContenuto, which fills in
 * the title, text, read state, cancelled banner and up to three attachment rows. Read confirmation
 * passes through a yes/no dialog, after which confirmLettura posts to the read service; it reads
 * contenuto, which only a successful detail load sets.
 */
package com.veldanex.schoolworld.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.veldanex.schoolworld.R;
import com.veldanex.schoolworld.net.RESTClient;
import com.veldanex.schoolworld.net.WebServices;
import com.veldanex.schoolworld.utils.CustomButton;
import com.veldanex.schoolworld.utils.CustomTextView;
import com.veldanex.schoolworld.utils.DialogUtils;
import com.veldanex.schoolworld.utils.UserManager;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class DettaglioContenutoActivity extends BaseActivity {


    /**
     * Spinner shown while the detail request runs; both the success and error callbacks of
     * loadContenuto hide it.
     */
    private ContentLoadingProgressBar loader;

    private ScrollView contentScrollview;

    private CustomTextView titleTextView;
    private CustomTextView text;
    private LinearLayout allegatiContainer;

    /**
     * topBar and contentScrollview are made visible only after a successful detail response.
     */
    private RelativeLayout topBar;

    /**
     * Id from the "id_contenuto" extra; it falls back to 0 when the extra is absent.
     */
    private int idContenuto;

    private JSONObject loggedUser;
    /**
     * Content object from the detail response; it stays null until loadContenuto gets a result of
     * 1.
     */
    private JSONObject contenuto;
    /**
     * School data parsed from the "istituto" extra; its codice_scuola is sent with both requests.
     */
    private JSONObject istituto;

    private CustomButton confermaLetturaButton;
    private CustomTextView letturaConfermata;
    private CustomTextView titoloBox;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dettaglio_contenuto);


        // Its "id" identifies the user to the server in both requests.
        loggedUser  = UserManager.getUserData(this);

        CustomTextView navigatorTitle = (CustomTextView) findViewById(R.id.navigator_title);
        titleTextView = (CustomTextView) findViewById(R.id.titolo);
        loader = (ContentLoadingProgressBar) findViewById(R.id.loader);
        contentScrollview = (ScrollView) findViewById(R.id.content_scrollview);
        text = (CustomTextView) findViewById(R.id.text);
        topBar = (RelativeLayout) findViewById(R.id.top_bar);

        allegatiContainer = (LinearLayout) findViewById(R.id.container_allegati);

        letturaConfermata = (CustomTextView) findViewById(R.id.confermata_lettura);
        confermaLetturaButton = (CustomButton) findViewById(R.id.button_conferma_lettura);
        titoloBox = (CustomTextView) findViewById(R.id.titolo_box);


        // Used only as the navigator title.
        String categoria = getIntent().getStringExtra("categoria");

        {
            // If the extra is not valid JSON, the parse error is ignored and istituto is not
            // assigned here.
            try {

                istituto = new JSONObject(getIntent().getStringExtra("istituto"));
            } catch (JSONException e) {

            }
        }

        navigatorTitle.setText(categoria);
        idContenuto = getIntent().getIntExtra("id_contenuto",0);
        // The views are filled in by the response callback, not by this call.
        loadContenuto();
    }

    private void loadContenuto(){
        HashMap<String,String> params = new HashMap<String, String>();
        params.put("id",idContenuto+ "");
        // The user id goes through optInt here, so a missing id is sent as "0". confirmLettura
        // uses optString instead, which gives "" for a missing id.
        params.put("utente",loggedUser.optInt("id")+"");
        params.put("codice_scuola",istituto.optString("codice_scuola"));

        RESTClient.doPostRequest(DettaglioContenutoActivity.this, WebServices.WS_METHOD_CONTENT_DETAIL, params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                loader.setVisibility(View.GONE);
                // Only a result of 1 counts as success. Any other value, including a missing key
                // (optInt gives 0), shows the generic error and leaves the content views hidden.
                if(jsonObject.optInt("result") == 1){

                    contenuto = jsonObject.optJSONObject("content");
                    initContenuto();
                    topBar.setVisibility(View.VISIBLE);
                    contentScrollview.setVisibility(View.VISIBLE);


                } else{
                    DialogUtils.getInstance().showGenericErrorDialog(DettaglioContenutoActivity.this);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                loader.setVisibility(View.GONE);
                DialogUtils.getInstance().showGenericErrorDialog(DettaglioContenutoActivity.this);
            }
        });
    }


    private void initContenuto(){
        titleTextView.setText(contenuto.optString("titolo"));
        text.setText(contenuto.optString("testo"));
        // True means the user already confirmed, so the button is swapped for the confirmed label.
        // Otherwise the visibility set by the layout stands.
        if(contenuto.optBoolean("visualizzato")){
            confermaLetturaButton.setVisibility(View.GONE);
            letturaConfermata.setVisibility(View.VISIBLE);
        }

        // A value of 1 replaces the box header with a red cancelled banner.
        if(contenuto.optInt("annullato") == 1){
            titoloBox.setText("CONTENUTO ANNULLATO");
            titoloBox.setTextColor(Color.RED);
        }

        LayoutInflater inflater = getLayoutInflater();
        // Checks the fixed keys allegato1 to allegato3 in order. A row is added only when the key
        // is present, not JSON null and non-empty. For example, a non-empty allegato2 with no
        // testo_allegato2 yields a single row labelled "Allegato 2".
        for(int i = 1; i <= 3; i++){
            String keyAllegato = "allegato"+i;
            if(!contenuto.isNull(keyAllegato) && contenuto.optString(keyAllegato).length() > 0) {
                // Inflated with a null parent, so the row's root layout parameters from XML are
                // not applied until addView gives it defaults.
                View allegatoView = inflater.inflate(R.layout.allegato_list_item,null);
                // Each row gets its own listener holding that attachment's raw string.
                allegatoView.setOnClickListener(new OnClickAllegato(contenuto.optString(keyAllegato)));
                CustomTextView title = (CustomTextView) allegatoView.findViewById(R.id.title);
                String keyTesto = "testo_allegato"+i;

                // Uses the attachment's caption when there is one; otherwise it falls back to a
                // numbered label.
                if(!contenuto.isNull(keyTesto) && contenuto.optString(keyTesto).length() > 0){
                    title.setText(contenuto.optString(keyTesto));
                } else{
                    title.setText("Allegato "+i);
                }
                allegatiContainer.addView(allegatoView);
            }
        }
    }


    public void goBack(View v){
        onBackPressed();
    }

    public void goHome(View v){
        Intent goHome = new Intent(getApplicationContext(),HomeActivity.class);
        // With CLEAR_TOP, if a HomeActivity is already in the task, the activities above it are
        // finished instead of a new home being stacked on top.
        goHome.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(goHome);
    }

    public void openSettings(View v){
        // Only displays the push_alert_dialog layout; no listeners are attached to it here.
        Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.push_alert_dialog);
        dialog.setTitle("Impostazioni");
        dialog.show();
    }

    public void showHideText(View v){

        // Each call flips the body text between visible and gone, so the scroll content collapses
        // to the header when hidden.
        if(text.getVisibility() == View.VISIBLE){
            text.setVisibility(View.GONE);
        } else{
            text.setVisibility(View.VISIBLE);
        }

    }

    public void onClickConferma(View v){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Conferma lettura");
        builder.setMessage("Sei sicuro di voler confermare che hai letto?");
        // Only "Si" sends the request. "Annulla" has a null listener, so it just closes the
        // dialog.
        builder.setPositiveButton("Si", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                confirmLettura();
            }
        });
        builder.setNegativeButton("Annulla",null);

        builder.create().show();
    }

    private void confirmLettura(){
        HashMap<String,String> params = new HashMap<String, String>();
        // Uses the id returned by the server rather than idContenuto from the intent.
        params.put("id",contenuto.optString("id"));
        params.put("utente",loggedUser.optString("id"));
        params.put("codice_scuola",istituto.optString("codice_scuola"));
        // A loader dialog covers the screen until a callback hides it; both outcomes call
        // hideLoader before anything else.
        DialogUtils.getInstance().showLoader(this);
        RESTClient.doPostRequest(DettaglioContenutoActivity.this, WebServices.WS_METHOD_CONTENT_READ, params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                DialogUtils.getInstance().hideLoader();
                // On success the same button-to-label swap as initContenuto's visualizzato case is
                // applied locally, without reloading the content.
                if(jsonObject.optInt("result") == 1){
                    confermaLetturaButton.setVisibility(View.GONE);
                    letturaConfermata.setVisibility(View.VISIBLE);
                } else{
                    DialogUtils.getInstance().showGenericErrorDialog(DettaglioContenutoActivity.this);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                DialogUtils.getInstance().hideLoader();
                DialogUtils.getInstance().showGenericErrorDialog(DettaglioContenutoActivity.this);
            }
        });
    }



    /**
     * Click handler for one attachment row; the URI is built from the stored string only when the
     * row is clicked.
     */
    private class OnClickAllegato implements View.OnClickListener {

        private String allegatoUrl;

        public OnClickAllegato(String allegato){

            allegatoUrl = allegato;

        }
        @Override
        public void onClick(View view) {

            // Uri.parse does not validate. If no app can handle the URI, the user is told.
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(allegatoUrl));
            try {
                startActivity(browserIntent);
            } catch (ActivityNotFoundException e) {
                DialogUtils.getInstance().showGenericErrorDialogWithMessage(DettaglioContenutoActivity.this, "Nessuna app può aprire questo allegato");
            }

        }
    }
}
