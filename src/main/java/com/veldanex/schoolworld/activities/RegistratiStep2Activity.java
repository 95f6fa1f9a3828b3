/*
 * Sends the step-1 fields held in the static actualParams once both checkboxes are ticked; nothing
 * from this screen is added to the request. On success it stores the returned user and shows a
 * dialog that cannot be dismissed and leads to the home in a fresh task. On failure, error codes
 * 101 and 102 get their own messages and every other code gets the generic error. The loader shown
 * before the request is hidden in both callbacks.
 */
package com.veldanex.schoolworld.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.veldanex.schoolworld.R;
import com.veldanex.schoolworld.net.RESTClient;
import com.veldanex.schoolworld.net.WebServices;
import com.veldanex.schoolworld.utils.CustomCheckBox;
import com.veldanex.schoolworld.utils.DialogUtils;
import com.veldanex.schoolworld.utils.UserManager;

import java.util.Map;

import org.json.JSONObject;

/**
 * Second step of the registration: the user accepts the privacy notice and the terms, then the
 * data collected by RegistratiActivity is sent.
 */
public class RegistratiStep2Activity extends BaseActivity {

    /** The fields of step 1, set by RegistratiActivity before it starts this screen. */
    public static Map<String, String> actualParams;

    /**
     * Both this box and condizioniCheck must be ticked before anything is sent.
     */
    private CustomCheckBox privacyCheck;
    private CustomCheckBox condizioniCheck;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registrazione_step2);

        privacyCheck = (CustomCheckBox) findViewById(R.id.conferma_privacy);
        condizioniCheck = (CustomCheckBox) findViewById(R.id.conferma_condizioni);
    }

    public void goBack(View v) {
        onBackPressed();
    }

    public void onClickRegistrati(View v) {
        // If either box is unticked, a message is shown and no request is made.
        if (!privacyCheck.isChecked() || !condizioniCheck.isChecked()) {
            DialogUtils.getInstance().showGenericErrorDialogWithMessage(this, "Accettare l'informativa sulla privacy e le condizioni d'uso");
            return;
        }
        DialogUtils.getInstance().showLoader(this);
        // actualParams must already be filled by the previous step; it is sent as is.
        RESTClient.doPostRequest(this, WebServices.WS_METHOD_REGISTRAZIONE, actualParams, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                DialogUtils.getInstance().hideLoader();
                // Only result 1 counts as success; otherwise error_code picks the message.
                if (response.optInt("result") == 1) {
                    UserManager.setUserData(RegistratiStep2Activity.this, response.optJSONObject("content"));
                    showConfirmAlert();
                } else {
                    int error_code = response.optInt("error_code");
                    // An absent error_code reads as 0 and falls through to the generic error.
                    if (error_code == 101)
                        DialogUtils.getInstance().showGenericErrorDialogWithMessage(RegistratiStep2Activity.this, "Codice fiscale già presente");
                    else if (error_code == 102)
                        DialogUtils.getInstance().showGenericErrorDialogWithMessage(RegistratiStep2Activity.this, "Email già presente");
                    else
                        DialogUtils.getInstance().showGenericErrorDialog(RegistratiStep2Activity.this);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                DialogUtils.getInstance().hideLoader();
                DialogUtils.getInstance().showGenericErrorDialog(RegistratiStep2Activity.this);
            }
        });
    }

    private void showConfirmAlert() {
        // Since the dialog cannot be cancelled, the user can leave only through Ok, which opens
        // the home.
        new AlertDialog.Builder(this)
                .setTitle("Registrazione")
                .setMessage("Registrazione effettuata con successo.")
                .setCancelable(false)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // The new user is logged in: the registration screens are dropped and the
                        // home becomes the root.
                        Intent goHome = new Intent(getApplicationContext(), HomeActivity.class);
                        // NEW_TASK together with CLEAR_TASK clears the whole task, so back from
                        // the home cannot reach the registration or login screens.
                        goHome.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(goHome);
                    }
                })
                .create()
                .show();
    }
}
