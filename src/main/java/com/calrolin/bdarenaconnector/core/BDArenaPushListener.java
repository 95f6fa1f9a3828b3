/*
 * Callbacks through which BDArenaPush reports the result of each of its requests to the app. Each
 * one carries the BDArenaPush that made the call, so one listener can serve several connectors.
 */
package com.calrolin.bdarenaconnector.core;

import com.calrolin.bdarenaconnector.exception.BDArenaError;

import java.util.List;

/**
 * The outcomes of BDArenaPush's calls. They arrive on a background thread.
 */
public interface BDArenaPushListener {

	void arenaPushRegisterDeviceDidSucceed(BDArenaPush pushConnector, String regID);

	void arenaPushRegisterDeviceTokenDidFail(BDArenaPush pushConnector, String regID, BDArenaError error);

	/**
	 * Sending a push, to a player or to a channel, has only failure callbacks in this interface;
	 * the push identifier tells which send failed.
	 */
	void arenaPushSendPushToPlayerDidFail(BDArenaPush pushConnector, String pushIdentifier, int targetAuid, BDArenaError error);

	void arenaPushSendPushToChannelDidFail(BDArenaPush pushConnector, String pushIdentifier, String channelName, BDArenaError error);

	/**
	 * Success carries a flag next to the channel name, so the caller can tell whether the
	 * subscription was new.
	 */
	void arenaPushSubscriptionToChannelDidSucceed(BDArenaPush pushConnector, String channelName, boolean alreadySubscribed);

	void arenaPushSubscriptionToChannelDidFail(BDArenaPush pushConnector, String channelName, BDArenaError error);

	void arenaPushUnsubscriptionFromChannelDidSucceed(BDArenaPush pushConnector, String channelName, boolean wasFoundInChannel);

	void arenaPushUnsubscriptionFromChannelDidFail(BDArenaPush pushConnector, String channelName, BDArenaError error);

	/**
	 * channels holds the channel names that came back from the subscription query.
	 */
	void arenaPushGetSubcriptionsDidSucceed(BDArenaPush pushConnector, List<String> channels);

	void arenaPushGetSubcriptionsDidFail(BDArenaPush pushConnector, BDArenaError error);
}
