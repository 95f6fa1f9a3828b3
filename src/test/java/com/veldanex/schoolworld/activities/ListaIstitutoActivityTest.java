/*
 * Exercises the school list screen. It opens with a school row looked up on the test server by
 * school code, plus a content category. open returns the controller rather than the activity so
 * tests can pause and resume it to force a reload. rows reports 0 while there is no adapter, so
 * waits may start before the first load. The tests cover pages of ten, reloads that keep every
 * loaded page, unread marks, cancelled styling, an unregistered school and the per-school mute
 * switch.
 */
package com.veldanex.schoolworld.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Paint;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.veldanex.schoolworld.R;
import com.veldanex.schoolworld.StandInTestBase;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.json.JSONObject;

public class ListaIstitutoActivityTest extends StandInTestBase {

    private ActivityController<ListaIstitutoActivity> open(String codiceScuola, String categoria) throws Exception {
        logInDemo();
        // The school JSON is the server's own scuole row, so the screen gets exactly the stored
        // fields.
        Intent intent = new Intent().putExtra("istituto", server.find("scuole", "codice_scuola", codiceScuola).toString())
                .putExtra("categoria", categoria).putExtra("categoria_title", "Categoria")
                .putExtra("categoria_icon", R.drawable.ico_avvisi_orario);
        return Robolectric.buildActivity(ListaIstitutoActivity.class, intent).setup();
    }

    private static int rows(ListaIstitutoActivity lista) {
        ListView list = lista.findViewById(R.id.list_view);
        // A null adapter counts as no rows, so waits can poll before the first load ends.
        return list.getAdapter() == null ? 0 : list.getAdapter().getCount();
    }

    @Test
    public void listPagesAndReloadsKeepingEveryPage() throws Exception {
        ActivityController<ListaIstitutoActivity> controller = open("RMIC000001", "avvisi_orario");
        ListaIstitutoActivity lista = controller.get();
        waitFor(() -> rows(lista) == 10);
        ListView list = lista.findViewById(R.id.list_view);
        // The list is newest first: of the 12 timetable notices, number 12 is at position 0, so
        // once both pages are loaded number 1 sits at position 11.
        assertEquals("Variazione orario n. 12", ((Map<?, ?>) list.getAdapter().getItem(0)).get("titolo"));

        // Reaching the bottom of the first ten loads the remaining two.
        lista.onScroll(list, 0, 10, 10);
        waitFor(() -> rows(lista) == 12);

        controller.pause().resume();
        // After the reload all 12 rows from both pages must remain, not just the first ten.
        // Waiting for the loader to hide as well keeps the count from being read in the middle of
        // the reload.
        waitFor(() -> !lista.findViewById(R.id.loader).isShown() && rows(lista) == 12);
        assertEquals("Variazione orario n. 1", ((Map<?, ?>) list.getAdapter().getItem(11)).get("titolo"));
        // the one read notice has no unread bar
        assertEquals(false, ((Map<?, ?>) list.getAdapter().getItem(0)).get("is_new"));
        assertEquals(true, ((Map<?, ?>) list.getAdapter().getItem(1)).get("is_new"));
    }

    @Test
    public void newContentShowsBackInTheListAndPagingGoesOn() throws Exception {
        ActivityController<ListaIstitutoActivity> controller = open("RMIC000001", "avvisi_orario");
        ListaIstitutoActivity lista = controller.get();
        ListView list = lista.findViewById(R.id.list_view);
        waitFor(() -> rows(lista) == 10);
        lista.onScroll(list, 0, 10, 10);
        waitFor(() -> rows(lista) == 12);

        // ten notices more: back from one, the list shows them and pages on past them
        for (int i = 0; i < 10; i++) {
            // Ten copies of content 1 with ids 300 to 309, all with the same modification time.
            server.rows("contenuti").put(new JSONObject(server.find("contenuti", "id", "1").toString()).put("id", 300 + i)
                    .put("data_ultima_modifica", "2026-12-10 08:00:00"));
        }
        controller.pause().resume();
        // At least 20, not an exact count, because the reload may show the first pages before
        // every earlier row is back. Reaching the bottom then must end at 22, the 12 old rows plus
        // the 10 new ones.
        waitFor(() -> rows(lista) >= 20);
        lista.onScroll(list, 0, rows(lista), rows(lista));
        waitFor(() -> rows(lista) == 22);
    }

    @Test
    public void aContentWithoutADateIsListed() throws Exception {
        // A copy of content 13 with id 400 and an empty date; the canteen list must show it next
        // to the original, 2 rows.
        server.rows("contenuti").put(new JSONObject(server.find("contenuti", "id", "13").toString()).put("id", 400)
                .put("data_ultima_modifica", ""));
        ListaIstitutoActivity lista = open("RMIC000001", "mensa").get();
        waitFor(() -> rows(lista) == 2);
    }

    @Test
    public void cancelledContentIsStruckThrough() throws Exception {
        ListaIstitutoActivity lista = open("RMIC000001", "colloqui").get();
        waitFor(() -> rows(lista) == 1);
        ListView list = lista.findViewById(R.id.list_view);
        // Builds the row view straight from the adapter with no recycled view. The title must
        // carry the strike-through paint flag, and the reference date must appear as
        // day/month/year.
        View row = list.getAdapter().getView(0, null, list);
        TextView titolo = row.findViewById(R.id.titolo_contenuto);
        assertTrue((titolo.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
        assertEquals("14/12/2026", ((TextView) row.findViewById(R.id.data_riferimento)).getText().toString());
    }

    @Test
    public void unregisteredSchoolIsTold() throws Exception {
        // The second school code gives the not-registered message instead of a list.
        ListaIstitutoActivity lista = open("RMIC000002", "avvisi_orario").get();
        TextView noContent = lista.findViewById(R.id.no_content);
        waitFor(() -> noContent.getVisibility() == View.VISIBLE);
        assertTrue(noContent.getText().toString().startsWith("La tua scuola non risulta ancora registrata"));
    }

    @Test
    public void silentSwitchMutesTheCategoryForTheSchool() throws Exception {
        ListaIstitutoActivity lista = open("RMIC000001", "mensa").get();
        waitFor(() -> rows(lista) == 1);

        lista.openSettings(null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        CheckBox silenzioso = dialog.findViewById(R.id.check);
        // Checking adds one notifiche_off row with type "mensa", and unchecking must remove it
        // again, back to zero rows.
        silenzioso.setChecked(true);
        waitFor(() -> server.rows("notifiche_off").length() == 1);
        assertEquals("mensa", server.rows("notifiche_off").optJSONObject(0).optString("tipo"));

        silenzioso.setChecked(false);
        waitFor(() -> server.rows("notifiche_off").length() == 0);
    }
}
