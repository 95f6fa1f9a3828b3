package com.veldanex.schoolworld;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.EditText;

import com.veldanex.schoolworld.activities.LoginActivity;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Starts the app: the launcher under Robolectric against the stand-ins, playing the device's push
 * service. It prints the texts on the screen and saves a PNG of it to target/screen.png. With
 * -Dsw.email and -Dsw.password it logs in, prints the push channels the stand-in holds and shows
 * the screen that follows; with -Dsw.push='{"tipo":...}' a push with those custom parameters
 * arrives, its notification is tapped and the screen it opens is shown.
 * Run: mvn -B test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends StandInTestBase {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void start() throws Exception {
        Activity screen = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The launcher must be set up first, since registerDevice waits for the REGISTER service
        // start that the connector makes.
        registerDevice("appstart-device");
        String email = System.getProperty("sw.email");
        if (email != null) {
            ((EditText) screen.findViewById(R.id.username)).setText(email);
            ((EditText) screen.findViewById(R.id.password)).setText(System.getProperty("sw.password", ""));
            ((LoginActivity) screen).onClickLogin(null);
            // The lambda below needs a variable that is never reassigned, and screen is reassigned
            // later.
            Activity login = screen;
            // Login ends either with the screen finishing or with a dialog other than the progress
            // loader, which tells a failed login apart.
            waitFor(() -> login.isFinishing() || ShadowAlertDialog.getLatestAlertDialog() != null
                    && !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog));
            if (login.isFinishing()) {
                // On success, the activity the login started is built from its intent.
                screen = open(shadowOf(login).getNextStartedActivity());
                // The pause lets background replies arrive; waitFor with a true condition then
                // only idles the main looper once to deliver them.
                Thread.sleep(500);
                waitFor(() -> true);
                System.out.println("=== push channels on the BDArena stand-in: " + arena.subscriptions.values());
            }
        }
        String push = System.getProperty("sw.push");
        if (push != null) {
            // Built like the push service's delivery: aimed at this package with its own category,
            // and carrying the push body and the given custom parameters.
            app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
                    .addCategory(app.getPackageName()).putExtra("identifier", "appstart").putExtra("body", "Notifica")
                    .putExtra("custom_parameters", push));
            NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            // The notification is read from the shadow manager once the receiver has posted it.
            waitFor(() -> !shadowOf(manager).getAllNotifications().isEmpty());
            // Sending the content intent stands for tapping the notification.
            shadowOf(manager).getAllNotifications().get(0).contentIntent.send();
            waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
            screen = open(shadowOf(app).getNextStartedActivity());
            Thread.sleep(500);
            waitFor(() -> true);
        }
        show(screen);
    }

    /**
     * Builds the activity named by the intent's component and passes the intent, so its extras
     * reach the screen.
     */
    private static Activity open(Intent intent) throws Exception {
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                .setup().get();
    }

    static void show(Activity screen) throws Exception {
        View root = screen.getWindow().getDecorView();
        // The decor view is measured and laid out by hand at 1080 by 1920, so drawing has a
        // definite size that matches the bitmap.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Try-with-resources closes the stream even when compress fails.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("=== " + screen.getClass().getSimpleName() + " ===");
        // Only visible views with non-empty text are printed, one per line.
        System.out.print(texts(root));
        System.out.println("=== saved target/screen.png ===");
    }
}
