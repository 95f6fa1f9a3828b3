/*
 * Checks the class forum grid and the discussion detail. `open` logs in, validates the enrolment
 * and waits for the loader to hide. `items` and `titolo` read the grid's entries through the
 * adapter it wraps. Tests create a discussion that appears first after a pause and resume, switch
 * between the most-viewed and favourites filters, and comment on and then delete a discussion as
 * its author.
 */
package com.veldanex.schoolworld.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;

import com.felipecsl.asymmetricgridview.library.widget.AsymmetricGridView;
import com.felipecsl.asymmetricgridview.library.widget.AsymmetricGridViewAdapter;
import com.veldanex.schoolworld.R;
import com.veldanex.schoolworld.StandInTestBase;
import com.veldanex.schoolworld.utils.AsyncItem;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class ForumActivityTest extends StandInTestBase {

    private static final String CLASSE = "{\"id\":1,\"classe\":3,\"sezione\":\"B\"}";

    /**
     * Returns the controller rather than the activity, so a test can drive pause and resume on it.
     */
    private ActivityController<ForumActivity> open() throws Exception {
        logInDemo();
        server.find("iscrizioni", "id_utente", "1").put("validato", 1);
        ActivityController<ForumActivity> controller = Robolectric.buildActivity(ForumActivity.class, new Intent().putExtra("classe", CLASSE)).setup();
        waitFor(() -> controller.get().findViewById(R.id.loader).getVisibility() == View.GONE);
        return controller;
    }

    /**
     * The asymmetric grid wraps the item adapter, so the wrapped adapter is unwrapped to reach the
     * `AsyncItem` entries.
     */
    private static ListAdapter items(ForumActivity forum) {
        AsymmetricGridView grid = forum.findViewById(R.id.list_view);
        return ((AsymmetricGridViewAdapter<?>) grid.getAdapter()).getWrappedAdapter();
    }

    private static String titolo(ForumActivity forum, int position) {
        // `optString` gives an empty string when an item has no "titolo".
        return ((AsyncItem) items(forum).getItem(position)).getContent().optString("titolo");
    }

    @Test
    public void aNewDiscussionAppearsInTheGrid() throws Exception {
        ActivityController<ForumActivity> controller = open();
        ForumActivity forum = controller.get();
        assertEquals(2, items(forum).getCount());

        forum.onClickAdd(null);
        // The intent started by `onClickAdd` is reused to build the creation screen itself.
        Intent nuova = shadowOf(forum).getNextStartedActivity();
        CreaDiscussioneActivity crea = Robolectric.buildActivity(CreaDiscussioneActivity.class, nuova).setup().get();
        ((EditText) crea.findViewById(R.id.nome)).setText("Libri usati");
        ((EditText) crea.findViewById(R.id.descrizione)).setText("Cerco i libri di terza in buono stato.");
        crea.conferma(null);
        waitFor(() -> shadowOf(alert()).getMessage().toString().startsWith("Creazione"));
        click(alert(), AlertDialog.BUTTON_POSITIVE);
        // Dismissing the success alert opens the new discussion's detail.
        assertEquals(DettaglioForumActivity.class.getName(), shadowOf(crea).getNextStartedActivity().getComponent().getClassName());

        // The grid reaches three items only after pause and resume, so the list is fetched again
        // when the screen resumes.
        controller.pause().resume();
        waitFor(() -> items(forum).getCount() == 3);
        assertEquals("Libri usati", titolo(forum, 0));
        // the widest cell is the first
        assertEquals(2, ((AsyncItem) items(forum).getItem(0)).getColumnSpan());
    }

    @Test
    public void filtersShowFavouritesAndTheMostViewed() throws Exception {
        ForumActivity forum = open().get();
        assertEquals("Merenda condivisa", titolo(forum, 0));

        // The most-viewed filter reorders the grid and puts a different discussion first.
        forum.onClickVisti(null);
        waitFor(() -> "Compiti delle vacanze".equals(titolo(forum, 0)));

        forum.onClickFavoriti(null);
        // No discussion is a favourite yet, so the empty view shows.
        waitFor(() -> forum.findViewById(R.id.no_content).getVisibility() == View.VISIBLE);

        // a favourite set on the discussion shows under the filter
        Intent intent = new Intent().putExtra("classe", CLASSE).putExtra("discussione", "{\"id\":2}");
        DettaglioForumActivity detail = Robolectric.buildActivity(DettaglioForumActivity.class, intent).setup().get();
        waitFor(() -> detail.findViewById(R.id.content_scrollview).getVisibility() == View.VISIBLE);
        detail.openSettingsForum(null);
        // Item 0 of the settings menu marks the discussion as a favourite, which adds
        // "preferita_da" to its record.
        shadowOf(alert()).clickOnItem(0);
        waitFor(() -> server.find("discussioni", "id", "2").has("preferita_da"));

        // A fresh forum screen is needed to read the updated favourites; `open` logs in and
        // validates again.
        ForumActivity again = open().get();
        again.onClickFavoriti(null);
        waitFor(() -> again.findViewById(R.id.no_content).getVisibility() == View.GONE && items(again).getCount() == 1);
        assertEquals("Merenda condivisa", titolo(again, 0));
    }

    @Test
    public void aCommentAppearsAndTheAuthorDeletes() throws Exception {
        // User "2" is the author of discussion 1, which gives access to deleting it.
        logIn("2");
        Intent intent = new Intent().putExtra("classe", CLASSE).putExtra("discussione", "{\"id\":1}");
        DettaglioForumActivity detail = Robolectric.buildActivity(DettaglioForumActivity.class, intent).setup().get();
        waitFor(() -> detail.findViewById(R.id.content_scrollview).getVisibility() == View.VISIBLE);

        ((EditText) detail.findViewById(R.id.commento)).setText("Sono 40 pagine.");
        detail.inviaCommento(null);
        android.widget.ListView commenti = detail.findViewById(R.id.commenti_listview);
        waitFor(() -> commenti.getAdapter() != null && commenti.getAdapter().getCount() == 1);
        assertEquals(1, server.find("discussioni", "id", "1").getJSONArray("commenti").length());

        detail.openSettingsForum(null);
        // Item 2 of the settings menu is delete; after confirmation the record disappears from
        // `server`.
        shadowOf(alert()).clickOnItem(2);
        click(alert(), AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> server.find("discussioni", "id", "1") == null);
    }
}
