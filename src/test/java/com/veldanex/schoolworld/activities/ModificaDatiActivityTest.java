/*
 * Checks the personal data form. It is prefilled from the logged demo user. Saving sends the
 * edited phone and the chosen town to the server and stores the town code in the local user. With
 * the server down the town list never loads, and saving stops at the required-fields alert.
 */
package com.veldanex.schoolworld.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.widget.EditText;

import com.veldanex.schoolworld.R;
import com.veldanex.schoolworld.StandInTestBase;
import com.veldanex.schoolworld.utils.UserManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class ModificaDatiActivityTest extends StandInTestBase {

    @Test
    public void editedDataAreSavedAndStored() throws Exception {
        logInDemo();
        ModificaDatiActivity modifica = Robolectric.buildActivity(ModificaDatiActivity.class).setup().get();
        EditText telefono = modifica.findViewById(R.id.telefono);
        assertEquals("0612345678", telefono.getText().toString());
        // Uses the town picker helper from the registration test; picking this town must leave its
        // town code in the locally stored user.
        RegistratiActivityTest.select(modifica.findViewById(R.id.comune), "Fiumicino");
        telefono.setText("0699999999");
        modifica.onClickRegistrati(null);

        waitFor(() -> "0699999999".equals(server.user("1").optString("telefono")));
        waitFor(() -> "058120".equals(UserManager.getUserData(modifica).optString("codice_comune")));
    }

    @Test
    public void withoutTheTownsListTheTownIsAskedFor() throws Exception {
        logInDemo();
        server.down = true;
        ModificaDatiActivity modifica = Robolectric.buildActivity(ModificaDatiActivity.class).setup().get();
        // the provinces never come
        waitFor(() -> ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof ProgressDialog && d.isShowing()));
        modifica.onClickRegistrati(null);
        waitFor(() -> "Tutti i campi sono obbligatori tranne indirizzo".equals(shadowOf(alert()).getMessage().toString()));
    }
}
