/*
 * Drives the login screen by filling the username and password fields and calling the click
 * handler directly. A correct demo login must finish the screen, start Home and store the user
 * without a password field. A wrong password must show the error alert, keep the screen and store
 * nothing. A user already stored must skip the form.
 */
package com.veldanex.schoolworld.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.veldanex.schoolworld.R;
import com.veldanex.schoolworld.StandInTestBase;
import com.veldanex.schoolworld.utils.UserManager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class LoginActivityTest extends StandInTestBase {

    /**
     * Does not wait for the result; each caller waits for finishing or reads the alert as its case
     * needs.
     */
    private LoginActivity login(String email, String password) {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.username)).setText(email);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        activity.onClickLogin(null);
        return activity;
    }

    @Test
    public void demoAccountLandsOnHomeWithTheUserStored() {
        LoginActivity activity = login("demo@famiglia.example", "demo1234");
        // Login ends asynchronously, so the started intent is read only after the screen is
        // finishing.
        waitFor(activity::isFinishing);

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        JSONObject user = UserManager.getUserData(activity);
        assertEquals(1, user.optInt("id"));
        assertEquals("Giulia", user.optString("nome"));
        assertTrue(!user.has("password"));
    }

    @Test
    public void wrongPasswordIsToldAndTheScreenStays() {
        LoginActivity activity = login("demo@famiglia.example", "sbagliata");
        assertEquals("E-mail o password non corretti", shadowOf(alert()).getMessage().toString());
        assertTrue(!activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(!UserManager.isUserLogged(activity));
    }

    @Test
    public void loggedUserStartsStraightAtHome() throws Exception {
        // This instance is only created, never set up; it serves as the context for storing a user
        // before the second instance starts.
        LoginActivity first = Robolectric.buildActivity(LoginActivity.class).get();
        UserManager.setUserData(first, new JSONObject().put("id", 1).put("nome", "Giulia"));

        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();

        // No wait is needed: the redirect to Home happens during setup.
        assertTrue(activity.isFinishing());
        assertEquals(HomeActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
