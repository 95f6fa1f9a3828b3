/*
 * Checks the school wall after a demo login: the menu rows carry unread counts and a muted flag,
 * row 0 opens its category list, and a class row opens the class wall with a wrapper around the
 * class. `startWall` waits for the class list before each test reads the menu through `row`.
 */
package com.veldanex.schoolworld.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.veldanex.schoolworld.R;
import com.veldanex.schoolworld.StandInTestBase;

import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class IstitutoActivityTest extends StandInTestBase {

    /**
     * Returns once the class list has an adapter; the menu badges may still be loading at that
     * point.
     */
    private IstitutoActivity startWall() throws Exception {
        logInDemo();
        Intent intent = new Intent().putExtra("istituto", server.find("scuole", "codice_scuola", "RMIC000001").toString());
        IstitutoActivity wall = Robolectric.buildActivity(IstitutoActivity.class, intent).setup().get();
        ListView classi = wall.findViewById(R.id.lista_classi);
        waitFor(() -> classi.getAdapter() != null);
        return wall;
    }

    /**
     * Each menu row is a map holding keys such as "badge" and "silenzioso".
     */
    private static Map<?, ?> row(IstitutoActivity wall, int position) {
        return (Map<?, ?>) ((ListView) wall.findViewById(R.id.menu_istituto)).getAdapter().getItem(position);
    }

    @Test
    public void menuShowsUnreadBadgesAndMutedCategoriesAndOpensACategory() throws Exception {
        // A "notifiche_off" record for user 1, this school and type "mensa" is added before the
        // wall loads, and it makes row 4 report muted.
        server.rows("notifiche_off").put(new JSONObject().put("id_utente", "1").put("codice_scuola", "RMIC000001").put("tipo", "mensa"));
        IstitutoActivity wall = startWall();
        // The badges load separately from the class list, so this waits for row 0 to reach 11.
        waitFor(() -> (Integer) row(wall, 0).get("badge") == 11);

        assertEquals(1, row(wall, 4).get("badge"));
        assertEquals(true, row(wall, 4).get("silenzioso"));
        assertEquals(false, row(wall, 0).get("silenzioso"));

        shadowOf((ListView) wall.findViewById(R.id.menu_istituto)).performItemClick(0);
        Intent lista = shadowOf(wall).getNextStartedActivity();
        assertEquals(ListaIstitutoActivity.class.getName(), lista.getComponent().getClassName());
        // Row 0 opens the list for "avvisi_orario", passing its title, its icon and the school.
        assertEquals("avvisi_orario", lista.getStringExtra("categoria"));
        assertEquals("Avvisi Orario", lista.getStringExtra("categoria_title"));
        assertEquals(R.drawable.ico_avvisi_orario, lista.getIntExtra("categoria_icon", 0));
        assertEquals("RMIC000001", new JSONObject(lista.getStringExtra("istituto")).getString("codice_scuola"));
    }

    @Test
    public void classListOpensTheClassWallWithItsWrapper() throws Exception {
        IstitutoActivity wall = startWall();
        ListView classi = wall.findViewById(R.id.lista_classi);
        // The label marks the class as needing a password, which matches "validato" being 0 in the
        // wrapper below.
        assertEquals("Classe 3 B (password richiesta)", classi.getAdapter().getItem(0));

        shadowOf(classi).performItemClick(0);
        Intent classe = shadowOf(wall).getNextStartedActivity();
        assertEquals(WallClasseActivity.class.getName(), classe.getComponent().getClassName());
        JSONObject wrapper = new JSONObject(classe.getStringExtra("classe"));
        // The extra wraps the class with "id_classe" and "validato", and nests the class itself
        // under "classe".
        assertEquals(1, wrapper.getInt("id_classe"));
        assertEquals(0, wrapper.getInt("validato"));
        assertEquals("B", wrapper.getJSONObject("classe").getString("sezione"));
        assertEquals("RMIC000001", classe.getStringExtra("codice_scuola"));

        // `goDettaglioIstituto` opens the school's detail card.
        wall.goDettaglioIstituto(null);
        assertTrue(shadowOf(wall).getNextStartedActivity().getComponent().getClassName().endsWith("DettaglioIstitutoActivity"));
    }
}
