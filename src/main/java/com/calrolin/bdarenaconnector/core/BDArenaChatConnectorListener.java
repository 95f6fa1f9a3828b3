/*
 * Declares the callbacks through which a chat connection reports its events: connection state,
 * room lists, joins and leaves, player lists and counts, room and private messages, restriction
 * masks, ignore lists and chat history. Most requests have a success callback and a failure
 * callback that carries a BDArenaError. No method returns a value or has a default body, so an
 * implementor must provide every one.
 */
package com.calrolin.bdarenaconnector.core;

import com.calrolin.bdarenaconnector.data.BDArenaChatHistoryItemData;
import com.calrolin.bdarenaconnector.data.BDArenaPlayerData;
import com.calrolin.bdarenaconnector.data.BDArenaRoomData;
import com.calrolin.bdarenaconnector.exception.BDArenaError;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

public interface BDArenaChatConnectorListener {

    public void arenaChatConnectionEstabilished();
    public void arenaChatConnectionDidClose();
    public void arenaChatConnectionFailedWithError(BDArenaError error);
    /**
     * Reports that the local player's session was taken over by a login on another device.
     */
    public void arenaChatLocalPlayerDidLoginFromDifferentDevice();
    public void arenaChatStatusReceivedForPlayerWithAuid(int playerAuid, int newStatus);
    public void arenaChatRequestDidFail(BDArenaError error);
    public void arenaChatRoomsListReceived(ArrayList<BDArenaRoomData> roomsList);
    public void arenaChatRoomAlreadyJoined(String roomName);
    public void arenaChatRoomJoined(String roomName, int numberOfPlayers, ArrayList<BDArenaPlayerData> playersList);
    /**
     * Overload of the callback above that also carries the local player's administration role and
     * restriction mask; implementors must provide both.
     */
    public void arenaChatRoomJoined(String roomName, int numberOfPlayers, ArrayList<BDArenaPlayerData> playersList, int administrationRole, int restrictionMask);
    public void arenaChatJoinRoomDidFailWithError(String roomName, BDArenaError error);
    public void arenaChatRoomLeft(String roomName);
    public void arenaChatPlayersListReceivedForRoom(String roomName, ArrayList<BDArenaPlayerData> playersList);
    public void arenaChatPlayerJoinedRoom(BDArenaPlayerData player, String roomName);
    public void arenaChatPlayerLeftRoom(BDArenaPlayerData player, String roomName);
    public void arenaChatNumberOfPlayersGlobal(int numberOfGlobalPlayersOnline);
    public void arenaChatNumberOfPlayersInRoom(int numberOfRoomPlayersOnline, String roomName);
    /**
     * Room message callback; private messages arrive through
     * arenaChatNewPrivateMessageReceivedFromPlayer instead.
     */
    public void arenaChatNewMessageReceivedInRoomFromPlayer(String message, String roomName, BDArenaPlayerData fromPlayer);
    public void arenaChatMessageFailedToSendBecauseLocalPlayerIsRestrictedInRoom(String roomName);
    public void arenaChatMessageSuccessfullySentInRoom(String roomName);
    public void arenaChatNewPrivateMessageReceivedFromPlayer(String message, BDArenaPlayerData fromPlayer);
    public void arenaChatMessageFailedToSendBecauseLocalPlayerIsIgnoredByPlayerWithAuid(int targetPlayerAuid);
    public void arenaChatMessageSuccessfullySentToPlayer(int targetPlayerAuid);
    public void arenaChatRestrictionMaskReceivedForPlayer(int restrictedPlayerAuid, int currentMask, String roomName);
    public void arenaChatRestrictionMaskAlreadySet(int restrictedPlayerAuid, int mask, String roomName);
    /**
     * Both the previous and the new mask are passed, so an implementor can compare which
     * restriction bits changed.
     */
    public void arenaChatRestrictionMaskSuccessfullyUpdated(int restrictedPlayerAuid, int previousMask, int newMask, String roomName);
    public void arenaChatRestrictionMaskDidFailWithError(int restrictedPlayerAuid, int requestedMask, String roomName, BDArenaError error);
    /**
     * Being a TreeMap, the map iterates its keys in sorted order.
     */
    public void arenaChatRestrictionsReceivedForRoomsGlobal(TreeMap<String, ArrayList<BDArenaPlayerData>> restrictionsByRoomDictionary);
    public void arenaChatIgnoredPlayersListReceived(ArrayList<BDArenaPlayerData> ignoredPlayersList);
    public void arenaChatHistoryFailedToReceive(String roomName, BDArenaError error);
    /**
     * pagingIndex identifies which page of the room history this list is.
     */
    public void arenaChatHistorySuccessfullyReceived(List<BDArenaChatHistoryItemData> history, String roomName, int pagingIndex);
    public void arenaChatHistoryPrivateFailedToReceive(int auid, BDArenaError error);
    public void arenaChatHistoryPrivateSuccessfullyReceived(List<BDArenaChatHistoryItemData> history, int auid, int pagingIndex);
    public void arenaChatHistorySuccessfullyCleared(String roomName);
    public void arenaChatHistoryFailedToClear(String roomName, BDArenaError error);
    public void arenaChatHistoryPrivateSuccessfullyCleared(int auid);
    public void arenaChatHistoryPrivateFailedToClear(int auid, BDArenaError error);
    public void arenaChatStartIgnoringMessageAlreadySetForPlayerWithAuid(int targetPlayerAuid);
    public void arenaChatStartIgnoringMessageDidSucceedForPlayerWithAuid(int targetPlayerAuid);
    public void arenaChatStartIgnoringMessageFromPlayerWithAuidDidFail(int targetPlayerAuid, BDArenaError error);
    public void arenaChatEndIgnoringMessageAlreadySetForPlayerWithAuid(int targetPlayerAuid);
    public void arenaChatEndIgnoringMessageDidSucceedForPlayerWithAuid(int targetPlayerAuid);
    public void arenaChatEndIgnoringMessageFromPlayerWithAuidDidFail(int targetPlayerAuid, BDArenaError error);
    /**
     * Old and new player data come together so that an implementor can compare them field by
     * field.
     */
    public void arenaChatNotificationRemotePlayerDidUpdateInfo(BDArenaPlayerData oldPlayer, BDArenaPlayerData newPlayer);
    public void arenaChatNotificationLocalPlayerDidUpdateInfoAndAdministrationRoleStatus(BDArenaPlayerData player, int administrationRole);
    public void arenaChatNotificationStartIgnoringMessagesReceivedFromPlayer(BDArenaPlayerData fromPlayer);
    public void arenaChatNotificationEndIgnoringMessagesReceivedFromPlayer(BDArenaPlayerData fromPlayer);
    /**
     * Differs from the next callback by also passing the local player's data.
     */
    public void arenaChatNotificationRestrictionMaskSuccessfullyUpdatedToMaskForPlayer(int newMask, int previousMask, BDArenaPlayerData localPlayer, String roomName, BDArenaPlayerData fromPlayer);
    public void arenaChatNotificationRestrictionMaskSuccessfullyUpdatedToMaskForLocalPlayer(int newMask, int previousMask, String roomName, BDArenaPlayerData fromPlayer);
    public void arenaChatRoomsListReceivedForPlayer(ArrayList<BDArenaRoomData> rooms, int playerAuid);

}
