package com.calrolin.bdarenaconnector.data;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An Arena player as the server describes it; the server writes its text fields in Base64.
 */
public class BDArenaPlayerData {

	private int auid;

	public BDArenaPlayerData(int auid) {
		this.auid = auid;
	}

	/** Reads a player from the server's JSON. */
	public static BDArenaPlayerData initWith64(JSONObject json) throws JSONException, IOException {
		return new BDArenaPlayerData(json.getInt("auid"));
	}

	public int getAuid() {
		return auid;
	}
}
