/*
 * Checks the password change screen. A wrong current password shows an alert and leaves the server
 * password as it was; the right one stores the new password. The show/hide toggle switches the new
 * password field between the visible and hidden password variations while its class stays text.
 */
package com.veldanex.schoolworld.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.text.InputType;
import android.widget.EditText;

import com.veldanex.schoolworld.R;
import com.veldanex.schoolworld.StandInTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ModificaPasswordActivityTest extends StandInTestBase {

    /**
     * Builds a fresh screen for each attempt, so the second attempt starts without the first one's
     * fields or alert.
     */
    private void change(String attuale) throws Exception {
        ModificaPasswordActivity modifica = Robolectric.buildActivity(ModificaPasswordActivity.class).setup().get();
        ((EditText) modifica.findViewById(R.id.password_attuale)).setText(attuale);
        ((EditText) modifica.findViewById(R.id.password)).setText("nuova5678");
        ((EditText) modifica.findViewById(R.id.ripeti_password)).setText("nuova5678");
        modifica.onClickRegistrati(null);
    }

    @Test
    public void aWrongCurrentPasswordIsToldAndTheRightOneChangesIt() throws Exception {
        logInDemo();
        change("sbagliata");
        waitFor(() -> "La password attuale non è esatta".equals(shadowOf(alert()).getMessage().toString()));
        // The server password must be unchanged after the rejected attempt.
        assertEquals("demo1234", server.user("1").getString("password"));

        change("demo1234");
        waitFor(() -> "nuova5678".equals(server.user("1").optString("password")));
    }

    @Test
    public void theShownNewPasswordStaysAText() throws Exception {
        logInDemo();
        ModificaPasswordActivity modifica = Robolectric.buildActivity(ModificaPasswordActivity.class).setup().get();
        EditText password = modifica.findViewById(R.id.password);
        // The first toggle shows the password and the second hides it again; both times the input
        // class stays TYPE_CLASS_TEXT.
        modifica.onClickShowHidePassword(null);
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, password.getInputType());
        modifica.onClickShowHidePassword(null);
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, password.getInputType());
    }
}
