/*
 * Drives the gift-creation screen through Robolectric from a demo login. The first test opens it
 * from a birthday event and attaches a gallery picture through the shadow content resolver. It
 * then confirms and checks that the `server` records link the new gift to the event, and that the
 * birthday's creator sees only one gift in the class list. The second test checks that a camera
 * result delivered to a recreated activity still reaches the image view.
 */
package com.veldanex.schoolworld.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.veldanex.schoolworld.R;
import com.veldanex.schoolworld.StandInTestBase;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import android.widget.ImageView;
import com.makeramen.roundedimageview.RoundedDrawable;
import com.veldanex.schoolworld.utils.FKDevicePhotoLoader;
import org.robolectric.android.controller.ActivityController;

public class CreaRegaloActivityTest extends StandInTestBase {

    /**
     * Class record passed as the "classe" extra to every screen built in this file.
     */
    private static final String CLASSE = "{\"id\":1,\"classe\":3,\"sezione\":\"B\"}";

    @Test
    public void aGiftForABirthdayIsLinkedAndKeptFromItsCreator() throws Exception {
        logInDemo();
        // Validates the demo user's enrolment in the `server` records before the activity is
        // built, so that state is already in place when the screen loads.
        server.find("iscrizioni", "id_utente", "1").put("validato", 1);
        Intent intent = new Intent().putExtra("categoria", "compleanni").putExtra("classe", CLASSE)
                .putExtra("evento", server.find("eventi", "id", "2").toString());
        CreaRegaloActivity crea = Robolectric.buildActivity(CreaRegaloActivity.class, intent).setup().get();
        // The name and the dd/MM/yyyy date are filled in from the birthday event given in
        // "evento", before the user types anything.
        assertEquals("Regalo per Marco", ((EditText) crea.findViewById(R.id.nome)).getText().toString());
        assertEquals("16/01/2027", ((TextView) crea.findViewById(R.id.data)).getText().toString());
        ((EditText) crea.findViewById(R.id.descrizione)).setText("Un pallone da calcio");

        // the gallery answers with a picture of the device
        Uri photo = Uri.parse("content://media/external/images/media/7");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // Encodes a real 640x480 PNG, so the stream registered below holds bytes the activity can
        // actually decode as an image.
        Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        // Any later open of this URI through the application's content resolver returns these PNG
        // bytes.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(photo, new ByteArrayInputStream(png.toByteArray()));
        crea.caricaImmagine(null);
        // Item 1 of the source chooser starts the gallery request; the second test uses item 0 for
        // the camera.
        shadowOf(alert()).clickOnItem(1);
        Intent gallery = shadowOf(crea).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        // Answers the recorded gallery request with the picture's URI, as the system would after a
        // pick.
        shadowOf(crea).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(photo));

        crea.conferma(null);
        // Creation completes asynchronously, so this polls until the alert whose message starts
        // with "Creazione" replaces the earlier one.
        waitFor(() -> shadowOf(alert()).getMessage().toString().startsWith("Creazione"));
        // Dismissing the success alert starts the gift detail, with the created gift as JSON in
        // the "regalo" extra.
        click(alert(), AlertDialog.BUTTON_POSITIVE);
        JSONObject regalo = new JSONObject(shadowOf(crea).getNextStartedActivity().getStringExtra("regalo"));
        assertTrue(regalo.getString("immagine").contains("/sw/img/"));
        // The event record now carries the new gift's id under "regalo", which is the link this
        // test checks.
        assertEquals(regalo.getInt("id"), server.find("eventi", "id", "2").getInt("regalo"));

        // the birthday's creator does not see the gift among the class gifts
        logIn("3");
        Intent lista = new Intent().putExtra("classe", CLASSE).putExtra("categoria", "regali").putExtra("categoria_title", "Regali");
        ListaClasseActivity regali = Robolectric.buildActivity(ListaClasseActivity.class, lista).setup().get();
        ListView list = regali.findViewById(R.id.list_view);
        waitFor(() -> list.getAdapter() != null);
        // One gift is listed for the creator, so the gift just created is not among those shown.
        assertEquals(1, list.getAdapter().getCount());
    }

    @Test
    public void aPhotoTakenWhileTheScreenWasRecreatedIsShown() throws Exception {
        logInDemo();
        ActivityController<CreaRegaloActivity> controller = Robolectric.buildActivity(CreaRegaloActivity.class, new Intent().putExtra("categoria", "regali").putExtra("classe", CLASSE)).setup();
        controller.get().caricaImmagine(null);
        shadowOf(alert()).clickOnItem(0);
        // the system recreates the screen while the camera is open
        controller.recreate();
        // The camera answers with a 200x150 thumbnail in the "data" extra, under the request code
        // the photo loader uses.
        controller.get().onActivityResult(FKDevicePhotoLoader.REQUEST_TAKE_PHOTO, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(200, 150, Bitmap.Config.ARGB_8888)));
        ImageView immagine = controller.get().findViewById(R.id.immagine);
        // A width of 200 shows that the new instance decoded the thumbnail from the result, rather
        // than losing it with the old instance.
        assertEquals(200, ((RoundedDrawable) immagine.getDrawable()).getSourceBitmap().getWidth());
    }
}
