/*
 * Runs the two-step sign-up against the test server: step 1 fills every field and picks province
 * and town, and step 2 ticks both consent boxes and submits. One test registers, checks the saved
 * town, logs out and logs back in. One expects refusals for a reused tax code and for a reused
 * email. One fills the tax-code dialog and expects the computed code in step 1's field.
 */
package com.veldanex.schoolworld.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.veldanex.schoolworld.R;
import com.veldanex.schoolworld.StandInTestBase;
import com.veldanex.schoolworld.dialogs.CFDialogFragment;
import com.veldanex.schoolworld.utils.UserManager;

import org.junit.Test;
import org.robolectric.Robolectric;

public class RegistratiActivityTest extends StandInTestBase {

    private static void type(android.app.Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /**
     * Picks the entry with this label once the spinner's list has it, and again if a reload of
     * the list drops the choice.
     */
    public static void select(Spinner spinner, String label) {
        // Five rounds, each a wait for the label to be selected followed by a 40 ms pause, so a
        // choice that a list reload undoes during the pause is made again.
        for (int settled = 0; settled < 5; settled++) {
            waitFor(() -> {
                if (label.equals(spinner.getSelectedItem())) {
                    return true;
                }
                // The adapter is read again on every pass because it can still be null or be
                // replaced while the list loads; if labels repeat, the last match is the one left
                // selected.
                for (int i = 0; spinner.getAdapter() != null && i < spinner.getAdapter().getCount(); i++) {
                    if (label.equals(spinner.getAdapter().getItem(i))) {
                        spinner.setSelection(i);
                    }
                }
                // Returns false even after selecting, so waitFor checks again and passes only once
                // getSelectedItem reports the label.
                return false;
            });
            // A deadline 40 ms ahead; waiting for it gives the app time to reload the list before
            // the next round checks again.
            long quiet = System.currentTimeMillis() + 40;
            waitFor(() -> System.currentTimeMillis() > quiet);
        }
    }

    /**
     * Every field except email and tax code is fixed, so a test can reuse one identity or clash on
     * just one of those two.
     */
    private RegistratiActivity fill(String email, String codiceFiscale) {
        RegistratiActivity registrati = Robolectric.buildActivity(RegistratiActivity.class).setup().get();
        type(registrati, R.id.nome, "Mario");
        type(registrati, R.id.cognome, "Rossi");
        type(registrati, R.id.email, email);
        type(registrati, R.id.ripeti_email, email);
        type(registrati, R.id.password, "mario1234");
        type(registrati, R.id.ripeti_password, "mario1234");
        type(registrati, R.id.codice_fiscale, codiceFiscale);
        type(registrati, R.id.telefono, "0655555555");
        select(registrati.findViewById(R.id.provincia), "Roma");
        select(registrati.findViewById(R.id.comune), "Roma");
        return registrati;
    }

    private RegistratiStep2Activity step2(RegistratiActivity registrati) {
        registrati.onClickRegistrati(null);
        // Step 2 is built from the intent that step 1 started, so whatever step 1 put in it is
        // carried over.
        Intent next = shadowOf(registrati).getNextStartedActivity();
        assertNotNull("step 1 refused its fields", next);
        RegistratiStep2Activity step2 = Robolectric.buildActivity(RegistratiStep2Activity.class, next).setup().get();
        ((CheckBox) step2.findViewById(R.id.conferma_privacy)).setChecked(true);
        ((CheckBox) step2.findViewById(R.id.conferma_condizioni)).setChecked(true);
        step2.onClickRegistrati(null);
        return step2;
    }

    @Test
    public void registerThenLogIn() throws Exception {
        RegistratiStep2Activity step2 = step2(fill("mario.rossi@famiglia.example", "RSSMRA80A01H501U"));
        // Home is started only after the success alert's positive button is clicked, so that check
        // follows the click.
        waitFor(() -> "Registrazione effettuata con successo.".equals(shadowOf(alert()).getMessage().toString()));
        click(alert(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(HomeActivity.class.getName(), shadowOf(step2).getNextStartedActivity().getComponent().getClassName());
        // The town picked in step 1 is stored with the user data as a JSON object under comune.
        assertEquals("Roma", UserManager.getUserData(step2).getJSONObject("comune").getString("Comune"));

        UserManager.logout(step2);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.username, "mario.rossi@famiglia.example");
        type(login, R.id.password, "mario1234");
        login.onClickLogin(null);
        // The test takes the activity finishing as the sign that the login succeeded, then reads
        // the stored name.
        waitFor(login::isFinishing);
        assertEquals("Mario", UserManager.getUserData(login).getString("nome"));
    }

    @Test
    public void aTaxCodeOrEmailAlreadyUsedIsRefused() throws Exception {
        // The tax code is already on the server while the email is new, so only the tax-code check
        // refuses.
        step2(fill("altro@famiglia.example", "RSSGLI80A41H501X"));
        waitFor(() -> "Codice fiscale già presente".equals(shadowOf(alert()).getMessage().toString()));

        // The demo account's email is already registered, so this attempt is refused on the email.
        step2(fill("demo@famiglia.example", "RSSMRA80A01H501U"));
        waitFor(() -> "Email già presente".equals(shadowOf(alert()).getMessage().toString()));
    }

    @Test
    public void theTaxCodeDialogComputesIt() throws Exception {
        RegistratiActivity registrati = Robolectric.buildActivity(RegistratiActivity.class).setup().get();
        type(registrati, R.id.nome, "Mario");
        type(registrati, R.id.cognome, "Rossi");
        registrati.onClickCalcolaCF(null);
        waitFor(() -> registrati.getSupportFragmentManager().findFragmentByTag("Dialog CF") != null);
        CFDialogFragment dialog = (CFDialogFragment) registrati.getSupportFragmentManager().findFragmentByTag("Dialog CF");
        android.view.View view = dialog.getDialog().getWindow().getDecorView();
        ((EditText) view.findViewById(R.id.data_nascita)).setText("01/01/1980");
        select(view.findViewById(R.id.provincia), "Roma");
        select(view.findViewById(R.id.comune), "Roma");
        view.findViewById(R.id.maleButton).performClick();
        view.findViewById(R.id.calcola_button).performClick();

        EditText codiceFiscale = registrati.findViewById(R.id.codice_fiscale);
        // The computed code is written back into step 1's field, not into the dialog, so the test
        // waits on that field.
        waitFor(() -> codiceFiscale.getText().length() > 0);
        assertEquals("RSSMRA80A01H501U", codiceFiscale.getText().toString());
    }
}
