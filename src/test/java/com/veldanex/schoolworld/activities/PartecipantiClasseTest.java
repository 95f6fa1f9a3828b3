/*
 * Checks the class members screen: each member's contact data is shown only when that member
 * allows it. Leaving the class removes the user's enrolment on the server, empties the user's
 * class list, and goes to Home after the confirmation alert.
 */
package com.veldanex.schoolworld.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.veldanex.schoolworld.R;
import com.veldanex.schoolworld.StandInTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;

public class PartecipantiClasseTest extends StandInTestBase {

    private static final String CLASSE = "{\"id\":1,\"classe\":3,\"sezione\":\"B\"}";

    @Test
    public void membersShowTheirDataOnlyWhenTheyAllowIt() throws Exception {
        logInDemo();
        PartecipantiClasse partecipanti = Robolectric.buildActivity(PartecipantiClasse.class, new Intent().putExtra("classe", CLASSE)).setup().get();
        ListView list = partecipanti.findViewById(R.id.list);
        waitFor(() -> list.getAdapter() != null);
        assertEquals(2, list.getAdapter().getCount());

        // Views built with no recycled view: the first member allows showing data, so the phone is
        // visible; the second allows nothing, so phone and email are both GONE.
        View paolo = list.getAdapter().getView(0, null, list);
        View anna = list.getAdapter().getView(1, null, list);
        assertEquals(View.VISIBLE, paolo.findViewById(R.id.user_telephone).getVisibility());
        assertEquals(View.GONE, anna.findViewById(R.id.user_telephone).getVisibility());
        assertEquals(View.GONE, anna.findViewById(R.id.user_email).getVisibility());
    }

    @Test
    public void leavingTheClassDropsItAndGoesHome() throws Exception {
        logInDemo();
        PartecipantiClasse partecipanti = Robolectric.buildActivity(PartecipantiClasse.class, new Intent().putExtra("classe", CLASSE)).setup().get();
        partecipanti.onClickRimuovi(null);
        // Confirms leaving. The enrolments then drop to two, and a second alert reports the
        // removal; confirming that one starts Home.
        click(alert(), AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> server.rows("iscrizioni").length() == 2);
        waitFor(() -> shadowOf(alert()).getMessage().toString().contains("rimossa"));
        click(alert(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(HomeActivity.class.getName(), shadowOf(partecipanti).getNextStartedActivity().getComponent().getClassName());
        // No enrolment is left for user 1, and the user's own classes array is empty.
        assertTrue(server.find("iscrizioni", "id_utente", "1") == null);
        assertEquals(0, server.user("1").getJSONArray("classi").length());
    }
}
