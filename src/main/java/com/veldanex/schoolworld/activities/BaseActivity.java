package com.veldanex.schoolworld.activities;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;

import com.veldanex.schoolworld.utils.UserManager;

/**
 * Base of every screen: a support FragmentActivity, so the screens can show support dialogs and
 * pagers, with the logout that leaves the logged-in screens.
 */
public class BaseActivity extends FragmentActivity {

    public void goLogout() {
        // Logs the user out before the login screen starts, so that screen sees no user.
        UserManager.logout(this);
        Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
        // CLEAR_TASK empties the task, so back from login cannot reach the logged-in screens. It
        // works only together with NEW_TASK.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }
}
