/*
 * Removes the demo user's school from its detail card and checks the whole chain: the result
 * alert, the return intent to Home, the user's empty school list in `server`, and Home's
 * empty-state view.
 */
package com.veldanex.schoolworld.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.veldanex.schoolworld.R;
import com.veldanex.schoolworld.StandInTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;

public class DettaglioIstitutoActivityTest extends StandInTestBase {

    @Test
    public void removingTheSchoolDropsItFromHome() throws Exception {
        logInDemo();
        Intent intent = new Intent().putExtra("istituto", server.find("scuole", "codice_scuola", "RMIC000001").toString());
        DettaglioIstitutoActivity card = Robolectric.buildActivity(DettaglioIstitutoActivity.class, intent).setup().get();
        assertTrue(((TextView) card.findViewById(R.id.preside)).getText().toString().contains("Maria Bianchi"));

        card.onClickRimuovi(null);
        click(alert(), AlertDialog.BUTTON_POSITIVE);
        // The current alert is kept so the wait below can tell when the server's reply has
        // replaced it or has changed its message to mention "rimossa".
        AlertDialog done = alert();
        waitFor(() -> done != alert() || shadowOf(done).getMessage().toString().contains("rimossa"));
        click(alert(), AlertDialog.BUTTON_POSITIVE);
        // Dismissing the result alert starts Home, and that intent is reused to build Home below.
        Intent home = shadowOf(card).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertEquals(0, server.user("1").getJSONArray("istituti").length());

        HomeActivity homeActivity = Robolectric.buildActivity(HomeActivity.class, home).setup().get();
        View noIstituti = homeActivity.findViewById(R.id.no_istituti);
        // With no schools left, Home shows its empty-state view once its data arrives.
        waitFor(() -> noIstituti.getVisibility() == View.VISIBLE);
    }
}
