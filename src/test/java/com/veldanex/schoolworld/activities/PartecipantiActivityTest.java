/*
 * Opens the participants screen for an event and checks it lists the two users who joined it, with
 * their names in the adapter maps.
 */
package com.veldanex.schoolworld.activities;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.ListView;

import com.veldanex.schoolworld.R;
import com.veldanex.schoolworld.StandInTestBase;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;

public class PartecipantiActivityTest extends StandInTestBase {

    @Test
    public void eventParticipantsAreThoseWhoJoin() throws Exception {
        logInDemo();
        PartecipantiActivity partecipanti = Robolectric.buildActivity(PartecipantiActivity.class,
                new Intent().putExtra("evento", "{\"id\":1}")).setup().get();
        ListView list = partecipanti.findViewById(R.id.list);
        waitFor(() -> list.getAdapter() != null);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Paolo Neri", ((Map<?, ?>) list.getAdapter().getItem(0)).get("nome"));
    }
}
