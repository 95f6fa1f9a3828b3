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
import android.widget.EditText;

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
import com.veldanex.schoolworld.activities.DettaglioContenutoActivity;
import com.veldanex.schoolworld.activities.LoginActivity;
import com.veldanex.schoolworld.activities.ProfiloActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The BDArena connector as the app runs it: start-up, the device push service's registration,
 * the app's channels, and a push that opens a screen. The test plays the device push service.
 */
public class PushManagerTest extends StandInTestBase {

    private final Application app = RuntimeEnvironment.getApplication();

    private void logIn() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.username)).setText("demo@famiglia.example");
        ((EditText) login.findViewById(R.id.password)).setText("demo1234");
        login.onClickLogin(null);
        waitFor(login::isFinishing);
    }

    private java.util.Set<String> channels() {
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
        waitFor(() -> !auth.isEmpty());
        assertTrue(BDArenaConnectorCore.getInstance().isLocalPlayerAuthenticated());
        assertEquals(arena.players.values().iterator().next().optInt("auid"), auth.get(0).getAuid());
    }

    @Test
    public void afterLoginTheAppChannelsAreSubscribedAndLogoutKeepsOnlyAll() throws Exception {
        Intent register = registerDevice("device-token-1");
        assertEquals(app.getString(R.string.bdarena_gcm_sender_id), register.getStringExtra("sender"));
        logIn();
        waitFor(() -> !arena.subscriptions.isEmpty() && channels().size() == 2);
        assertEquals(java.util.Set.of("all", "utente_1"), channels());

        List<List<String>> listed = new ArrayList<>();
        BDArenaConnector.getInstance().registerEventsObserver(new BDArenaConnectorAdapter() {
            @Override
            public void arenaPushGetSubcriptionsDidSucceed(BDArenaPush pushConnector, List<String> channels) {
                listed.add(channels);
            }
        });
        BDArenaConnector.getInstance().getPushConnector().getSubscriptions();
        waitFor(() -> !listed.isEmpty());
        assertEquals(java.util.Set.of("all", "utente_1"), new java.util.TreeSet<>(listed.get(0)));

        ProfiloActivity profilo = Robolectric.buildActivity(ProfiloActivity.class).setup().get();
        profilo.goLogout();
        waitFor(() -> channels().size() == 1);
        assertEquals(java.util.Set.of("all"), channels());
    }

    @Test
    public void aPushSentToAChannelOpensItsScreen() throws Exception {
        registerDevice("device-token-2");
        BDArenaConnector.getInstance().getPushConnector().subscribeToChannel("all");
        waitFor(() -> !arena.subscriptions.isEmpty() && channels().contains("all"));

        BDParams custom = new BDParams();
        custom.put("tipo", "istituto");
        custom.put("id_oggetto", "13");
        custom.put("categoria", "mensa");
        custom.put("codice_scuola", "RMIC000001");
        custom.put("denominazione_scuola", "Istituto Comprensivo Via Verdi");
        BDArenaConnector.getInstance().getPushConnector().sendPushToChannel(new BDArenaPushData("push-1", "Nuovo menu", custom), "all");
        waitFor(() -> arena.outbox.containsKey("device-token-2"));

        // the device push service delivers it
        JSONObject delivered = arena.outbox.get("device-token-2").get(0);
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
                .addCategory(app.getPackageName()).putExtra("identifier", delivered.getString("identifier"))
                .putExtra("body", delivered.getString("body")).putExtra("custom_parameters", delivered.getString("custom_parameters")));
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor(() -> !shadowOf(manager).getAllNotifications().isEmpty());
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Nuovo menu", shadowOf(notification).getContentText().toString());

        // the user taps it
        notification.contentIntent.send();
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(DettaglioContenutoActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("Mensa", opened.getStringExtra("categoria"));
        assertEquals(13, opened.getIntExtra("id_contenuto", 0));
        waitFor(() -> arena.opened.contains("push-1"));
    }

    @Test
    public void aPushWithoutAScreenOpensTheApp() {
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
        waitFor(() -> BDArenaConnectorCore.getInstance().isLocalPlayerAuthenticated());
        BDArenaConnector.getInstance().registerEventsObserver(observer);
        BDArenaConnector.getInstance().getPushConnector().subscribeToChannel("all");
        waitFor(() -> codes.size() == 1);
        assertEquals(900, (int) codes.get(0));

        // an app key the server does not know is refused: the player stays unauthenticated
        BDArenaConnector.init(app, "unknown-app", "000000000000");
        BDArenaConnector.getInstance().registerEventsObserver(observer);
        waitFor(() -> arena.players.size() == 1);
        Thread.sleep(300);
        assertFalse(BDArenaConnectorCore.getInstance().isLocalPlayerAuthenticated());
        BDArenaConnector.getInstance().getPushConnector().subscribeToChannel("all");
        waitFor(() -> codes.size() == 2);
        assertEquals(504, (int) codes.get(1));
    }
}
