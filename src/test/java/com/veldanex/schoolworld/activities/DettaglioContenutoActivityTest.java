/*
 * Checks a school's content detail opened under the "Mensa" category. It covers the attachment
 * list, the alert shown when no app can open an attachment, and confirming the read. Reading
 * content 13 then lowers its category's badge on the school wall to zero while the first row keeps
 * 11. A second test checks that cancelled content 14 shows the cancelled banner.
 */
package com.veldanex.schoolworld.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.veldanex.schoolworld.R;
import com.veldanex.schoolworld.StandInTestBase;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;

public class DettaglioContenutoActivityTest extends StandInTestBase {

    /**
     * Logs in as the demo user, passes the category, the content id and the school record, and
     * returns once the scroll view shows that the content has loaded.
     */
    private DettaglioContenutoActivity open(int id) throws Exception {
        logInDemo();
        Intent intent = new Intent().putExtra("categoria", "Mensa").putExtra("id_contenuto", id)
                .putExtra("istituto", server.find("scuole", "codice_scuola", "RMIC000001").toString());
        DettaglioContenutoActivity detail = Robolectric.buildActivity(DettaglioContenutoActivity.class, intent).setup().get();
        waitFor(() -> detail.findViewById(R.id.content_scrollview).getVisibility() == View.VISIBLE);
        return detail;
    }

    @Test
    public void confirmingTheReadLowersTheSchoolUnreadCount() throws Exception {
        DettaglioContenutoActivity detail = open(13);
        assertEquals("Menu invernale", ((TextView) detail.findViewById(R.id.titolo)).getText().toString());
        LinearLayout allegati = detail.findViewById(R.id.container_allegati);
        assertEquals(1, allegati.getChildCount());
        assertEquals("Menu invernale (PDF)", ((TextView) allegati.getChildAt(0).findViewById(R.id.title)).getText().toString());
        allegati.getChildAt(0).performClick();
        assertEquals("https://scuola.example/menu.pdf", shadowOf(detail).getNextStartedActivity().getDataString());
        // a device with no app for the attachment says so
        shadowOf(detail.getApplication()).checkActivities(true);
        allegati.getChildAt(0).performClick();
        assertEquals("Nessuna app può aprire questo allegato", shadowOf(alert()).getMessage().toString());
        shadowOf(detail.getApplication()).checkActivities(false);
        click(alert(), AlertDialog.BUTTON_POSITIVE);

        detail.onClickConferma(null);
        click(alert(), AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> detail.findViewById(R.id.confermata_lettura).getVisibility() == View.VISIBLE);
        // Once the read is confirmed, the confirm button is hidden as well as the confirmed label
        // being shown.
        assertEquals(View.GONE, detail.findViewById(R.id.button_conferma_lettura).getVisibility());

        Intent wallIntent = new Intent().putExtra("istituto", server.find("scuole", "codice_scuola", "RMIC000001").toString());
        IstitutoActivity wall = Robolectric.buildActivity(IstitutoActivity.class, wallIntent).setup().get();
        ListView menu = wall.findViewById(R.id.menu_istituto);
        // Waiting for the first row's badge to reach 11 shows that the wall's unread counts have
        // loaded.
        waitFor(() -> (Integer) ((Map<?, ?>) menu.getAdapter().getItem(0)).get("badge") == 11);
        // Row 4 holds one unread item before any read (see the wall test), so 0 here reflects the
        // read of content 13.
        assertEquals(0, ((Map<?, ?>) menu.getAdapter().getItem(4)).get("badge"));
    }

    @Test
    public void cancelledContentIsMarked() throws Exception {
        DettaglioContenutoActivity detail = open(14);
        // Content 14 is cancelled, and the box title announces it.
        assertEquals("CONTENUTO ANNULLATO", ((TextView) detail.findViewById(R.id.titolo_box)).getText().toString());
    }
}
