package com.calrolin.bdarenaconnector.data;

/**
 * A chat room: its name, how many players are in it (-1 when unknown) and the parameter the
 * server keeps with it.
 */
public class BDArenaRoomData {

	private String name;
	/**
	 * A new room reads 0, not -1, until setNumberOfPlayers is called.
	 */
	private int numberOfPlayers;
	private String param;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getNumberOfPlayers() {
		return numberOfPlayers;
	}

	public void setNumberOfPlayers(int numberOfPlayers) {
		this.numberOfPlayers = numberOfPlayers;
	}

	public String getParam() {
		return param;
	}

	public void setParam(String param) {
		this.param = param;
	}
}
