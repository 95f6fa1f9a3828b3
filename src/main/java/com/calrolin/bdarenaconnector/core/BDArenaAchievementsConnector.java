package com.calrolin.bdarenaconnector.core;

/**
 * The app's achievements and the local player's progress in them; results go to the connector's
 * observers.
 */
public class BDArenaAchievementsConnector {

	public void loadAchievements() {
		BDArenaConnectorCore.getInstance().loadAchievements();
	}
}
