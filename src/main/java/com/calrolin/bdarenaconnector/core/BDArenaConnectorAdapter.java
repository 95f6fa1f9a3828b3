package com.calrolin.bdarenaconnector.core;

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
