/*
 * Asks for the registration e-mail and posts it to the password recovery service. On success it
 * shows a confirmation dialog that closes the screen. Otherwise it shows an error message chosen
 * by the server's reply.
 */
package com.veldanex.schoolworld.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.veldanex.schoolworld.R;
import com.veldanex.schoolworld.net.RESTClient;
import com.veldanex.schoolworld.net.WebServices;
import com.veldanex.schoolworld.utils.CustomEditText;
import com.veldanex.schoolworld.utils.DialogUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class RecuperaPasswordActivity extends BaseActivity {

    private CustomEditText emailEditText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recupera_password);

        emailEditText = (CustomEditText) findViewById(R.id.username);

    }





    /* OnClick */
    public void onClickRecupera(View v) {
        // Surrounding spaces are trimmed, so an input of only spaces counts as empty.
        String email = emailEditText.getText().toString().trim();
        if(email.length()==0){
            // Empty input is rejected here, and no request is made.
            DialogUtils.getInstance().showGenericErrorDialogWithMessage(this, "Inserire l'e-mail di registrazione");
        }else{
            DialogUtils.getInstance().showLoader(this);
            Map<String, String> params = new HashMap<String, String>();
            params.put("email", email);
            RESTClient.doPostRequest(this, WebServices.WS_METHOD_RECUPERA_PWD, params,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            DialogUtils.getInstance().hideLoader();
                            // A missing "result" defaults to 0, which is failure. Success is
                            // checked before error_code, so error 101 only matters when result is
                            // not 1.
                            if(response.optInt("result", 0)==1){
                                showConfirmAlert();
                            } else if(response.optInt("error_code", 0)==101){
                                DialogUtils.getInstance().showGenericErrorDialogWithMessage(RecuperaPasswordActivity.this,"E-mail non valida");
                            }else{
                                DialogUtils.getInstance().showGenericErrorDialog(RecuperaPasswordActivity.this);
                            }


                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // The loader is hidden before the error dialog on a network failure,
                            // as on a normal reply.
                            DialogUtils.getInstance().hideLoader();
                            DialogUtils.getInstance().showGenericErrorDialog(RecuperaPasswordActivity.this);
                        }
                    }
            );
        }
    }

    public void goBack(View v) {
        onBackPressed();


    }

    private void showConfirmAlert(){
        new AlertDialog.Builder(this)
                .setTitle("Recupera password")
                .setMessage("Controlla la tua email e segui le istruzioni per recuperare la tua password.")
                .setPositiveButton("Chiudi", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Closing the confirmation leaves the screen, since the user's next step
                        // happens in their e-mail.
                        onBackPressed();
                    }
                })
                .create()
                .show();
    }


}
