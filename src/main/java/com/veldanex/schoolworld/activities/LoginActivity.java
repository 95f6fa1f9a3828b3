/*
 * Chooses at launch between the home screen and the login form. A valid login stores the returned
 * user, registers for push and opens the home. Both paths finish this activity, so pressing back
 * does not return to it. Empty fields are caught locally before any request, and the loader shown
 * before the request is hidden in both the success and the error callback.
 */
package com.veldanex.schoolworld.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.veldanex.schoolworld.R;
import com.veldanex.schoolworld.net.RESTClient;
import com.veldanex.schoolworld.net.WebServices;
import com.veldanex.schoolworld.utils.CustomEditText;
import com.veldanex.schoolworld.utils.DialogUtils;
import com.veldanex.schoolworld.utils.PushManager;
import com.veldanex.schoolworld.utils.UserManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * The launcher: a logged user goes straight to the home, the others log in with e-mail and
 * password.
 */
public class LoginActivity extends BaseActivity {

    private CustomEditText emailEditText;
    private CustomEditText passwordEditText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Checked before setContentView, so a logged user never sees the form; the early return
        // leaves the field references unset.
        if (UserManager.isUserLogged(this)) {
            goHome();
            return;
        }

        setContentView(R.layout.activity_login);

        emailEditText = (CustomEditText) findViewById(R.id.username);
        passwordEditText = (CustomEditText) findViewById(R.id.password);
    }

    /* OnClick */
    public void onClickLogin(View v) {
        // Only the e-mail is trimmed; the password is sent exactly as typed.
        String email = emailEditText.getText().toString().trim();
        String password = passwordEditText.getText().toString();
        if (email.length() == 0 || password.length() == 0) {
            DialogUtils.getInstance().showGenericErrorDialogWithMessage(this, "Inserire e-mail e password");
            return;
        }
        DialogUtils.getInstance().showLoader(this);
        Map<String, String> params = new HashMap<String, String>();
        params.put("email", email);
        params.put("password", password);
        RESTClient.doPostRequest(this, WebServices.WS_METHOD_LOGIN, params,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        DialogUtils.getInstance().hideLoader();
                        // A missing result reads as 0 and is reported as wrong credentials.
                        if (response.optInt("result", 0) == 1) {
                            // The response's "content" object becomes the stored user data.
                            UserManager.setUserData(LoginActivity.this, response.optJSONObject("content"));
                            new PushManager().registerFirstEnter(LoginActivity.this);
                            goHome();
                        } else {
                            DialogUtils.getInstance().showGenericErrorDialogWithMessage(LoginActivity.this, "E-mail o password non corretti");
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        DialogUtils.getInstance().hideLoader();
                        DialogUtils.getInstance().showGenericErrorDialog(LoginActivity.this);
                    }
                }
        );
    }

    public void onClickRegistrati(View v) {
        startActivity(new Intent(this, RegistratiActivity.class));
    }

    public void onClickRecuperaPassword(View v) {
        startActivity(new Intent(this, RecuperaPasswordActivity.class));
    }

    private void goHome() {
        startActivity(new Intent(this, HomeActivity.class));
        // finish removes the login screen from the back stack.
        finish();
    }
}
