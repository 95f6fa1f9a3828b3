/*
 * Exercises the BDArena chat connector against a chat server over real sockets, with several
 * players in one process. Setup authenticates the app's player and connects its chat client
 * through the shared connector. Further players are made by initializing the connector again,
 * which gives the core a new local player, and by pointing a freshly built chat client at the same
 * host and port. Each client reports to its own Heard, which turns callbacks into strings that the
 * tests wait for. The tests cover rooms and room history, private messages and ignoring,
 * restriction masks, and connection failures from a redirecting proxy or a revoked token.
 */
package com.calrolin.bdarenaconnector.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.calrolin.bdarenaconnector.BDArenaConnector;
import com.calrolin.bdarenaconnector.data.BDArenaChatHistoryItemData;
import com.calrolin.bdarenaconnector.data.BDArenaPlayerData;
import com.calrolin.bdarenaconnector.data.BDArenaRoomData;
import com.calrolin.bdarenaconnector.exception.BDArenaError;
import com.veldanex.schoolworld.R;
import com.veldanex.schoolworld.StandInTestBase;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * Two players on the chat stand-in: the app's own chat connector, and a second device's.
 */
public class BDArenaChatConnectorTest extends StandInTestBase {

    /**
     * Every test uses this one room for its lists, joins, histories and restrictions.
     */
    private static final String ROOM = "Genitori 3B";

    /** What a chat client heard, in order. */
    static class Heard extends BDArenaConnectorAdapter {
        /**
         * Callbacks run on connection threads while the test thread reads. Copy-on-write lists let
         * both happen without ConcurrentModificationException.
         */
        final List<String> events = new CopyOnWriteArrayList<>();
        /**
         * Holds history lists in arrival order. A test reads index 0 only when that history is the
         * first one its client received.
         */
        final List<Object> values = new CopyOnWriteArrayList<>();

        /**
         * Matches a whole event string exactly, not a prefix, so the expected text must include
         * every part, such as the admin role or an error code.
         */
        boolean has(String event) {
            return events.contains(event);
        }

        @Override
        public void arenaChatConnectionEstabilished() {
            events.add("connected");
        }

        @Override
        public void arenaChatConnectionFailedWithError(BDArenaError error) {
            events.add("failed " + error.getCode());
        }

        @Override
        public void arenaChatRequestDidFail(BDArenaError error) {
            events.add("request failed " + error.getCode());
        }

        @Override
        public void arenaChatRoomsListReceived(ArrayList<BDArenaRoomData> roomsList) {
            events.add("rooms " + roomsList.get(0).getName() + " " + roomsList.get(0).getNumberOfPlayers());
        }

        @Override
        public void arenaChatRoomJoined(String roomName, int numberOfPlayers, ArrayList<BDArenaPlayerData> playersList, int administrationRole, int restrictionMask) {
            // Only the room name and role are recorded. In these tests the first player to join
            // has role 1 and later players have role 0.
            events.add("joined " + roomName + " admin " + administrationRole);
        }

        @Override
        public void arenaChatPlayerJoinedRoom(BDArenaPlayerData player, String roomName) {
            events.add("player " + player.getAuid() + " joined " + roomName);
        }

        @Override
        public void arenaChatNewMessageReceivedInRoomFromPlayer(String message, String roomName, BDArenaPlayerData fromPlayer) {
            events.add(fromPlayer.getAuid() + " in " + roomName + ": " + message);
        }

        @Override
        public void arenaChatMessageSuccessfullySentInRoom(String roomName) {
            events.add("sent in " + roomName);
        }

        @Override
        public void arenaChatMessageFailedToSendBecauseLocalPlayerIsRestrictedInRoom(String roomName) {
            events.add("restricted in " + roomName);
        }

        @Override
        public void arenaChatNewPrivateMessageReceivedFromPlayer(String message, BDArenaPlayerData fromPlayer) {
            events.add(fromPlayer.getAuid() + " privately: " + message);
        }

        @Override
        public void arenaChatMessageSuccessfullySentToPlayer(int targetPlayerAuid) {
            events.add("sent to " + targetPlayerAuid);
        }

        @Override
        public void arenaChatMessageFailedToSendBecauseLocalPlayerIsIgnoredByPlayerWithAuid(int targetPlayerAuid) {
            events.add("ignored by " + targetPlayerAuid);
        }

        @Override
        public void arenaChatStartIgnoringMessageDidSucceedForPlayerWithAuid(int targetPlayerAuid) {
            events.add("ignoring " + targetPlayerAuid);
        }

        @Override
        public void arenaChatNotificationStartIgnoringMessagesReceivedFromPlayer(BDArenaPlayerData fromPlayer) {
            events.add("ignored from " + fromPlayer.getAuid());
        }

        @Override
        public void arenaChatIgnoredPlayersListReceived(ArrayList<BDArenaPlayerData> ignoredPlayersList) {
            events.add("ignored list " + ignoredPlayersList.size());
        }

        @Override
        public void arenaChatHistorySuccessfullyReceived(List<BDArenaChatHistoryItemData> history, String roomName, int pagingIndex) {
            values.add(history);
            events.add("history " + roomName + " " + history.size());
        }

        @Override
        public void arenaChatHistorySuccessfullyCleared(String roomName) {
            events.add("history cleared " + roomName);
        }

        @Override
        public void arenaChatHistoryPrivateSuccessfullyReceived(List<BDArenaChatHistoryItemData> history, int auid, int pagingIndex) {
            values.add(history);
            events.add("private history " + auid + " " + history.size());
        }

        @Override
        public void arenaChatRestrictionMaskSuccessfullyUpdated(int restrictedPlayerAuid, int previousMask, int newMask, String roomName) {
            // Masks are recorded as previous->new, so a fresh restriction, such as 0->1, reads
            // differently from the already-set event.
            events.add("mask of " + restrictedPlayerAuid + " " + previousMask + "->" + newMask + " in " + roomName);
        }

        @Override
        public void arenaChatNotificationRestrictionMaskSuccessfullyUpdatedToMaskForLocalPlayer(int newMask, int previousMask, String roomName, BDArenaPlayerData fromPlayer) {
            events.add("my mask " + previousMask + "->" + newMask + " in " + roomName + " by " + fromPlayer.getAuid());
        }

        @Override
        public void arenaChatRestrictionMaskAlreadySet(int restrictedPlayerAuid, int mask, String roomName) {
            events.add("mask of " + restrictedPlayerAuid + " already " + mask + " in " + roomName);
        }

        @Override
        public void arenaChatRestrictionMaskDidFailWithError(int restrictedPlayerAuid, int requestedMask, String roomName, BDArenaError error) {
            events.add("mask of " + restrictedPlayerAuid + " not set to " + requestedMask + " in " + roomName + ": " + error.getCode());
        }

        @Override
        public void arenaChatNotificationRestrictionMaskSuccessfullyUpdatedToMaskForPlayer(int newMask, int previousMask, BDArenaPlayerData localPlayer, String roomName, BDArenaPlayerData fromPlayer) {
            // In these tests a third player in the room gets this notice. It names the restricted
            // player, both masks and the player who set them.
            events.add("told mask of " + localPlayer.getAuid() + " " + previousMask + "->" + newMask + " in " + roomName + " by " + fromPlayer.getAuid());
        }

        @Override
        public void arenaChatRestrictionMaskReceivedForPlayer(int restrictedPlayerAuid, int currentMask, String roomName) {
            events.add("mask of " + restrictedPlayerAuid + " is " + currentMask + " in " + roomName);
        }

        @Override
        public void arenaChatRestrictionsReceivedForRoomsGlobal(java.util.TreeMap<String, ArrayList<BDArenaPlayerData>> byRoom) {
            // Records only the room names, printed as the key set in the TreeMap's sorted order; a
            // single room prints as [name].
            events.add("restricted rooms " + byRoom.keySet());
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * a hears the app's player through the shared connector, b hears the second device, and each
     * keeps its own event list.
     */
    private final Heard a = new Heard();
    private final Heard b = new Heard();
    private BDArenaChatConnector chatA;
    private BDArenaChatConnector chatB;
    /**
     * Read right after each player authenticates, because every init switches the core to another
     * local player.
     */
    private int auidA;
    private int auidB;

    @Before
    public void connectTheAppPlayer() {
        waitFor(() -> BDArenaConnectorCore.getInstance().isLocalPlayerAuthenticated());
        // Taken before any further init, while the core's local player is still the app's.
        auidA = BDArenaConnectorCore.getInstance().getLocalPlayerData().getAuid();
        BDArenaConnector.getInstance().registerEventsObserver(a);
        chatA = BDArenaConnector.getInstance().getChatConnector();
        // Room and message calls need a connected client, so setup goes on only after the
        // connected event.
        chatA.connect();
        waitFor(() -> a.has("connected"));
    }

    /** Another device: the connector starts again as another player, whose chat client connects. */
    private BDArenaChatConnector connectAnotherPlayer(Heard heard) {
        // Initializing again logs another player into the core. The app's chat client stays
        // connected as the first player.
        BDArenaConnector.init(app, app.getString(R.string.bdarena_app_key), app.getString(R.string.bdarena_gcm_sender_id));
        waitFor(() -> BDArenaConnectorCore.getInstance().isLocalPlayerAuthenticated());
        // Built directly with its own Heard rather than through the shared connector, so its
        // events don't mix with a's.
        BDArenaChatConnector chat = new BDArenaChatConnector(app, heard);
        // Host and port come from the core's chat connector, so every client reaches the same chat
        // server.
        chat.setHost(BDArenaConnectorCore.getInstance().getChatConnector().getHost());
        chat.setPort(BDArenaConnectorCore.getInstance().getChatConnector().getPort());
        chat.connect();
        waitFor(() -> heard.has("connected"));
        return chat;
    }

    private void connectSecondPlayer() {
        chatB = connectAnotherPlayer(b);
        // Read after connectAnotherPlayer, when the core's local player is the second one.
        auidB = BDArenaConnectorCore.getInstance().getLocalPlayerData().getAuid();
    }

    /**
     * Join order decides the roles: a joins first as admin 1 and b then joins as 0. The helper
     * also waits for a to be told that b arrived.
     */
    private void bothInTheRoom() {
        connectSecondPlayer();
        chatA.joinRoom(ROOM, true);
        waitFor(() -> a.has("joined " + ROOM + " admin 1"));
        chatB.joinRoom(ROOM, true);
        waitFor(() -> b.has("joined " + ROOM + " admin 0"));
        waitFor(() -> a.has("player " + auidB + " joined " + ROOM));
    }

    @Test
    public void connectsAndListsTheRooms() {
        assertTrue(chatA.isConnected());
        chatA.getRoomsList();
        waitFor(() -> a.has("rooms " + ROOM + " 0"));
    }

    @Test
    public void twoPlayersJoinARoomAndTalk() {
        bothInTheRoom();
        // The sender gets a sent confirmation, and the other player gets the message tagged with
        // the sender's auid and the room.
        chatA.sendMessageInRoom("Ciao a tutti!", ROOM);
        waitFor(() -> a.has("sent in " + ROOM));
        waitFor(() -> b.has(auidA + " in " + ROOM + ": Ciao a tutti!"));

        chatA.getHistoryForRoom(ROOM, 1, true);
        waitFor(() -> a.has("history " + ROOM + " 1"));
        // values index 0 is a's first history, the one holding the single message just sent.
        @SuppressWarnings("unchecked")
        BDArenaChatHistoryItemData item = ((List<BDArenaChatHistoryItemData>) a.values.get(0)).get(0);
        // The message text is stored in the item's JSON data under the key message.
        assertEquals("Ciao a tutti!", item.getData().optString("message"));
        assertEquals(auidA, item.getPlayer().getAuid());

        // After clearing, a new history request for the room returns an empty list.
        chatA.clearHistoryForRoom(ROOM);
        waitFor(() -> a.has("history cleared " + ROOM));
        chatA.getHistoryForRoom(ROOM, 1, true);
        waitFor(() -> a.has("history " + ROOM + " 0"));
    }

    @Test
    public void aPrivateMessageAndIgnoringItsSender() {
        connectSecondPlayer();
        // A private message needs no shared room, and the receiver sees it tagged with the
        // sender's auid.
        chatA.sendPrivateMessageToPlayer("Domani porto io i bambini", auidB);
        waitFor(() -> b.has(auidA + " privately: Domani porto io i bambini"));
        waitFor(() -> a.has("sent to " + auidB));
        chatB.getPrivateHistoryForPlayer(auidA, 1, true);
        waitFor(() -> b.has("private history " + auidA + " 1"));

        // b's ignore is confirmed to b and announced to a, and b's ignore list then holds one
        // player. a's next private message to b is refused as ignored instead of delivered.
        chatB.startIgnoringMessagesFromPlayer(auidA);
        waitFor(() -> b.has("ignoring " + auidA));
        waitFor(() -> a.has("ignored from " + auidB));
        chatB.getIgnoredPlayersList();
        waitFor(() -> b.has("ignored list 1"));
        chatA.sendPrivateMessageToPlayer("Ci sei?", auidB);
        waitFor(() -> a.has("ignored by " + auidB));
    }

    @Test
    public void theRoomAdministratorMutesAPlayer() {
        bothInTheRoom();
        // Mask 1 on b, set by the room's admin. Both players hear the change from 0 to 1, and
        // after that b's messages in the room are refused as restricted.
        chatA.addRestrictionForPlayer(1, auidB, ROOM);
        waitFor(() -> a.has("mask of " + auidB + " 0->1 in " + ROOM));
        waitFor(() -> b.has("my mask 0->1 in " + ROOM + " by " + auidA));

        chatB.sendMessageInRoom("Posso parlare?", ROOM);
        waitFor(() -> b.has("restricted in " + ROOM));
        // A player can read its own mask, which now reads 1.
        chatB.getRestrictionMaskForPlayer(auidB, ROOM);
        waitFor(() -> b.has("mask of " + auidB + " is 1 in " + ROOM));
        // The global query lists every room that has restrictions, and only this room has one.
        chatA.getRestrictionsForRoomsGlobal();
        waitFor(() -> a.has("restricted rooms [" + ROOM + "]"));
    }

    /**
     * A third player in the room is told of a mask that a set on b, and setting the same mask
     * again is reported as already set. b, who is not admin, is refused with code 603 when
     * restricting the third player.
     */
    @Test
    public void aMaskAlreadySetARefusedOneAndAnotherPlayersMuteAreTold() {
        bothInTheRoom();
        Heard c = new Heard();
        BDArenaChatConnector chatC = connectAnotherPlayer(c);
        // Read right away, since the core's local player is now the third one.
        int auidC = BDArenaConnectorCore.getInstance().getLocalPlayerData().getAuid();
        chatC.joinRoom(ROOM, true);
        waitFor(() -> c.has("joined " + ROOM + " admin 0"));

        chatA.addRestrictionForPlayer(4, auidB, ROOM);
        waitFor(() -> c.has("told mask of " + auidB + " 0->4 in " + ROOM + " by " + auidA));
        // The same mask a second time changes nothing and is answered with the already-set event
        // instead of an update.
        chatA.addRestrictionForPlayer(4, auidB, ROOM);
        waitFor(() -> a.has("mask of " + auidB + " already 4 in " + ROOM));
        chatB.addRestrictionForPlayer(2, auidC, ROOM);
        waitFor(() -> b.has("mask of " + auidC + " not set to 2 in " + ROOM + ": 603"));
    }

    /** An overloaded proxy: it sends each client on to a port. */
    private static void sendsOnTo(ServerSocket proxy, int port) {
        new Thread(() -> {
            try {
                // Serves clients one after another until the server socket is closed, and each
                // client gets one redirect line naming a port.
                while (true) {
                    // try-with-resources closes each client right after the line, so the chat
                    // client can only act on the redirect by opening a new connection.
                    try (Socket client = proxy.accept()) {
                        client.getOutputStream().write(("server overloaded, retry connecting on port:" + port + "\n").getBytes(StandardCharsets.UTF_8));
                    }
                }
            } catch (IOException closed) {
                // the test is over
            }
        }).start();
    }

    @Test
    public void aProxyThatSendsItsClientsBackToItselfIsOverloaded() throws Exception {
        // Port 0 lets the system pick free ports. Both sockets close when the try block ends,
        // which also stops the proxy threads.
        try (ServerSocket first = new ServerSocket(0); ServerSocket second = new ServerSocket(0)) {
            // first redirects to second and second redirects to itself, so the client never
            // reaches a chat server and must give up with code 507.
            sendsOnTo(first, second.getLocalPort());
            sendsOnTo(second, second.getLocalPort());
            BDArenaChatConnector redirected = new BDArenaChatConnector(app, b);
            // The host comes from the app's chat client; a ServerSocket built with only a port
            // listens on every local address.
            redirected.setHost(chatA.getHost());
            redirected.setPort(first.getLocalPort());
            redirected.connect();
            waitFor(() -> b.has("failed 507"));
        }
    }

    @Test
    public void aMissingRoomAndARefusedAuthenticationAreTold() throws Exception {
        // A message to a room that does not exist fails as a request, with code 404.
        chatA.sendMessageInRoom("Qualcuno?", "Stanza che non c'è");
        waitFor(() -> a.has("request failed 404"));

        // the server no longer knows the device's token
        for (org.json.JSONObject player : arena.players.values()) {
            player.put("access_token", "revoked");
        }
        BDArenaChatConnector refused = new BDArenaChatConnector(app, b);
        refused.setHost(chatA.getHost());
        refused.setPort(chatA.getPort());
        refused.connect();
        // The refused authentication arrives as connection failure 506, and the client then
        // reports that it is not connected.
        waitFor(() -> b.has("failed 506"));
        assertTrue(!refused.isConnected());
    }
}
