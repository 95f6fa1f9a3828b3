/*
 * Checks gift 1 of class 3 B: user "1" joins it and the participant's stored value becomes 1,
 * while owner "2" cancels it through the settings menu and the record is marked "annullato".
 */
package com.veldanex.schoolworld.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

import com.veldanex.schoolworld.R;
import com.veldanex.schoolworld.StandInTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;

public class DettaglioRegaloActivityTest extends StandInTestBase {

    /**
     * Logs in as the given user, opens gift 1 and waits until the scroll view shows that it has
     * loaded.
     */
    private DettaglioRegaloActivity open(String user) throws Exception {
        logIn(user);
        Intent intent = new Intent().putExtra("categoria", "regali").putExtra("classe", "{\"id\":1,\"classe\":3,\"sezione\":\"B\"}")
                .putExtra("regalo", "{\"id\":1}");
        DettaglioRegaloActivity detail = Robolectric.buildActivity(DettaglioRegaloActivity.class, intent).setup().get();
        waitFor(() -> detail.findViewById(R.id.content_scrollview).getVisibility() == View.VISIBLE);
        return detail;
    }

    @Test
    public void joinAGift() throws Exception {
        DettaglioRegaloActivity detail = open("1");
        detail.onTapPartecipa(null);
        click(alert(), AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> detail.findViewById(R.id.partecipa).getVisibility() == View.GONE);
        // Participant index 1 stores 1 after joining, the opposite of the -1 stored for leaving an
        // event.
        assertEquals(1, server.find("regali", "id", "1").getJSONArray("partecipanti").getJSONObject(1).getInt("partecipazione"));
    }

    @Test
    public void theOwnerCancelsTheGift() throws Exception {
        // User "2" is the gift's owner, which gives access to the settings menu.
        DettaglioRegaloActivity detail = open("2");
        detail.openSettingsEvento(null);
        shadowOf(alert()).clickOnItem(1);
        click(alert(), AlertDialog.BUTTON_POSITIVE);
        // The wait ends on the result alert titled "Annullato", which comes after the confirmation
        // alert.
        waitFor(() -> shadowOf(alert()).getTitle().toString().equals("Annullato"));
        assertEquals("Il regalo è stato annullato con successo", shadowOf(alert()).getMessage().toString());
        assertEquals(1, server.find("regali", "id", "1").getInt("annullato"));
    }
}
