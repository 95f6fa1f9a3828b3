/*
 * The tests read the base class's arena object through its players, subscriptions, per-token
 * outbox and opened push ids. A test registers a device token, logs in through LoginActivity, then
 * drives school and class screens and checks which channels the device ends up subscribed to.
 * Pushes are taken from the outbox, replayed as a received broadcast, and their notification is
 * tapped to see which activity starts. The last test checks the error codes a subscribe call gets
 * before device registration and under an unknown app key.
 */
package com.veldanex.schoolworld.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ListView;

import com.calrolin.bdarenaconnector.BDArenaConnector;
import com.calrolin.bdarenaconnector.core.BDArenaConnectorAdapter;
import com.calrolin.bdarenaconnector.core.BDArenaConnectorCore;
import com.calrolin.bdarenaconnector.core.BDArenaPush;
import com.calrolin.bdarenaconnector.data.BDArenaPlayerData;
import com.calrolin.bdarenaconnector.data.BDArenaPushData;
import com.calrolin.bdarenaconnector.exception.BDArenaError;
import com.calrolin.bdarenaconnector.utils.BDParams;
import com.veldanex.schoolworld.R;
import com.veldanex.schoolworld.StandInTestBase;
import com.veldanex.schoolworld.activities.AggiungiIstitutoActivityTest;
import com.veldanex.schoolworld.activities.DettaglioAvvisoActivity;
import com.veldanex.schoolworld.activities.DettaglioContenutoActivity;
import com.veldanex.schoolworld.activities.DettaglioIstitutoActivity;
import com.veldanex.schoolworld.activities.LoginActivity;
import com.veldanex.schoolworld.activities.PartecipantiClasse;
import com.veldanex.schoolworld.activities.ProfiloActivity;
import com.veldanex.schoolworld.activities.WallClasseActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The BDArena connector as the app runs it: start-up, the device push service's registration,
 * the app's channels, and a push that opens a screen. The test plays the device push service.
 */
public class PushManagerTest extends StandInTestBase {

    /**
     * The Robolectric application, used for broadcasts, string resources, the notification manager
     * and the started-activity queue.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    private void logIn() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.username)).setText("demo@famiglia.example");
        ((EditText) login.findViewById(R.id.password)).setText("demo1234");
        login.onClickLogin(null);
        waitFor(login::isFinishing);
    }

    private java.util.Set<String> channels() {
        // Reads only the first device's subscription set, sorted into a TreeSet; it throws
        // NoSuchElementException while nothing is subscribed, which is why callers check isEmpty
        // first.
        return new java.util.TreeSet<>(arena.subscriptions.values().iterator().next());
    }

    @Test
    public void startUpAuthenticatesTheDevicePlayer() {
        List<BDArenaPlayerData> auth = new ArrayList<>();
        BDArenaConnector.getInstance().registerEventsObserver(new BDArenaConnectorAdapter() {
            @Override
            public void arenaConnectorAuthReceivedForLocalPlayerWithData(BDArenaPlayerData player, boolean alreadyMet, boolean isOffline) {
                auth.add(player);
            }
        });
        // Authentication is reported through the observer, so the test waits for that callback
        // before checking the core's flag.
        waitFor(() -> !auth.isEmpty());
        assertTrue(BDArenaConnectorCore.getInstance().isLocalPlayerAuthenticated());
        // The auid given to the observer must match the one the arena stored for its single
        // player.
        assertEquals(arena.players.values().iterator().next().optInt("auid"), auth.get(0).getAuid());
    }

    @Test
    public void theChannelsFollowTheUsersSchoolsAndClassesAndLogoutKeepsOnlyAll() throws Exception {
        // The registration intent the app sent must carry the sender id from the app's resources.
        Intent register = registerDevice("device-token-1");
        assertEquals(app.getString(R.string.bdarena_gcm_sender_id), register.getStringExtra("sender"));
        logIn();
        // The demo user's set must reach 14 channels; containsAll checks a sample made of all, the
        // user's channel, school-keyed names and class-keyed names.
        waitFor(() -> !arena.subscriptions.isEmpty() && channels().size() == 14);
        assertTrue(channels().containsAll(java.util.Set.of("all", "utente_1", "mensa_RMIC000001", "colloqui_RMIC000001", "avvisi_1", "forum_1")));

        // a push to a class channel opens that class's screen
        BDParams custom = new BDParams();
        custom.put("tipo", "classe");
        custom.put("categoria", "avvisi");
        custom.put("id_oggetto", "2");
        custom.put("id_classe", "1");
        custom.put("numero_classe", "3");
        custom.put("sezione_classe", "B");
        BDArenaConnector.getInstance().getPushConnector().sendPushToChannel(new BDArenaPushData("push-2", "Consegna pagelle", custom), "avvisi_1");
        Intent opened = deliverAndTap("device-token-1");
        assertEquals(DettaglioAvvisoActivity.class.getName(), opened.getComponent().getClassName());
        // id_oggetto travels as a string but reaches the screen as the int extra id_avviso, and
        // the class extra is JSON whose id is the push's id_classe.
        assertEquals(2, opened.getIntExtra("id_avviso", 0));
        assertEquals("1", new JSONObject(opened.getStringExtra("classe")).getString("id"));

        // adding a school and unlocking a class in it add their channels
        AggiungiIstitutoActivityTest.addManzoni();
        // Adding a second school grows the set by 6 channels, to 20, including its mensa channel.
        waitFor(() -> channels().size() == 20 && channels().contains("mensa_MIIC000003"));

        // An unvalidated enrolment in class 4 is put on the server first, so the wall opens that
        // class locked.
        server.rows("iscrizioni").put(new JSONObject().put("id_utente", "1").put("id_classe", "4").put("validato", 0));
        WallClasseActivity wall = Robolectric.buildActivity(WallClasseActivity.class, new Intent().putExtra("codice_scuola", "MIIC000003")
                .putExtra("classe", new JSONObject().put("id_classe", 4).put("validato", 0)
                        .put("classe", new JSONObject().put("id", 4).put("classe", 1).put("sezione", "A")).toString())).setup().get();
        shadowOf((ListView) wall.findViewById(R.id.menu_istituto)).performItemClick(0);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.user_input)).setText("1a2026");
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Unlocking class 4 adds 6 more channels, to 26.
        waitFor(() -> channels().size() == 26 && channels().contains("regali_4"));

        // removing the school drops its channels and those of its classes; leaving a class drops its own
        DettaglioIstitutoActivity card = Robolectric.buildActivity(DettaglioIstitutoActivity.class,
                new Intent().putExtra("istituto", server.find("scuole", "codice_scuola", "MIIC000003").toString())).setup().get();
        card.onClickRimuovi(null);
        click(alert(), AlertDialog.BUTTON_POSITIVE);
        // Removing the school takes away both its own 6 channels and class 4's 6, back to 14.
        waitFor(() -> channels().size() == 14 && !channels().contains("regali_4") && !channels().contains("mensa_MIIC000003"));

        PartecipantiClasse partecipanti = Robolectric.buildActivity(PartecipantiClasse.class,
                new Intent().putExtra("classe", "{\"id\":1,\"classe\":3,\"sezione\":\"B\"}")).setup().get();
        partecipanti.onClickRimuovi(null);
        click(alert(), AlertDialog.BUTTON_POSITIVE);
        // Leaving class 1 drops its 6 channels, to 8.
        waitFor(() -> channels().size() == 8 && !channels().contains("avvisi_1"));

        ProfiloActivity profilo = Robolectric.buildActivity(ProfiloActivity.class).setup().get();
        profilo.goLogout();
        // After logout only all remains.
        waitFor(() -> channels().size() == 1);
        assertEquals(java.util.Set.of("all"), channels());
    }

    /** Delivers the device's first push as its push service does, and taps the notification. */
    private Intent deliverAndTap(String token) throws Exception {
        // The outbox holds pushes per device token; only the first one for this token is
        // delivered.
        waitFor(() -> arena.outbox.containsKey(token));
        JSONObject delivered = arena.outbox.get(token).get(0);
        // Replays the push service's receive broadcast to the app's own package with the
        // identifier, body and custom parameters the arena stored.
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
                .addCategory(app.getPackageName()).putExtra("identifier", delivered.getString("identifier"))
                .putExtra("body", delivered.getString("body")).putExtra("custom_parameters", delivered.getString("custom_parameters")));
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor(() -> !shadowOf(manager).getAllNotifications().isEmpty());
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals(delivered.getString("body"), shadowOf(notification).getContentText().toString());
        // Sending the content PendingIntent acts as the tap; the activity it starts is taken from
        // the application's started-activity queue.
        notification.contentIntent.send();
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void aPushSentToAChannelOpensItsScreen() throws Exception {
        registerDevice("device-token-2");
        // Subscribing to all directly, without any login, is enough to receive a push sent to that
        // channel.
        BDArenaConnector.getInstance().getPushConnector().subscribeToChannel("all");
        waitFor(() -> !arena.subscriptions.isEmpty() && channels().contains("all"));

        BDParams custom = new BDParams();
        custom.put("tipo", "istituto");
        custom.put("id_oggetto", "13");
        custom.put("categoria", "mensa");
        custom.put("codice_scuola", "RMIC000001");
        custom.put("denominazione_scuola", "Istituto Comprensivo Via Verdi");
        BDArenaConnector.getInstance().getPushConnector().sendPushToChannel(new BDArenaPushData("push-1", "Nuovo menu", custom), "all");
        Intent opened = deliverAndTap("device-token-2");
        assertEquals(DettaglioContenutoActivity.class.getName(), opened.getComponent().getClassName());
        // The lowercase categoria mensa reaches the screen as Mensa, and id_oggetto becomes the
        // int id_contenuto.
        assertEquals("Mensa", opened.getStringExtra("categoria"));
        assertEquals(13, opened.getIntExtra("id_contenuto", 0));
        // Opening the notification is reported back, so the arena ends up recording push-1 as
        // opened.
        waitFor(() -> arena.opened.contains("push-1"));
    }

    @Test
    public void aPushWithoutAScreenOpensTheApp() {
        // Broadcasts the connector's open action directly, without a notification, carrying a
        // class push for programmi_e_libri with no class extras; this test never logs in and
        // expects LoginActivity.
        app.sendBroadcast(new Intent("com.calrolin.bdarenaconnector.push.intent.OPEN").setPackage(app.getPackageName())
                .putExtra("tipo", "classe").putExtra("categoria", "programmi_e_libri").putExtra("id_oggetto", "1"));
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals(LoginActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void pushCallsNeedTheDeviceRegistrationAndTheAuthentication() throws Exception {
        List<Integer> codes = new ArrayList<>();
        BDArenaConnectorAdapter observer = new BDArenaConnectorAdapter() {
            @Override
            public void arenaPushSubscriptionToChannelDidFail(BDArenaPush pushConnector, String channelName, BDArenaError error) {
                codes.add(error.getCode());
            }
        };
        // Authenticated but with no device registered, a subscribe fails with code 900.
        waitFor(() -> BDArenaConnectorCore.getInstance().isLocalPlayerAuthenticated());
        BDArenaConnector.getInstance().registerEventsObserver(observer);
        BDArenaConnector.getInstance().getPushConnector().subscribeToChannel("all");
        waitFor(() -> codes.size() == 1);
        assertEquals(900, (int) codes.get(0));

        // an app key the server does not know is refused: the player stays unauthenticated
        BDArenaConnector.init(app, "unknown-app", "000000000000");
        BDArenaConnector.getInstance().registerEventsObserver(observer);
        // The arena still holds a single player, and the 300 ms sleep gives an authentication
        // reply time to arrive before the flag is checked.
        waitFor(() -> arena.players.size() == 1);
        Thread.sleep(300);
        assertFalse(BDArenaConnectorCore.getInstance().isLocalPlayerAuthenticated());
        BDArenaConnector.getInstance().getPushConnector().subscribeToChannel("all");
        waitFor(() -> codes.size() == 2);
        // Unauthenticated, the same subscribe fails with 504 instead.
        assertEquals(504, (int) codes.get(1));
    }
}
