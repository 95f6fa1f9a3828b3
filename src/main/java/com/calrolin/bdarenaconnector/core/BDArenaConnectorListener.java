package com.calrolin.bdarenaconnector.core;

import com.calrolin.bdarenaconnector.data.BDArenaPlayerData;

/**
 * The connector's own events about the local player.
 */
public interface BDArenaConnectorListener {

	/**
	 * The local player is authenticated: alreadyMet tells whether the server knew the device
	 * before, isOffline whether the data come from an earlier session.
	 */
	void arenaConnectorAuthReceivedForLocalPlayerWithData(BDArenaPlayerData playerData, boolean alreadyMet, boolean isOffline);
}
