/*
 * Tests the profile screen after a demo login. The show-my-data switch must reach both the server
 * and the local user. An avatar chosen from the gallery is uploaded, and its URL is stored.
 * Settings items 3 and 4 log out and disable the account. The profile links open publications,
 * events the user will attend, and adding a class.
 */
package com.veldanex.schoolworld.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.CheckBox;

import com.veldanex.schoolworld.R;
import com.veldanex.schoolworld.StandInTestBase;
import com.veldanex.schoolworld.utils.UserManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class ProfiloActivityTest extends StandInTestBase {

    private ProfiloActivity open() throws Exception {
        logInDemo();
        return Robolectric.buildActivity(ProfiloActivity.class).setup().get();
    }

    @Test
    public void showMyDataSwitchAndAvatarFromTheGallery() throws Exception {
        ProfiloActivity profilo = open();
        CheckBox mostra = profilo.findViewById(R.id.check_dati_personali);
        assertTrue(mostra.isChecked());
        // Unchecking sets mostra_dati to 0 on the server and in the stored user; the two are
        // waited for separately because each updates on its own.
        mostra.setChecked(false);
        waitFor(() -> server.user("1").optInt("mostra_dati") == 0);
        waitFor(() -> UserManager.getUserData(profilo).optInt("mostra_dati") == 0);

        Uri photo = Uri.parse("content://media/external/images/media/9");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        // Registers PNG bytes for the content URI on the shadow content resolver, so the activity
        // can read the picked image as a stream.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(photo, new ByteArrayInputStream(png.toByteArray()));
        profilo.onClickPicture(null);
        // Item 1 of the picture dialog opens the gallery. Its result comes back with RESULT_OK and
        // the photo URI as data.
        shadowOf(alert()).clickOnItem(1);
        Intent gallery = shadowOf(profilo).getNextStartedActivityForResult().intent;
        shadowOf(profilo).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(photo));
        // The stored avatarUrl stays null until the upload ends; the server's URL must point under
        // the image path.
        waitFor(() -> !UserManager.getUserData(profilo).isNull("avatarUrl"));
        assertTrue(server.user("1").getString("avatarUrl").contains("/sw/img/"));
    }

    @Test
    public void logoutGoesBackToTheLoginScreen() throws Exception {
        ProfiloActivity profilo = open();
        profilo.openSettings(null);
        // Item 3 logs out. The login intent must carry FLAG_ACTIVITY_CLEAR_TASK, and no user stays
        // logged in.
        shadowOf(alert()).clickOnItem(3);

        Intent login = shadowOf(profilo).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertFalse(UserManager.isUserLogged(profilo));
    }

    @Test
    public void aDisabledAccountComesBackWithANewLogin() throws Exception {
        ProfiloActivity profilo = open();
        profilo.openSettings(null);
        // Item 4 disables the account after a positive confirmation: the user is logged out, and
        // the server flags the account.
        shadowOf(alert()).clickOnItem(4);
        click(alert(), AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> !UserManager.isUserLogged(profilo));
        assertTrue(server.user("1").optBoolean("disabilitato"));

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((android.widget.EditText) login.findViewById(R.id.username)).setText("demo@famiglia.example");
        ((android.widget.EditText) login.findViewById(R.id.password)).setText("demo1234");
        // Logging in again with the demo credentials must clear the disabled flag on the server.
        login.onClickLogin(null);
        waitFor(login::isFinishing);
        assertFalse(server.user("1").has("disabilitato"));
    }

    @Test
    public void linksOpenPublicationsAndEventsIWillAttend() throws Exception {
        ProfiloActivity profilo = open();
        profilo.goPubblicazioni(null);
        assertEquals(ListaPubblicazioniActivity.class.getName(), shadowOf(profilo).getNextStartedActivity().getComponent().getClassName());
        // The events link opens the list with is_partecipero set, the mode that spans all of the
        // user's classes.
        profilo.goEventi(null);
        Intent eventi = shadowOf(profilo).getNextStartedActivity();
        assertTrue(eventi.getBooleanExtra("is_partecipero", false));
        profilo.goAggiungiClasse(null);
        assertEquals(AggiungiClasseActivity.class.getName(), shadowOf(profilo).getNextStartedActivity().getComponent().getClassName());
    }
}
