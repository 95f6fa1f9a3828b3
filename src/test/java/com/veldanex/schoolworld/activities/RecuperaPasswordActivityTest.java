/*
 * Checks password recovery: a known email gets an alert with the recovery title, and an unknown
 * one gets an alert saying the email is not valid.
 */
package com.veldanex.schoolworld.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;

import com.veldanex.schoolworld.R;
import com.veldanex.schoolworld.StandInTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;

public class RecuperaPasswordActivityTest extends StandInTestBase {

    /**
     * Builds a fresh activity on each call, types the address, presses recover and returns the
     * alert that the base class picks up.
     */
    private AlertDialog recover(String email) {
        RecuperaPasswordActivity activity = Robolectric.buildActivity(RecuperaPasswordActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.username)).setText(email);
        activity.onClickRecupera(null);
        return alert();
    }

    @Test
    public void knownEmailGetsTheInstructions() {
        AlertDialog dialog = recover("demo@famiglia.example");
        assertEquals("Recupera password", shadowOf(dialog).getTitle().toString());
    }

    @Test
    public void unknownEmailIsRefused() {
        AlertDialog dialog = recover("nessuno@example.org");
        assertEquals("E-mail non valida", shadowOf(dialog).getMessage().toString());
    }
}
