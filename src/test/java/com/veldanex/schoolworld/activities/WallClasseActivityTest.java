/*
 * Opens the class wall for the demo user with a class that is locked, unlocked or absent, and
 * drives its menu. For a locked class, the first item asks for the class password: a wrong one
 * shows a toast, and a right one marks the enrolment validated on the server. An unlocked class
 * shows per-category badge counts and muted flags and opens the matching screens. With no class,
 * the first item leads to the class request screen.
 */
package com.veldanex.schoolworld.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;

import com.veldanex.schoolworld.R;
import com.veldanex.schoolworld.StandInTestBase;

import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class WallClasseActivityTest extends StandInTestBase {

    /**
     * A null validato leaves the class extra out entirely; otherwise the extra carries the
     * enrolment's class id, its validated flag and the nested class as a JSON string.
     */
    private WallClasseActivity open(Integer validato) throws Exception {
        logInDemo();
        Intent intent = new Intent().putExtra("codice_scuola", "RMIC000001");
        if (validato != null) {
            intent.putExtra("classe", new JSONObject().put("id_classe", 1).put("validato", validato)
                    .put("classe", new JSONObject().put("id", 1).put("classe", 3).put("sezione", "B")).toString());
        }
        return Robolectric.buildActivity(WallClasseActivity.class, intent).setup().get();
    }

    private static AlertDialog prompt() {
        // Only a showing support AlertDialog counts, so an older or already dismissed dialog is
        // not returned.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void typePassword(String password) {
        AlertDialog dialog = prompt();
        ((EditText) dialog.findViewById(R.id.user_input)).setText(password);
        // the prompt's "Ok" is its negative button
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    }

    @Test
    public void classPasswordUnlocksTheWall() throws Exception {
        WallClasseActivity wall = open(0);
        ListView menu = wall.findViewById(R.id.menu_istituto);

        shadowOf(menu).performItemClick(0);
        typePassword("sbagliata");
        waitFor(() -> "Password non corretta".equals(ShadowToast.getTextOfLatestToast()));
        // The rejected password leaves the enrolment's validato at 0 on the server.
        assertEquals(0, server.find("iscrizioni", "id_utente", "1").getInt("validato"));

        typePassword("3b2026");
        waitFor(() -> server.find("iscrizioni", "id_utente", "1").optInt("validato") == 1);
        waitFor(() -> true);
        // With the class now validated, the same first item opens the list screen in the avvisi
        // category instead of the prompt.
        shadowOf(menu).performItemClick(0);
        Intent lista = shadowOf(wall).getNextStartedActivity();
        assertEquals(ListaClasseActivity.class.getName(), lista.getComponent().getClassName());
        assertEquals("avvisi", lista.getStringExtra("categoria"));
        assertEquals(1, new JSONObject(lista.getStringExtra("classe")).getInt("id"));
    }

    @Test
    public void menuShowsTheClassUnreadCountsAndMutedCategories() throws Exception {
        // Mutes regali for this user and class before the wall opens, so that menu row must carry
        // the muted flag.
        server.rows("notifiche_off").put(new JSONObject().put("id_utente", "1").put("id_classe", "1").put("tipo", "regali"));
        WallClasseActivity wall = open(1);
        ListView menu = wall.findViewById(R.id.menu_istituto);
        // Badge counts arrive after the menu is built, so the test waits for the first row's count
        // before reading the others.
        waitFor(() -> (Integer) ((Map<?, ?>) menu.getAdapter().getItem(0)).get("badge") == 2);

        Map<?, ?> programmi = (Map<?, ?>) menu.getAdapter().getItem(1);
        Map<?, ?> regali = (Map<?, ?>) menu.getAdapter().getItem(2);
        assertEquals(2, programmi.get("badge"));
        assertEquals(false, programmi.get("silenzioso"));
        assertEquals(1, regali.get("badge"));
        assertEquals(true, regali.get("silenzioso"));

        shadowOf(menu).performItemClick(1);
        assertEquals(ProgrammiActivity.class.getName(), shadowOf(wall).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void withoutAClassTheWallLeadsToTheClassRequest() throws Exception {
        WallClasseActivity wall = open(null);
        shadowOf((ListView) wall.findViewById(R.id.menu_istituto)).performItemClick(0);
        // Here the positive button goes on to the class request screen.
        prompt().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> true);

        Intent richiesta = shadowOf(wall).getNextStartedActivity();
        assertEquals(AggiungiClasseActivity.class.getName(), richiesta.getComponent().getClassName());
        assertEquals("RMIC000001", richiesta.getStringExtra("codice_scuola"));
    }
}
