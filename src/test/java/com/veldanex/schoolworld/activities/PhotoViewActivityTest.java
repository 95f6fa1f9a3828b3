/*
 * Checks that an event picture goes from the event detail to the full-screen viewer. A 200 by 100
 * solid-colour JPEG is served from the test server's image map, and event 1's image field points
 * at its URL. The event detail then opens, and showImage starts the viewer. The viewer is built
 * from that very intent, and the test checks the colour of the shown bitmap's centre pixel.
 */
package com.veldanex.schoolworld.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import com.veldanex.schoolworld.R;
import com.veldanex.schoolworld.StandInTestBase;

import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

/**
 * Native graphics mode makes bitmaps really encode and decode, which the pixel check needs.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoViewActivityTest extends StandInTestBase {

    @Test
    public void theEventPictureOpensFullScreen() throws Exception {
        logInDemo();
        Bitmap picture = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.rgb(30, 120, 220));
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        server.images.put("festa.jpg", jpeg.toByteArray());
        // The URL is resolved against the server base address in the schoolworld.ws system
        // property, so it points at the image path the server serves.
        String url = java.net.URI.create(System.getProperty("schoolworld.ws")).resolve("/sw/img/festa.jpg").toString();
        server.find("eventi", "id", "1").put("immagine", url);

        Intent intent = new Intent().putExtra("categoria", "eventi").putExtra("classe", "{\"id\":1,\"classe\":3,\"sezione\":\"B\"}")
                .putExtra("evento", "{\"id\":1}");
        DettaglioEventoActivity detail = Robolectric.buildActivity(DettaglioEventoActivity.class, intent).setup().get();
        // The content scroll view turns visible once the event has loaded; showImage is called
        // only after that.
        waitFor(() -> detail.findViewById(R.id.content_scrollview).getVisibility() == View.VISIBLE);
        detail.showImage(null);
        Intent photo = shadowOf(detail).getNextStartedActivity();
        assertEquals(url, photo.getStringExtra("picture_url"));

        PhotoViewActivity view = Robolectric.buildActivity(PhotoViewActivity.class, photo).setup().get();
        ImageView image = view.findViewById(R.id.photo);
        waitFor(() -> image.getDrawable() instanceof BitmapDrawable);
        Bitmap shown = ((BitmapDrawable) image.getDrawable()).getBitmap();
        // JPEG is lossy, so the blue channel is compared to 220 with a tolerance of 8.
        assertEquals(220, Color.blue(shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2)), 8);
    }
}
