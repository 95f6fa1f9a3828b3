package com.veldanex.schoolworld.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.veldanex.schoolworld.R;
import com.veldanex.schoolworld.StandInTestBase;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;

public class AggiungiClasseActivityTest extends StandInTestBase {

    @Test
    public void theSchoolOffersTheOtherClassesAndTheRequestJoinsThem() throws Exception {
        logInDemo();
        AggiungiClasseActivity aggiungi = Robolectric.buildActivity(AggiungiClasseActivity.class,
                new Intent().putExtra("codice_scuola", "RMIC000001")).setup().get();
        ListView classi = aggiungi.findViewById(R.id.list_view);
        // Two classes are offered, and the first is named 3A.
        waitFor(() -> classi.getAdapter() != null && classi.getAdapter().getCount() == 2);
        assertEquals("3A", ((Map<?, ?>) classi.getAdapter().getItem(0)).get("nome"));

        // Picking the second class shows the send button.
        shadowOf(classi).performItemClick(1);
        assertEquals(View.VISIBLE, aggiungi.findViewById(R.id.invia_button).getVisibility());
        aggiungi.onClickInvia(null);
        // The new enrolment is the fourth row, for class 3, with validato 0.
        waitFor(() -> server.rows("iscrizioni").length() == 4);
        assertEquals("3", server.rows("iscrizioni").getJSONObject(3).getString("id_classe"));
        assertEquals(0, server.rows("iscrizioni").getJSONObject(3).getInt("validato"));
        // The joined class leaves the list.
        waitFor(() -> classi.getAdapter().getCount() == 1);
    }
}
