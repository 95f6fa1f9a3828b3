package com.veldanex.schoolworld.activities;

import android.os.Bundle;

import com.veldanex.schoolworld.R;
import com.veldanex.schoolworld.utils.CustomTextView;
import com.veldanex.schoolworld.utils.UserManager;

import org.json.JSONObject;

/**
 * The root of the logged-in screens; every screen comes back here with CLEAR_TOP.
 */
public class HomeActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        JSONObject user = UserManager.getUserData(this);
        ((CustomTextView) findViewById(R.id.nome_utente)).setText(user.optString("nome") + " " + user.optString("cognome"));
    }
}
