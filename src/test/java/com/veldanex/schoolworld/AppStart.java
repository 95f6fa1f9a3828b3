package com.veldanex.schoolworld;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.EditText;

import com.veldanex.schoolworld.activities.LoginActivity;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app: the launcher under Robolectric against the school web service stand-in. It
 * prints the texts on the screen and saves a PNG of it to target/screen.png. With -Dsw.email and
 * -Dsw.password it logs in and shows the screen that follows.
 * Run: mvn -B test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends StandInTestBase {

    @Test
    public void start() throws Exception {
        Activity screen = Robolectric.buildActivity(LoginActivity.class).setup().get();
        String email = System.getProperty("sw.email");
        if (email != null) {
            ((EditText) screen.findViewById(R.id.username)).setText(email);
            ((EditText) screen.findViewById(R.id.password)).setText(System.getProperty("sw.password", ""));
            ((LoginActivity) screen).onClickLogin(null);
            Activity login = screen;
            waitFor(() -> login.isFinishing() || shadowOf(login).getNextStartedActivity() != null
                    || org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog() != null
                    && !(org.robolectric.shadows.ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog));
            Intent next = shadowOf(login).peekNextStartedActivity();
            if (next != null) {
                screen = Robolectric.buildActivity(
                        Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                        .setup().get();
            }
        }
        show(screen);
    }

    static void show(Activity screen) throws Exception {
        View root = screen.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("=== " + screen.getClass().getSimpleName() + " ===");
        System.out.print(texts(root));
        System.out.println("=== saved target/screen.png ===");
    }
}
