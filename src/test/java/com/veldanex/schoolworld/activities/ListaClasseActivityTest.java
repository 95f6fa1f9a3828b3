/*
 * Exercises the class list screen for notices and events. Each test builds the screen with
 * Robolectric from an intent holding a class as JSON, a category, a title and an icon, then reads
 * rows straight from the list adapter as maps. Tests seed or change rows on the shared test server
 * before the screen opens, and they wait for the loader or the adapter count because loading runs
 * asynchronously. Paging is driven by calling onScroll directly with a window whose last row is
 * the last item.
 */
package com.veldanex.schoolworld.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import com.veldanex.schoolworld.R;
import com.veldanex.schoolworld.StandInTestBase;

import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.android.controller.ActivityController;
import org.json.JSONException;

public class ListaClasseActivityTest extends StandInTestBase {

    /**
     * Class JSON sent as the "classe" extra; the silent switch test expects its id 1 back as the
     * muted class id.
     */
    private static final String CLASSE = "{\"id\":1,\"classe\":3,\"sezione\":\"B\"}";

    /**
     * Logs in the demo user before the screen is built, since the list is loaded for that session.
     * Returns only once the loader view is GONE, so callers can read the adapter without waiting
     * again.
     */
    private ListaClasseActivity open(Intent intent) throws Exception {
        logInDemo();
        ListaClasseActivity lista = Robolectric.buildActivity(ListaClasseActivity.class, intent).setup().get();
        waitFor(() -> lista.findViewById(R.id.loader).getVisibility() == View.GONE);
        return lista;
    }

    /**
     * The title extra is just the category key, and the icon is the notices drawable even when
     * events are opened.
     */
    private ListaClasseActivity open(String categoria) throws Exception {
        return open(new Intent().putExtra("classe", CLASSE).putExtra("categoria", categoria)
                .putExtra("categoria_title", categoria).putExtra("categoria_icon", R.drawable.ico_avvisi));
    }

    /** Twelve notices more for class 1, newer than the seeded ones. */
    private void twelveNotices() throws JSONException {
        // Each copy starts from notice 1 so it keeps that notice's class and other fields, and
        // gets ids 100 to 111. The day digit is i % 9 + 1, so i = 0 gives 1, i = 8 gives 9 and i =
        // 9 wraps to 1. It always stays one digit, which the leading "0" needs.
        for (int i = 0; i < 12; i++) {
            server.rows("avvisi").put(new JSONObject(server.find("avvisi", "id", "1").toString()).put("id", 100 + i)
                    .put("titolo", "Avviso " + i).put("data_creazione", "2026-12-0" + (i % 9 + 1) + " 10:00:00"));
        }
    }

    /**
     * Works only because this adapter's items are maps; any other item type fails the cast.
     */
    private static Map<?, ?> row(ListaClasseActivity lista, int position) {
        return (Map<?, ?>) ((ListView) lista.findViewById(R.id.list_view)).getAdapter().getItem(position);
    }

    @Test
    public void noticesListNewestFirstWithUnreadAndCancelledMarks() throws Exception {
        ListaClasseActivity lista = open("avvisi");
        ListView list = lista.findViewById(R.id.list_view);
        // Class 1 has three seeded notices. Row 0 is the newest and unread. Row 2 is cancelled and
        // is not flagged new.
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Consegna pagelle", row(lista, 0).get("titolo"));
        assertEquals(true, row(lista, 0).get("is_new"));
        assertEquals(true, row(lista, 2).get("annullato"));
        assertEquals(false, row(lista, 2).get("is_new"));
        // The add button stays hidden for notices, unlike the events case below.
        assertEquals(View.GONE, lista.findViewById(R.id.button_plus_container).getVisibility());

        // Clicking position 1 must start the notice detail for notice id 1.
        shadowOf(list).performItemClick(1);
        Intent detail = shadowOf(lista).getNextStartedActivity();
        assertEquals(DettaglioAvvisoActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(1, detail.getIntExtra("id_avviso", 0));
    }

    @Test
    public void pagingGoesOnAfterARefreshAndAfterAFailedPage() throws Exception {
        logInDemo();
        // Built through a controller instead of open() so the test can pause and resume the same
        // activity later.
        ActivityController<ListaClasseActivity> controller = Robolectric.buildActivity(ListaClasseActivity.class, new Intent()
                .putExtra("classe", CLASSE).putExtra("categoria", "avvisi").putExtra("categoria_title", "avvisi")
                .putExtra("categoria_icon", R.drawable.ico_avvisi)).setup();
        ListaClasseActivity lista = controller.get();
        ListView list = lista.findViewById(R.id.list_view);
        // The adapter can still be null here, so the wait checks for null before reading the
        // count.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);

        // new notices arrive while the user is in a notice; back in the list it is loaded again
        twelveNotices();
        // Pausing and resuming reloads the list. With 15 notices now present, only the first page
        // of 10 shows.
        controller.pause().resume();
        waitFor(() -> list.getAdapter().getCount() == 10);

        // the next page fails, and comes at the next reach of the bottom
        server.down = true;
        // First visible 0, 10 visible and 10 in total means the last row is on screen, which asks
        // for the next page; the server is down, so that request fails.
        lista.onScroll(list, 0, 10, 10);
        // There is no view change to poll for after a failed page, so the test waits a fixed
        // second before bringing the server back.
        long failed = System.currentTimeMillis() + 1000;
        waitFor(() -> System.currentTimeMillis() > failed);
        server.down = false;
        // The same bottom reach must now fetch the remaining five rows, taking the count from 10
        // to 15. A page that failed must not end paging.
        lista.onScroll(list, 0, 10, 10);
        waitFor(() -> list.getAdapter().getCount() == 15);
    }

    @Test
    public void aNoticeWithoutACreationDateIsListed() throws Exception {
        // A copy of notice 1 with id 50 and an empty creation date; the list must still count it,
        // giving 4 rows instead of 3.
        server.rows("avvisi").put(new JSONObject(server.find("avvisi", "id", "1").toString()).put("id", 50).put("data_creazione", ""));
        ListaClasseActivity lista = open("avvisi");
        assertEquals(4, ((ListView) lista.findViewById(R.id.list_view)).getAdapter().getCount());
    }

    @Test
    public void orderingByEventDateReloadsTheList() throws Exception {
        ListaClasseActivity lista = open("avvisi");
        // orderList opens a choice dialog; item 1 reorders the list by event date, and the list
        // reloads in that order.
        lista.orderList(null);
        AlertDialog dialog = alert();
        shadowOf(dialog).clickOnItem(1);
        waitFor(() -> "Recita di Natale".equals(row(lista, 0).get("titolo")));
        assertEquals("Uscita didattica al museo", row(lista, 1).get("titolo"));
    }

    @Test
    public void eventsHaveTheAddButtonAndTheSilentSwitch() throws Exception {
        // Class 1 has a single event, and the add button is shown for events.
        ListaClasseActivity lista = open("eventi");
        assertEquals(1, ((ListView) lista.findViewById(R.id.list_view)).getAdapter().getCount());
        assertEquals(View.VISIBLE, lista.findViewById(R.id.button_plus_container).getVisibility());

        // The create screen gets the category in its intent.
        lista.onClickAdd(null);
        Intent crea = shadowOf(lista).getNextStartedActivity();
        assertEquals(CreaEventoActivity.class.getName(), crea.getComponent().getClassName());
        assertEquals("eventi", crea.getStringExtra("categoria"));

        lista.openSettings(null);
        Dialog settings = ShadowDialog.getLatestDialog();
        ((CheckBox) settings.findViewById(R.id.check)).setChecked(true);
        waitFor(() -> server.rows("notifiche_off").length() == 1);
        JSONObject muted = server.rows("notifiche_off").getJSONObject(0);
        assertEquals("1", muted.getString("id_classe"));
        assertEquals("eventi", muted.getString("tipo"));
    }

    @Test
    public void eventsIWillAttendSpanTheUserClasses() throws Exception {
        // No class extra here: is_partecipero lists events across all of the user's classes and
        // hides the top bar. Each row's own class is passed on, as the section B in the detail
        // intent shows.
        ListaClasseActivity lista = open(new Intent().putExtra("is_partecipero", true).putExtra("categoria", "eventi")
                .putExtra("categoria_title", "Eventi a cui parteciperò").putExtra("categoria_icon", R.drawable.ico_eventi));
        ListView list = lista.findViewById(R.id.list_view);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Pizza di classe", row(lista, 0).get("titolo"));
        assertEquals(View.GONE, lista.findViewById(R.id.top_bar).getVisibility());

        shadowOf(list).performItemClick(0);
        Intent detail = shadowOf(lista).getNextStartedActivity();
        assertEquals(DettaglioEventoActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("B", new JSONObject(detail.getStringExtra("classe")).getString("sezione"));
    }
}
