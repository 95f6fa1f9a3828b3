package com.calrolin.bdarenaconnector.data;

import org.json.JSONObject;

/**
 * One entry of a chat history: its kind (a bit of the history filter mask), when it happened
 * (UTC milliseconds), the player it is about and its data, e.g. a message.
 */
public class BDArenaChatHistoryItemData {

	/**
	 * A single bit, so an entry is tested against the history filter mask with &.
	 */
	private final int type;
	/**
	 * Milliseconds since the epoch in UTC, as System.currentTimeMillis counts them.
	 */
	private final long timestampUtc;
	private final BDArenaPlayerData player;
	private final JSONObject data;

	public BDArenaChatHistoryItemData(int type, long timestampUtc, BDArenaPlayerData player, JSONObject data) {
		this.type = type;
		this.timestampUtc = timestampUtc;
		this.player = player;
		this.data = data;
	}

	public int getType() {
		return type;
	}

	public long getTimestampUtc() {
		return timestampUtc;
	}

	public BDArenaPlayerData getPlayer() {
		return player;
	}

	/** Null when the entry carries none. */
	public JSONObject getData() {
		return data;
	}
}
