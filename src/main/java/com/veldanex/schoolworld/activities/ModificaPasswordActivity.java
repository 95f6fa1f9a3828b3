/*
 * Lets the logged-in user change their password with three fields: current password, new password
 * and repeated new password. onClickRegistrati checks the input locally and only then calls
 * confirmSendRegistration. That method posts the new and current passwords with the stored user
 * id. On success the returned user data replaces the stored copy and a dialog closes the screen. A
 * separate handler toggles whether the new password is shown as plain text.
 */
package com.veldanex.schoolworld.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.veldanex.schoolworld.R;
import com.veldanex.schoolworld.net.RESTClient;
import com.veldanex.schoolworld.net.WebServices;
import com.veldanex.schoolworld.utils.CustomButton;
import com.veldanex.schoolworld.utils.CustomEditText;
import com.veldanex.schoolworld.utils.DialogUtils;
import com.veldanex.schoolworld.utils.UserManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ModificaPasswordActivity extends BaseActivity {

    private CustomEditText passwordAttualeEditText, ripetiPasswordEditText, passwordEditText;
    private CustomButton confermaButton;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modifica_password);

        passwordAttualeEditText = (CustomEditText)findViewById(R.id.password_attuale);
        ripetiPasswordEditText = (CustomEditText)findViewById(R.id.ripeti_password);
        passwordEditText = (CustomEditText)findViewById(R.id.password);
    }

    public void goBack(View v){
        onBackPressed();
    }

    public void goHome(View v){

        Intent goHome = new Intent(getApplicationContext(), HomeActivity.class);
        goHome.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(goHome);

    }

    public void onClickRegistrati(View v){

        String password = passwordEditText.getText().toString().trim();
        String ripetiPassword = ripetiPasswordEditText.getText().toString().trim();
        String passwordAttuale = passwordAttualeEditText.getText().toString().trim();

        // Values are trimmed, so a field of only spaces counts as empty, and outer spaces are
        // never part of a sent password.
        if(passwordAttuale.length() == 0 || password.length() == 0 || ripetiPassword.length() == 0){
            DialogUtils.getInstance().showGenericErrorDialogWithMessage(this, "Attenzione tutti i campi sono obbligatori");
        } else {
            // Length is checked before the match, so a short password gets the length message even
            // when the repeat differs. "abc12" (5 characters) is rejected.
            if(password.length() < 6){
                DialogUtils.getInstance().showGenericErrorDialogWithMessage(this, "La password deve essere lunga almeno 6 caratteri");
            } else if(!password.equals(ripetiPassword)){
                DialogUtils.getInstance().showGenericErrorDialogWithMessage(this, "Password e Conferma password devono coincidere");
            } else {
                confirmSendRegistration();
            }
        }

    }

    /**
     * Reads the fields again because it is called only after onClickRegistrati has validated them.
     */
    private void confirmSendRegistration(){

        String password = passwordEditText.getText().toString().trim();
        String ripetiPassword = ripetiPasswordEditText.getText().toString().trim();
        String passwordAttuale = passwordAttualeEditText.getText().toString().trim();

        // The user id comes from the locally stored user data.
        JSONObject loggedUser = UserManager.getUserData(this);

        DialogUtils.getInstance().showLoader(this);

        Map<String, String> params = new HashMap<>();
        params.put("password", password); params.put("vecchia_password", passwordAttuale);
        params.put("id_utente", loggedUser.optString("id"));

        RESTClient.doPostRequest(this, WebServices.WS_METHOD_CAMBIA_PASSWORD, params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                DialogUtils.getInstance().hideLoader();

                // result 1 is success; "content" replaces the stored user data.
                if(response.optInt("result") == 1){
                    UserManager.setUserData(ModificaPasswordActivity.this, response.optJSONObject("content"));
                    showConfirmAlert();
                } else {
                    int error_code = response.optInt("error_code");
                    // 101 is reported as a wrong current password; any other code gets the generic
                    // error.
                    if(error_code == 101)
                        DialogUtils.getInstance().showGenericErrorDialogWithMessage(ModificaPasswordActivity.this, "La password attuale non è esatta");
                    else
                        DialogUtils.getInstance().showGenericErrorDialog(ModificaPasswordActivity.this);
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                DialogUtils.getInstance().hideLoader();
                DialogUtils.getInstance().showGenericErrorDialog(ModificaPasswordActivity.this);
            }
        });

    }

    /**
     * Pressing Chiudi closes the screen through onBackPressed.
     */
    private void showConfirmAlert(){

        new AlertDialog.Builder(this)
                .setTitle("Modifica password")
                .setMessage("Password modificata con successo.")
                .setPositiveButton("Chiudi", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        onBackPressed();
                    }
                })
                .create().show();

    }

    public void onClickShowHidePassword(View v){

        int inputType = passwordEditText.getInputType();
        // Any input type other than hidden password text is treated as visible and switched to
        // hidden. Only the new-password field is toggled.
        if(inputType == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)){
            // The visible-password variation shows the typed characters as plain text.
            passwordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        } else {
            passwordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }

    }
}
