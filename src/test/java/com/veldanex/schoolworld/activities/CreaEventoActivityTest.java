package com.veldanex.schoolworld.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.makeramen.roundedimageview.RoundedDrawable;
import com.veldanex.schoolworld.R;
import com.veldanex.schoolworld.StandInTestBase;
import com.veldanex.schoolworld.utils.CustomTimePickerDialog;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import com.veldanex.schoolworld.utils.FKDevicePhotoLoader;
import org.robolectric.android.controller.ActivityController;

/**
 * Native graphics give bitmaps real pixels, which the colour checks read.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CreaEventoActivityTest extends StandInTestBase {

    @Test
    public void anEventCreatedWithAPictureShowsIt() throws Exception {
        logInDemo();
        server.find("iscrizioni", "id_utente", "1").put("validato", 1);
        Intent intent = new Intent().putExtra("categoria", "eventi").putExtra("classe", "{\"id\":1,\"classe\":3,\"sezione\":\"B\"}");
        CreaEventoActivity crea = Robolectric.buildActivity(CreaEventoActivity.class, intent).setup().get();
        ((EditText) crea.findViewById(R.id.nome)).setText("Festa di fine anno");
        ((EditText) crea.findViewById(R.id.descrizione)).setText("Musica e torte in giardino");
        ((EditText) crea.findViewById(R.id.luogo)).setText("Giardino della scuola");

        // the device's camera answers with its picture
        crea.caricaImmagine(null);
        // Item 0 of the picker dialog is the camera, as the action check confirms.
        shadowOf(alert()).clickOnItem(0);
        Intent camera = shadowOf(crea).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // A large solid picture with red 200, green 60 and blue 140, checked later on the detail
        // screen.
        Bitmap photo = Bitmap.createBitmap(2048, 1536, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.rgb(200, 60, 140));
        shadowOf(crea).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", photo));

        crea.openCalendar(null);
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Months count from 0, so 4 is May and the label shows 05.
        date.updateDate(2027, 4, 20);
        click(date, DatePickerDialog.BUTTON_POSITIVE);
        // Confirming the date opens the time dialog, which becomes the latest dialog.
        CustomTimePickerDialog time = (CustomTimePickerDialog) ShadowDialog.getLatestDialog();
        // The picker inside the dialog is found by the platform's own id.
        TimePicker picker = time.findViewById(Resources.getSystem().getIdentifier("timePicker", "id", "android"));
        picker.setHour(18);
        // The test expects minute position 1 to read as 30, which gives 18:30 in the label and
        // 18:30:00 in the event.
        picker.setMinute(1);
        click(time, DatePickerDialog.BUTTON_POSITIVE);
        assertEquals("20/05/2027 alle 18:30", ((TextView) crea.findViewById(R.id.data)).getText().toString());

        crea.conferma(null);
        waitFor(() -> shadowOf(alert()).getMessage().toString().startsWith("Creazione"));
        click(alert(), AlertDialog.BUTTON_POSITIVE);
        // After the confirmation, the activity started next must be the event detail, carrying the
        // event as JSON.
        Intent detail = shadowOf(crea).getNextStartedActivity();
        assertEquals(DettaglioEventoActivity.class.getName(), detail.getComponent().getClassName());
        JSONObject evento = new JSONObject(detail.getStringExtra("evento"));
        assertEquals("18:30:00", evento.getString("ora"));
        // The date goes out as year-month-day while the label shows day/month/year.
        assertEquals("2027-05-20", evento.getString("data"));

        // the detail loads the picture the stand-in keeps at the URL the event carries
        assertEquals(1, server.images.size());
        DettaglioEventoActivity dettaglio = Robolectric.buildActivity(DettaglioEventoActivity.class, detail).setup().get();
        ImageView immagine = dettaglio.findViewById(R.id.ico_info);
        // Until the picture arrives, shownPixel returns white, whose green is 255; the photo's
        // green of 60 ends the wait.
        waitFor(() -> Color.green(shownPixel(immagine)) < 100);
        // Red must be 200, give or take 8.
        assertEquals(200, Color.red(shownPixel(immagine)), 8);
    }

    /**
     * The centre pixel of the source bitmap, or white while the view holds some other drawable, so
     * waitFor keeps polling.
     */
    private static int shownPixel(ImageView view) {
        if (!(view.getDrawable() instanceof RoundedDrawable)) {
            return Color.WHITE;
        }
        Bitmap shown = ((RoundedDrawable) view.getDrawable()).getSourceBitmap();
        return shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2);
    }

    @Test
    public void aPhotoTakenWhileTheScreenWasRecreatedIsShown() throws Exception {
        logInDemo();
        // The controller is kept so the same screen can be recreated.
        ActivityController<CreaEventoActivity> controller = Robolectric.buildActivity(CreaEventoActivity.class, new Intent().putExtra("categoria", "eventi").putExtra("classe", "{\"id\":1,\"classe\":3,\"sezione\":\"B\"}")).setup();
        controller.get().caricaImmagine(null);
        shadowOf(alert()).clickOnItem(0);
        // the system recreates the screen while the camera is open
        controller.recreate();
        // The result goes straight to the recreated instance with the photo request code.
        controller.get().onActivityResult(FKDevicePhotoLoader.REQUEST_TAKE_PHOTO, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(200, 150, Bitmap.Config.ARGB_8888)));
        ImageView immagine = controller.get().findViewById(R.id.immagine);
        // The new instance shows the photo at its 200-pixel width, so the picture survives
        // recreation.
        assertEquals(200, ((RoundedDrawable) immagine.getDrawable()).getSourceBitmap().getWidth());
    }
}
