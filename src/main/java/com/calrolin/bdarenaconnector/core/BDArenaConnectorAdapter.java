package com.calrolin.bdarenaconnector.core;

import com.calrolin.bdarenaconnector.data.BDArenaAchievementData;
import com.calrolin.bdarenaconnector.data.BDArenaPlayerData;
import com.calrolin.bdarenaconnector.exception.BDArenaError;

import java.util.List;

/**
 * Observer of the connector's events with an empty body for each, so that a subclass overrides
 * only what it needs.
 */
public class BDArenaConnectorAdapter implements BDArenaConnectorListener, BDArenaPushListener {

	@Override
	public void arenaConnectorAuthReceivedForLocalPlayerWithData(BDArenaPlayerData playerData, boolean alreadyMet, boolean isOffline) {
	}

	@Override
	public void arenaConnectorLoginSuccessForLocalPlayerWithData(BDArenaPlayerData playerData) {
	}

	@Override
	public void arenaConnectorLoginFailedForLocalPlayerWithError(BDArenaError error) {
	}

	@Override
	public void arenaConnectorLogoutSuccess() {
	}

	@Override
	public void arenaConnectorLogoutFailedForLocalPlayerWithError(BDArenaError error) {
	}

	@Override
	public void arenaConnectorResetPasswordSuccessForPlayerWithEmail(String email) {
	}

	@Override
	public void arenaConnectorResetPasswordFailedForPlayerWithError(BDArenaError error) {
	}

	@Override
	public void arenaConnectorUpdateProfileSuccessForLocalPlayerWithData(BDArenaPlayerData playerData) {
	}

	@Override
	public void arenaConnectorUpdateProfileFailedForLocalPlayerWithError(BDArenaError error) {
	}

	@Override
	public void arenaConnectorRegisterProfileSuccessForLocalPlayerWithData(BDArenaPlayerData playerData) {
	}

	@Override
	public void arenaConnectorRegisterProfileFailedForLocalPlayerWithError(BDArenaError error) {
	}

	@Override
	public void arenaAchievementsLoadAchievementsSuccessfullyCompletedWithData(List<BDArenaAchievementData> achievements) {
	}

	@Override
	public void arenaAchievementsLoadAchievementsDidFailWithError(BDArenaError error) {
	}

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
}
