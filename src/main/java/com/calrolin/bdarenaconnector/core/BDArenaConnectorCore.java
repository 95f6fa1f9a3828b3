package com.calrolin.bdarenaconnector.core;

import android.content.Context;

import com.calrolin.bdarenaconnector.data.BDArenaPlayerData;

/**
 * The SDK's internal state shared by its connectors: the app key and the local player's
 * authentication.
 */
public class BDArenaConnectorCore {

	private static BDArenaConnectorCore instance;

	private String appKey;
	private String accessToken;
	private BDArenaPlayerData localPlayerData;
	private BDArenaPush pushConnector;

	/** Made by BDArenaConnector.init; the push connector reports to the given listener. */
	public static void init(Context context, String appKey, String gcmSenderID, BDArenaPushListener pushListener) {
		instance = new BDArenaConnectorCore();
		instance.appKey = appKey;
		instance.pushConnector = new BDArenaPush(context, pushListener);
		instance.pushConnector.setGCMSenderID(gcmSenderID);
	}

	/** Null until the connector has been initialised. */
	public static BDArenaConnectorCore getInstance() {
		return instance;
	}

	public boolean isLocalPlayerAuthenticated() {
		return accessToken != null && localPlayerData != null;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public String getAppKey() {
		return appKey;
	}

	public BDArenaPlayerData getLocalPlayerData() {
		return localPlayerData;
	}

	public BDArenaPush getPushConnector() {
		return pushConnector;
	}
}
