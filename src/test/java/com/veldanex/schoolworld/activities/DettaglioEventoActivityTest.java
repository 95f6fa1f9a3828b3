/*
 * Checks the class event detail for several users, each opened through `open`, which logs in and
 * passes only the event id. Tests cover joining and then leaving event 2 with the participant's
 * stored value, adding a comment to event 1, and the owner cancelling event 1. Another test shows
 * that the gift button on birthday event 2 is hidden from its creator and, for anyone else, starts
 * gift creation for that event.
 */
package com.veldanex.schoolworld.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.veldanex.schoolworld.R;
import com.veldanex.schoolworld.StandInTestBase;

import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class DettaglioEventoActivityTest extends StandInTestBase {

    private static final String CLASSE = "{\"id\":1,\"classe\":3,\"sezione\":\"B\"}";

    /**
     * Passes an event JSON that carries only its id, so the activity must load the rest itself.
     * The helper returns once the scroll view is visible.
     */
    private DettaglioEventoActivity open(String user, int id) throws Exception {
        logIn(user);
        Intent intent = new Intent().putExtra("categoria", "eventi").putExtra("classe", CLASSE)
                .putExtra("evento", new JSONObject().put("id", id).toString());
        DettaglioEventoActivity detail = Robolectric.buildActivity(DettaglioEventoActivity.class, intent).setup().get();
        waitFor(() -> detail.findViewById(R.id.content_scrollview).getVisibility() == View.VISIBLE);
        return detail;
    }

    private static String text(DettaglioEventoActivity detail, int id) {
        return ((TextView) detail.findViewById(id)).getText().toString();
    }

    @Test
    public void joinThenLeave() throws Exception {
        DettaglioEventoActivity detail = open("1", 2);
        assertEquals("Parteciperai all'evento?", text(detail, R.id.partecipaLabel));

        detail.onTapPartecipa(null);
        click(alert(), AlertDialog.BUTTON_POSITIVE);
        // After joining, the join button is hidden and the label changes to the joined wording.
        waitFor(() -> detail.findViewById(R.id.partecipa).getVisibility() == View.GONE);
        assertEquals("Partecipi all'evento", text(detail, R.id.partecipaLabel));

        detail.onTapNotPartecipa(null);
        click(alert(), AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> detail.findViewById(R.id.no_partecipa).getVisibility() == View.GONE);
        assertEquals("Non partecipi all'evento", text(detail, R.id.partecipaLabel));
        // Participant index 1 stores -1 after leaving; the gift test shows 1 stored after joining.
        assertEquals(-1, server.find("eventi", "id", "2").getJSONArray("partecipanti").getJSONObject(1).getInt("partecipazione"));

        // `goPartecipanti` starts the participant list screen.
        detail.goPartecipanti(null);
        assertEquals(PartecipantiActivity.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aCommentAppears() throws Exception {
        DettaglioEventoActivity detail = open("1", 1);
        ((EditText) detail.findViewById(R.id.commento)).setText("Porto le bibite!");
        detail.inviaCommento(null);

        ListView commenti = detail.findViewById(R.id.commenti_listview);
        // The adapter appears only after the server replies, so this waits for both the adapter
        // and a single row.
        waitFor(() -> commenti.getAdapter() != null && commenti.getAdapter().getCount() == 1);
        Map<?, ?> commento = (Map<?, ?>) commenti.getAdapter().getItem(0);
        assertEquals("Porto le bibite!", commento.get("testo"));
        // The comment line ends with "da" followed by the author's full name.
        assertTrue(commento.get("comment_data").toString().endsWith("da Giulia Rossi"));
        // The input field is cleared once the comment is sent.
        assertEquals("", ((EditText) detail.findViewById(R.id.commento)).getText().toString());
    }

    @Test
    public void theOwnerCancels() throws Exception {
        // User "2" owns event 1; the eye icon is shown to the owner.
        DettaglioEventoActivity detail = open("2", 1);
        assertEquals(View.VISIBLE, detail.findViewById(R.id.ico_eye).getVisibility());

        detail.openSettingsEvento(null);
        // Item 1 of the settings menu is cancel, which then asks for confirmation.
        shadowOf(alert()).clickOnItem(1);
        click(alert(), AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> shadowOf(alert()).getMessage().toString().equals("L'evento è stato annullato con successo"));
        click(alert(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(1, server.find("eventi", "id", "1").getInt("annullato"));

        // Reopening as user "1" shows the cancelled banner and hides both participation buttons.
        DettaglioEventoActivity again = open("1", 1);
        assertEquals("EVENTO ANNULLATO", text(again, R.id.titolo_box));
        assertEquals(View.GONE, again.findViewById(R.id.partecipa).getVisibility());
        assertEquals(View.GONE, again.findViewById(R.id.no_partecipa).getVisibility());
    }

    @Test
    public void onlyOthersSeeTheBirthdayGiftButton() throws Exception {
        // User "3" created birthday event 2, so the gift button stays hidden for them.
        DettaglioEventoActivity creator = open("3", 2);
        assertEquals(View.GONE, creator.findViewById(R.id.button_regalo).getVisibility());
        assertEquals("Compleanno di Marco", text(creator, R.id.titolo));

        DettaglioEventoActivity other = open("1", 2);
        assertEquals(View.VISIBLE, other.findViewById(R.id.button_regalo).getVisibility());
        other.onTapRegalo(null);
        // Confirming starts gift creation with event 2's JSON in the "evento" extra.
        click(alert(), AlertDialog.BUTTON_POSITIVE);
        Intent crea = shadowOf(other).getNextStartedActivity();
        assertEquals(CreaRegaloActivity.class.getName(), crea.getComponent().getClassName());
        assertEquals(2, new JSONObject(crea.getStringExtra("evento")).getInt("id"));
    }
}
