/*
 * Implements all four listener interfaces with empty methods, so an app subclasses it, overrides
 * only the events it handles, and registers the instance with
 * BDArenaConnector.registerEventsObserver. The connector's dispatcher proxies receive each call
 * from the core, push, chat and ad code and post it to the main thread. There they invoke the same
 * interface method on each observer in registration order. All observers get the same argument
 * objects, so a change one observer makes to a player or list is seen by the observers after it.
 * An override that throws is rethrown on the main thread as a RuntimeException, and the remaining
 * observers miss that event.
 */
package com.calrolin.bdarenaconnector.core;

import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.calrolin.bdarenaconnector.data.BDArenaAchievementData;
import com.calrolin.bdarenaconnector.data.BDArenaChatHistoryItemData;
import com.calrolin.bdarenaconnector.data.BDArenaPlayerData;
import com.calrolin.bdarenaconnector.data.BDArenaRoomData;
import com.calrolin.bdarenaconnector.exception.BDArenaError;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/**
 * Observer of the connector's events with an empty body for each, so that a subclass overrides
 * only what it needs.
 */
public class BDArenaConnectorAdapter implements BDArenaConnectorListener, BDArenaPushListener, BDArenaChatConnectorListener,
		BDArenaAdvConnectorListener {

	/**
	 * Follows a successful authenticate_player call made at start-up with the device's unique id.
	 * The core passes false for isOffline here, and alreadyMet is false when the reply lacks
	 * already_met. Push registration starts right after this, so push events can follow this one.
	 */
	@Override
	public void arenaConnectorAuthReceivedForLocalPlayerWithData(BDArenaPlayerData playerData, boolean alreadyMet, boolean isOffline) {
	}

	/**
	 * By the time this runs, takePlayer has already stored playerData as the local player and
	 * taken any new access token, so getLocalPlayerData returns the same object.
	 */
	@Override
	public void arenaConnectorLoginSuccessForLocalPlayerWithData(BDArenaPlayerData playerData) {
	}

	/**
	 * The error is -1009 when the request threw an IOException and 407 when the request or the
	 * reply handling failed in another way. Otherwise it is the server's error_code, with its
	 * error_description under the description param. The same codes apply to the account and
	 * achievements failures below.
	 */
	@Override
	public void arenaConnectorLoginFailedForLocalPlayerWithError(BDArenaError error) {
	}

	/**
	 * Carries no data: the player from the logout reply is already the local player, so read it
	 * with getLocalPlayerData.
	 */
	@Override
	public void arenaConnectorLogoutSuccess() {
	}

	/**
	 * Error 504 comes when no player is authenticated. It is raised synchronously inside logout,
	 * but the dispatcher posts it, so it never runs within the logout call itself.
	 */
	@Override
	public void arenaConnectorLogoutFailedForLocalPlayerWithError(BDArenaError error) {
	}

	/**
	 * The email is the one passed to resetPassword, not a value read from the reply.
	 */
	@Override
	public void arenaConnectorResetPasswordSuccessForPlayerWithEmail(String email) {
	}

	@Override
	public void arenaConnectorResetPasswordFailedForPlayerWithError(BDArenaError error) {
	}

	/**
	 * This is posted from the call's background thread just before the chat connector is told of
	 * the profile change, so the chat update and this override run in no set order.
	 */
	@Override
	public void arenaConnectorUpdateProfileSuccessForLocalPlayerWithData(BDArenaPlayerData playerData) {
	}

	@Override
	public void arenaConnectorUpdateProfileFailedForLocalPlayerWithError(BDArenaError error) {
	}

	/**
	 * Registration keeps the current access token unless the reply brings a new one. playerData is
	 * already the local player when this runs.
	 */
	@Override
	public void arenaConnectorRegisterProfileSuccessForLocalPlayerWithData(BDArenaPlayerData playerData) {
	}

	@Override
	public void arenaConnectorRegisterProfileFailedForLocalPlayerWithError(BDArenaError error) {
	}

	/**
	 * Holds one entry per element of the reply's achievements array, in that order, so an empty
	 * array gives an empty list. An entry that fails to parse turns the whole load into a 407
	 * failure.
	 */
	@Override
	public void arenaAchievementsLoadAchievementsSuccessfullyCompletedWithData(List<BDArenaAchievementData> achievements) {
	}

	/**
	 * This is also 504, sent without any request, when no player is authenticated.
	 */
	@Override
	public void arenaAchievementsLoadAchievementsDidFailWithError(BDArenaError error) {
	}

	/**
	 * Like every push event, it may be reported on any thread but reaches overrides on the main
	 * thread.
	 */
	@Override
	public void arenaPushRegisterDeviceDidSucceed(BDArenaPush pushConnector, String regID) {
	}

	@Override
	public void arenaPushRegisterDeviceTokenDidFail(BDArenaPush pushConnector, String regID, BDArenaError error) {
	}

	@Override
	public void arenaPushSendPushToPlayerDidFail(BDArenaPush pushConnector, String pushIdentifier, int targetAuid, BDArenaError error) {
	}

	@Override
	public void arenaPushSendPushToChannelDidFail(BDArenaPush pushConnector, String pushIdentifier, String channelName, BDArenaError error) {
	}

	@Override
	public void arenaPushSubscriptionToChannelDidSucceed(BDArenaPush pushConnector, String channelName, boolean alreadySubscribed) {
	}

	@Override
	public void arenaPushSubscriptionToChannelDidFail(BDArenaPush pushConnector, String channelName, BDArenaError error) {
	}

	@Override
	public void arenaPushUnsubscriptionFromChannelDidSucceed(BDArenaPush pushConnector, String channelName, boolean wasFoundInChannel) {
	}

	@Override
	public void arenaPushUnsubscriptionFromChannelDidFail(BDArenaPush pushConnector, String channelName, BDArenaError error) {
	}

	@Override
	public void arenaPushGetSubcriptionsDidSucceed(BDArenaPush pushConnector, List<String> channels) {
	}

	@Override
	public void arenaPushGetSubcriptionsDidFail(BDArenaPush pushConnector, BDArenaError error) {
	}
	// ------------------------------------------------------------------------- chat

	@Override
	public void arenaChatConnectionEstabilished() {
	}

	@Override
	public void arenaChatConnectionDidClose() {
	}

	@Override
	public void arenaChatConnectionFailedWithError(BDArenaError error) {
	}

	@Override
	public void arenaChatLocalPlayerDidLoginFromDifferentDevice() {
	}

	@Override
	public void arenaChatStatusReceivedForPlayerWithAuid(int playerAuid, int newStatus) {
	}

	@Override
	public void arenaChatRequestDidFail(BDArenaError error) {
	}

	@Override
	public void arenaChatRoomsListReceived(ArrayList<BDArenaRoomData> roomsList) {
	}

	@Override
	public void arenaChatRoomAlreadyJoined(String roomName) {
	}

	/**
	 * There are two overloads of arenaChatRoomJoined. The observer gets the one whose signature
	 * the chat code invoked, so overriding one does not receive calls made to the other.
	 */
	@Override
	public void arenaChatRoomJoined(String roomName, int numberOfPlayers, ArrayList<BDArenaPlayerData> playersList) {
	}

	@Override
	public void arenaChatRoomJoined(String roomName, int numberOfPlayers, ArrayList<BDArenaPlayerData> playersList, int administrationRole, int restrictionMask) {
	}

	@Override
	public void arenaChatJoinRoomDidFailWithError(String roomName, BDArenaError error) {
	}

	@Override
	public void arenaChatRoomLeft(String roomName) {
	}

	@Override
	public void arenaChatPlayersListReceivedForRoom(String roomName, ArrayList<BDArenaPlayerData> playersList) {
	}

	@Override
	public void arenaChatPlayerJoinedRoom(BDArenaPlayerData player, String roomName) {
	}

	@Override
	public void arenaChatPlayerLeftRoom(BDArenaPlayerData player, String roomName) {
	}

	@Override
	public void arenaChatNumberOfPlayersGlobal(int numberOfGlobalPlayersOnline) {
	}

	@Override
	public void arenaChatNumberOfPlayersInRoom(int numberOfRoomPlayersOnline, String roomName) {
	}

	@Override
	public void arenaChatNewMessageReceivedInRoomFromPlayer(String message, String roomName, BDArenaPlayerData fromPlayer) {
	}

	@Override
	public void arenaChatMessageFailedToSendBecauseLocalPlayerIsRestrictedInRoom(String roomName) {
	}

	@Override
	public void arenaChatMessageSuccessfullySentInRoom(String roomName) {
	}

	@Override
	public void arenaChatNewPrivateMessageReceivedFromPlayer(String message, BDArenaPlayerData fromPlayer) {
	}

	@Override
	public void arenaChatMessageFailedToSendBecauseLocalPlayerIsIgnoredByPlayerWithAuid(int targetPlayerAuid) {
	}

	@Override
	public void arenaChatMessageSuccessfullySentToPlayer(int targetPlayerAuid) {
	}

	@Override
	public void arenaChatRestrictionMaskReceivedForPlayer(int restrictedPlayerAuid, int currentMask, String roomName) {
	}

	@Override
	public void arenaChatRestrictionMaskAlreadySet(int restrictedPlayerAuid, int mask, String roomName) {
	}

	@Override
	public void arenaChatRestrictionMaskSuccessfullyUpdated(int restrictedPlayerAuid, int previousMask, int newMask, String roomName) {
	}

	@Override
	public void arenaChatRestrictionMaskDidFailWithError(int restrictedPlayerAuid, int requestedMask, String roomName, BDArenaError error) {
	}

	@Override
	public void arenaChatRestrictionsReceivedForRoomsGlobal(TreeMap<String, ArrayList<BDArenaPlayerData>> restrictionsByRoomDictionary) {
	}

	@Override
	public void arenaChatIgnoredPlayersListReceived(ArrayList<BDArenaPlayerData> ignoredPlayersList) {
	}

	@Override
	public void arenaChatHistoryFailedToReceive(String roomName, BDArenaError error) {
	}

	@Override
	public void arenaChatHistorySuccessfullyReceived(List<BDArenaChatHistoryItemData> history, String roomName, int pagingIndex) {
	}

	@Override
	public void arenaChatHistoryPrivateFailedToReceive(int auid, BDArenaError error) {
	}

	@Override
	public void arenaChatHistoryPrivateSuccessfullyReceived(List<BDArenaChatHistoryItemData> history, int auid, int pagingIndex) {
	}

	@Override
	public void arenaChatHistorySuccessfullyCleared(String roomName) {
	}

	@Override
	public void arenaChatHistoryFailedToClear(String roomName, BDArenaError error) {
	}

	@Override
	public void arenaChatHistoryPrivateSuccessfullyCleared(int auid) {
	}

	@Override
	public void arenaChatHistoryPrivateFailedToClear(int auid, BDArenaError error) {
	}

	@Override
	public void arenaChatStartIgnoringMessageAlreadySetForPlayerWithAuid(int targetPlayerAuid) {
	}

	@Override
	public void arenaChatStartIgnoringMessageDidSucceedForPlayerWithAuid(int targetPlayerAuid) {
	}

	@Override
	public void arenaChatStartIgnoringMessageFromPlayerWithAuidDidFail(int targetPlayerAuid, BDArenaError error) {
	}

	@Override
	public void arenaChatEndIgnoringMessageAlreadySetForPlayerWithAuid(int targetPlayerAuid) {
	}

	@Override
	public void arenaChatEndIgnoringMessageDidSucceedForPlayerWithAuid(int targetPlayerAuid) {
	}

	@Override
	public void arenaChatEndIgnoringMessageFromPlayerWithAuidDidFail(int targetPlayerAuid, BDArenaError error) {
	}

	@Override
	public void arenaChatNotificationRemotePlayerDidUpdateInfo(BDArenaPlayerData oldPlayer, BDArenaPlayerData newPlayer) {
	}

	@Override
	public void arenaChatNotificationLocalPlayerDidUpdateInfoAndAdministrationRoleStatus(BDArenaPlayerData player, int administrationRole) {
	}

	@Override
	public void arenaChatNotificationStartIgnoringMessagesReceivedFromPlayer(BDArenaPlayerData fromPlayer) {
	}

	@Override
	public void arenaChatNotificationEndIgnoringMessagesReceivedFromPlayer(BDArenaPlayerData fromPlayer) {
	}

	@Override
	public void arenaChatNotificationRestrictionMaskSuccessfullyUpdatedToMaskForPlayer(int newMask, int previousMask, BDArenaPlayerData localPlayer, String roomName, BDArenaPlayerData fromPlayer) {
	}

	@Override
	public void arenaChatNotificationRestrictionMaskSuccessfullyUpdatedToMaskForLocalPlayer(int newMask, int previousMask, String roomName, BDArenaPlayerData fromPlayer) {
	}

	@Override
	public void arenaChatRoomsListReceivedForPlayer(ArrayList<BDArenaRoomData> rooms, int playerAuid) {
	}

	// ------------------------------------------------------------------------- ads

	@Override
	public void arenaAdvConnectorWillStartRequestForBannerViewWithParams(LinearLayout bannerView) {
	}

	@Override
	public void arenaAdvConnectorWillStartRequestForFullscreenBannerView(LinearLayout bannerView) {
	}

	@Override
	public void arenaAdvConnectorDidReceiveAdForBannerView(LinearLayout bannerView) {
	}

	@Override
	public void arenaAdvConnectorDidReceiveAdForFullscreenBannerView(LinearLayout bannerView) {
	}

	@Override
	public void arenaAdvConnectorDidFailToReceiveAdForBannerViewWithError(LinearLayout bannerView, BDArenaError error) {
	}

	@Override
	public void arenaAdvConnectorDidFailToReceiveAdForFullscreenBannerViewWithError(LinearLayout bannerView, BDArenaError error) {
	}

	@Override
	public void arenaAdvConnectorWillPresentLandingScreen(WebView adView) {
	}

	@Override
	public void arenaAdvConnectorClipDidFailToReceiveAd(RelativeLayout clipView, BDArenaError error) {
	}

	@Override
	public void arenaAdvConnectorClipReadyToPlay(RelativeLayout clipView) {
	}

	@Override
	public void arenaAdvConnectorClipReadyToSkip(RelativeLayout clipView) {
	}

	@Override
	public void arenaAdvConnectorClipDidFinishPlayback(RelativeLayout clipView, int reason) {
	}

	/**
	 * This runs on the main thread like every event, and each observer is called in turn. Slow
	 * work in this override delays the UI and the observers after it.
	 */
	@Override
	public void arenaAdvConnectorClipDidUpdateAdPlaybackTimeAndDuration(RelativeLayout clipView, double current, double duration) {
	}
}
