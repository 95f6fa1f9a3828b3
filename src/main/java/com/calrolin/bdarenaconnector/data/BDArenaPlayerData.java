package com.calrolin.bdarenaconnector.data;

/**
 * An Arena player as the server describes it.
 */
public class BDArenaPlayerData {

	private int auid;

	public BDArenaPlayerData(int auid) {
		this.auid = auid;
	}

	public int getAuid() {
		return auid;
	}
}
