/*
 * Logs in as user 2 and checks that the publications list shows that user's three publications,
 * newest title first. Each row opens the detail screen for its kind: the first opens a forum
 * detail, the second a gift detail that carries the gift and its class as JSON extras.
 */
package com.veldanex.schoolworld.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.veldanex.schoolworld.R;
import com.veldanex.schoolworld.StandInTestBase;

import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class ListaPubblicazioniActivityTest extends StandInTestBase {

    @Test
    public void theUserPublicationsOpenTheirDetail() throws Exception {
        logIn("2");
        ListaPubblicazioniActivity lista = Robolectric.buildActivity(ListaPubblicazioniActivity.class).setup().get();
        ListView list = lista.findViewById(R.id.list);
        waitFor(() -> list.getAdapter() != null);
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Compiti delle vacanze", ((Map<?, ?>) list.getAdapter().getItem(0)).get("titolo"));

        // getNextStartedActivity takes the intent off Robolectric's queue, so each click's intent
        // is read before the next click.
        shadowOf(list).performItemClick(0);
        Intent forum = shadowOf(lista).getNextStartedActivity();
        assertEquals(DettaglioForumActivity.class.getName(), forum.getComponent().getClassName());
        shadowOf(list).performItemClick(1);
        Intent regalo = shadowOf(lista).getNextStartedActivity();
        assertEquals(DettaglioRegaloActivity.class.getName(), regalo.getComponent().getClassName());
        assertEquals(1, new JSONObject(regalo.getStringExtra("regalo")).getInt("id"));
        assertEquals("B", new JSONObject(regalo.getStringExtra("classe")).getString("sezione"));
    }
}
