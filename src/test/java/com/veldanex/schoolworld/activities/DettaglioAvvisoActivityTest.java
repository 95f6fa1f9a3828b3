/*
 * Opens notice 1 for class 3 B as the demo user and checks its title and the navigator heading
 * built from the category and the class. It then follows the attachment row to an ACTION_VIEW
 * intent, confirms the read, and checks that the `server` record lists the reader.
 */
package com.veldanex.schoolworld.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.veldanex.schoolworld.R;
import com.veldanex.schoolworld.StandInTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;

public class DettaglioAvvisoActivityTest extends StandInTestBase {

    @Test
    public void noticeShowsItsAttachmentAndConfirmsTheRead() throws Exception {
        logInDemo();
        Intent intent = new Intent().putExtra("id_avviso", 1).putExtra("classe", "{\"id\":1,\"classe\":3,\"sezione\":\"B\"}");
        DettaglioAvvisoActivity detail = Robolectric.buildActivity(DettaglioAvvisoActivity.class, intent).setup().get();
        // The scroll view becomes visible only once the notice has loaded, so it serves as the
        // ready signal.
        waitFor(() -> detail.findViewById(R.id.content_scrollview).getVisibility() == View.VISIBLE);
        assertEquals("Uscita didattica al museo", ((TextView) detail.findViewById(R.id.titolo)).getText().toString());
        assertEquals("Avvisi 3 B", ((TextView) detail.findViewById(R.id.navigator_title)).getText().toString());

        LinearLayout allegati = detail.findViewById(R.id.container_allegati);
        assertEquals("Autorizzazione", ((TextView) allegati.getChildAt(0).findViewById(R.id.title)).getText().toString());
        // Tapping an attachment row starts ACTION_VIEW on that attachment's URL.
        allegati.getChildAt(0).performClick();
        Intent view = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://scuola.example/autorizzazione.pdf", view.getDataString());

        detail.onClickConferma(null);
        // `onClickConferma` only asks for confirmation; the positive button is what sends the
        // read.
        click(alert(), AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> detail.findViewById(R.id.confermata_lettura).getVisibility() == View.VISIBLE);
        // The demo user's id "1" comes first in the notice's "letto_da" array.
        assertEquals("1", server.find("avvisi", "id", "1").getJSONArray("letto_da").getString(0));
    }
}
