package com.veldanex.schoolworld;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.veldanex.schoolworld.utils.UserManager;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import bdarena.BDArenaServer;
import schoolws.SchoolWebService;

/**
 * Runs each test against fresh stand-ins of the school web service and of the BDArena server, on
 * the addresses the app reads from schoolworld.ws and bdarena.rest. The BDArena connector that the
 * app starts reaches its server once the test runs the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class StandInTestBase {

    /**
     * Both servers start before each test and stop after it, so rows a test adds never reach the
     * next one.
     */
    protected SchoolWebService server;
    protected BDArenaServer arena;

    @Before
    public void startServer() throws Exception {
        server = SchoolWebService.startForApp();
        arena = BDArenaServer.startForApp();
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
        arena.stop();
    }

    /**
     * Runs the main looper, frames included, until the condition holds, so Volley's replies and
     * Picasso's images get delivered.
     */
    public static void waitFor(BooleanSupplier condition) {
        // The deadline is 15 seconds of wall time; once it passes, the wait fails with an
        // AssertionError.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            // Each pass moves the looper clock 20 ms so delayed posts and frames run. The 10 ms
            // sleep leaves time for replies from other threads.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // A final idle runs whatever the last pass posted, even when the condition held on the
        // first check.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Stores the demo family account as the logged user, as a login does. */
    protected void logInDemo() throws Exception {
        logIn("1");
    }

    /** Stores the seeded user with this id as the logged user. */
    protected void logIn(String id) throws Exception {
        UserManager.setUserData(RuntimeEnvironment.getApplication(), SchoolWebService.publicUser(server.user(id)));
    }

    /**
     * Answers the BDArena connector's push registration as the device's push service does; gives
     * back the REGISTER request it answered.
     */
    protected Intent registerDevice(String token) {
        Application app = RuntimeEnvironment.getApplication();
        // peek leaves the service queued. If any other service was started first, this wait keeps
        // failing until the timeout.
        waitFor(() -> {
            Intent started = shadowOf(app).peekNextStartedService();
            return started != null && "com.google.android.c2dm.intent.REGISTER".equals(started.getAction());
        });
        Intent register = shadowOf(app).getNextStartedService();
        // The reply is the REGISTRATION broadcast carrying the token, addressed the way the push
        // service addresses it.
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.REGISTRATION").setPackage(app.getPackageName())
                .addCategory(app.getPackageName()).putExtra("registration_id", token));
        waitFor(() -> arena.players.values().stream().anyMatch(p -> token.equals(p.optString("device_token"))));
        return register;
    }

    /** The newest dialog that is not the loader, once it shows. */
    public static AlertDialog alert() {
        // Loaders are ProgressDialogs and are skipped, as are dialogs that are not yet showing.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog)
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    public static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // The idle lets the button's handlers finish before click returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Every text shown in a view tree, one per line. */
    public static String texts(View view) {
        StringBuilder out = new StringBuilder();
        // INVISIBLE and GONE subtrees both yield nothing, and empty text views are skipped.
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out.toString();
    }
}
