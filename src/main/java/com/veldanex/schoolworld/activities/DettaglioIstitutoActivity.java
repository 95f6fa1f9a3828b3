/*
 * Shows one school's details from a JSON object passed in the launching Intent as the "istituto"
 * string extra, and offers call, map, e-mail and removal actions on it. onCreate binds the text
 * views, parses the extra into the istituto field and fills the views through initData. Each
 * action handler reads that same field again. Calling shows the number in a dialog before chiama
 * places the call. Removal asks for confirmation, posts the user id and school code to the server,
 * unregisters the school's push topics on success and then returns to HomeActivity.
 */
package com.veldanex.schoolworld.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.veldanex.schoolworld.R;
import com.veldanex.schoolworld.net.RESTClient;
import com.veldanex.schoolworld.net.WebServices;
import com.veldanex.schoolworld.utils.CustomTextView;
import com.veldanex.schoolworld.utils.DialogUtils;
import com.veldanex.schoolworld.utils.PushManager;
import com.veldanex.schoolworld.utils.UserManager;

import java.net.URLEncoder;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class DettaglioIstitutoActivity extends BaseActivity {

    /**
     * Bound once in onCreate and written only by initData.
     */
    private CustomTextView navigatorTitle, nomeIstituto, tipoScuola, stataleLabel,
            indirizzo, codiceScuola, preside, vicePreside, telefoni, faxMail;
    /**
     * Shared by initData and every action handler; it is assigned only in onCreate.
     */
    private JSONObject istituto;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dettaglio_istituto);

        navigatorTitle = (CustomTextView) findViewById(R.id.navigator_title);
        nomeIstituto = (CustomTextView) findViewById(R.id.nome_istituto);
        tipoScuola = (CustomTextView) findViewById(R.id.tipo_scuola);
        stataleLabel = (CustomTextView) findViewById(R.id.statale);
        indirizzo = (CustomTextView) findViewById(R.id.indirizzo);
        codiceScuola = (CustomTextView) findViewById(R.id.codice_scuola);
        preside = (CustomTextView) findViewById(R.id.preside);
        vicePreside = (CustomTextView) findViewById(R.id.vicepreside);
        telefoni = (CustomTextView) findViewById(R.id.telefoni);
        faxMail = (CustomTextView) findViewById(R.id.fax_mail);

        // The extra carries the whole school record as a JSON-encoded string.
        String datiIstituto = getIntent().getStringExtra("istituto");

        // If parsing fails, the JSONException is swallowed, initData does not run and the views
        // keep their layout text.
        try {
            istituto = new JSONObject(datiIstituto);
            initData();
        } catch (JSONException e) {}
    }

    private void initData() {
        navigatorTitle.setText(istituto.optString("denominazione"));
        codiceScuola.setText("Cod.Mecc.: " + istituto.optString("codice_scuola"));

        // isNull is true for both a missing key and a JSON null, which yields null here. An empty
        // string passes the check but fails the length test below, so the view keeps its layout
        // text.
        String presideVal = istituto.isNull("preside") ? null : istituto.optString("preside", "-");
        String vicePresideVal = istituto.isNull("vicepreside") ? null : istituto.optString("vicepreside", "-");

        if(presideVal != null && presideVal.length() > 0) {
            preside.setText(presideVal);
        }

        if(vicePresideVal != null && vicePresideVal.length() > 0) {
            vicePreside.setText(vicePresideVal);
        }

        String tel1 = istituto.isNull("telefono") ? null : istituto.optString("telefono");
        String telFooter = "";

        // With telefono "555" and cod_istituto_principale "ABC" this gives "Tel 555 - Cod.
        // Princ.ABC". Without a phone it gives "Cod. Princ. ABC".
        if(tel1 != null) {
            telFooter = telFooter.concat("Tel ")
                    .concat(tel1)
                    .concat(" - Cod. Princ.")
                    .concat(istituto.optString("cod_istituto_principale"));
        } else {
            telFooter = telFooter.concat("Cod. Princ. ")
                    .concat(istituto.optString("cod_istituto_principale"));
        }

        telefoni.setText(telFooter);

        String fax = istituto.isNull("fax") ? null : istituto.optString("fax", "-");
        String email = istituto.isNull("email") ? null : istituto.optString("email", "-");

        // There are four cases: fax and mail, fax only, mail only, or "-". An empty fax string
        // falls through to the mail-only case, while an empty e-mail still counts as present.
        if(fax != null && fax.length() > 0) {
            if(email != null) faxMail.setText("Fax " + fax + " - Mail " + email);
            else faxMail.setText("Fax " + fax);
        } else if(email != null) {
            faxMail.setText("Mail " + email);
        } else {
            faxMail.setText("-");
        }

        // The type label comes from the nested desTipoScuola object. The state/non-state label
        // comes from tipoScuola.
        JSONObject tipo = istituto.optJSONObject("desTipoScuola");
        tipoScuola.setText(tipo.optString("DescrTipoScuola"));

        JSONObject desTipo = istituto.optJSONObject("tipoScuola");
        stataleLabel.setText(desTipo.optString("DescrScuola"));

        JSONObject comune = istituto.optJSONObject("relatedComune");
        // This view shows the municipality name from relatedComune; the school's name goes into
        // the navigator title.
        nomeIstituto.setText(comune.optString("Comune"));

        // This builds two lines, for example "Via Roma 1" then "00100 Roma (RM)", with CAP, Comune
        // and Provincia from relatedComune.
        indirizzo.setText(istituto.optString("indirizzo")
                .concat("\n")
                .concat(comune.optString("CAP"))
                .concat(" ")
                .concat(comune.optString("Comune"))
                .concat(" (")
                .concat(comune.optString("Provincia"))
                .concat(")"));
    }

    /**
     * Picks telefono first and falls back to telefono2. The chosen number is only displayed here;
     * the call itself happens in chiama after the user confirms.
     */
    public void onClickChiama(View v) {
        String tel1 = istituto.isNull("telefono") ? null : istituto.optString("telefono");
        String tel2 = istituto.isNull("telefono2") ? null : istituto.optString("telefono2");
        String tel  = tel1 != null ? tel1 : tel2 != null ? tel2 : null;

        if(tel != null) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(DettaglioIstitutoActivity.this);
            builder.setTitle(null);
            builder.setMessage(tel);
            builder.setPositiveButton("Chiama", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    chiama();
                }
            });
            builder.setNegativeButton("Annulla", null);
            builder.create().show();
        } else {
            DialogUtils.getInstance().showGenericErrorDialogWithMessage(this, "La scuola non ha un numero di telefono");
        }
    }

    /**
     * Repeats the same telefono/telefono2 choice as onClickChiama, so the number called matches
     * the one shown.
     */
    private void chiama() {
        String tel1 = istituto.isNull("telefono") ? null : istituto.optString("telefono");
        String tel2 = istituto.isNull("telefono2") ? null : istituto.optString("telefono2");

        String tel  = tel1 != null ? tel1 : tel2 != null ? tel2 : null;

        if(tel != null) {
            try {
                Intent callIntent = new Intent(Intent.ACTION_CALL);
                callIntent.setData(Uri.parse("tel:".concat(tel)));
                // ACTION_CALL is started only when CALL_PHONE is already granted. Otherwise the
                // method ends without calling and without requesting the permission.
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE)
                        == PackageManager.PERMISSION_GRANTED) {
                    startActivity(callIntent);
                }
            } catch (android.content.ActivityNotFoundException ex) {}
        }
    }

    /**
     * Uses the top-level "comune" key rather than relatedComune. The address is URL-encoded into a
     * geo:0,0?q= query so a maps app searches for it as text.
     */
    public void onClickMappa(View v) {
        String address = istituto.optString("indirizzo").concat(" ".concat(istituto.optString("comune")));
        try {
            Intent navigatorIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format("geo:0,0?q=%s",
                    URLEncoder.encode(address, "UTF-8"))));
            startActivity(navigatorIntent);
        } catch(Exception e) {}
    }

    public void onClickEmail(View v) {
        // As in initData, a present but empty e-mail is still treated as an address.
        String email = istituto.isNull("email") ? null : istituto.optString("email", "-");
        if(email != null) {
            // The message/rfc822 type lets the chooser offer e-mail apps, with the address
            // prefilled as the recipient.
            Intent i = new Intent(Intent.ACTION_SEND);
            i.setType("message/rfc822");
            i.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
            try {
                startActivity(Intent.createChooser(i, "Invia e-mail"));
            } catch (android.content.ActivityNotFoundException ex) {}
        } else {
            DialogUtils.getInstance().showGenericErrorDialogWithMessage(this, "La scuola non ha specificato un'e-mail");
        }
    }

    public void goBack(View v) {
        onBackPressed();
    }

    /**
     * The View argument is unused, so confirmRimuovi can pass null.
     */
    public void goHome(View v) {
        Intent goHome = new Intent(getApplicationContext(), HomeActivity.class);
        // With CLEAR_TOP, if HomeActivity is already in the back stack, the activities above it,
        // including this one, are finished.
        goHome.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(goHome);
    }

    public void onClickRimuovi(View v) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(DettaglioIstitutoActivity.this);
        builder.setTitle("Rimuovi scuola");
        builder.setMessage("Sei sicuro di voler rimuovere questa scuola?");
        builder.setPositiveButton("Si", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                removeIstituto();
            }
        });
        builder.setNegativeButton("Annulla", null);
        builder.create().show();
    }

    /**
     * The loader shown here is hidden in both the success and the error callbacks, so it never
     * stays on screen once the request finishes.
     */
    private void removeIstituto() {
        DialogUtils.getInstance().showLoader(this);

        JSONObject loggedUser = UserManager.getUserData(this);

        HashMap<String, String> params = new HashMap<>();
        // The server identifies the link to remove by the logged-in user's id together with the
        // school code.
        params.put("id_utente", loggedUser.optString("id"));
        params.put("codice_scuola",istituto.optString("codice_scuola"));

        RESTClient.doPostRequest(this,
                WebServices.WS_METHOD_RIMUOVI_ISTITUTO,
                params,
                new Response.Listener<JSONObject>() {
                    public void onResponse(JSONObject response) {
                        DialogUtils.getInstance().hideLoader();
                        // Only result == 1 counts as success. On success, the response's content
                        // array and the school code go to PushManager before the confirmation is
                        // shown.
                        if (response.optInt("result") == 1) {
                            PushManager.unregisterIstituto(istituto.optString("codice_scuola"),
                                    response.optJSONArray("content"));

                            confirmRimuovi();
                        } else {
                            DialogUtils.getInstance().showGenericErrorDialog(DettaglioIstitutoActivity.this);
                        }
                    }
                },
                new Response.ErrorListener() {
                    public void onErrorResponse(VolleyError error) {
                        DialogUtils.getInstance().hideLoader();
                        DialogUtils.getInstance().showGenericErrorDialog(DettaglioIstitutoActivity.this);
                    }
                });
    }

    /**
     * The only exit from the success dialog's button is a return to HomeActivity.
     */
    private void confirmRimuovi() {
        DialogUtils.getInstance().showGenericMessageWithTitle(this,
                "Rimuovi scuola",
                "Scuola rimossa con successo.",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        goHome(null);
                    }
                });
    }
}
