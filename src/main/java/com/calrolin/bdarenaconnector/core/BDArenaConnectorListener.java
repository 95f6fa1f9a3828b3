package com.calrolin.bdarenaconnector.core;

import com.calrolin.bdarenaconnector.data.BDArenaAchievementData;
import com.calrolin.bdarenaconnector.data.BDArenaPlayerData;
import com.calrolin.bdarenaconnector.exception.BDArenaError;

import java.util.List;

/**
 * The connector's own events: the local player's authentication, account calls and achievements.
 */
public interface BDArenaConnectorListener {

	/**
	 * The local player is authenticated: alreadyMet tells whether the server knew the device
	 * before, isOffline whether the data come from an earlier session.
	 */
	void arenaConnectorAuthReceivedForLocalPlayerWithData(BDArenaPlayerData playerData, boolean alreadyMet, boolean isOffline);

	/**
	 * Login, logout, password reset, profile update and registration each report through a Success
	 * and a Failed method. A failure's BDArenaError returns null from getDescription() when no
	 * "description" detail was added.
	 */
	void arenaConnectorLoginSuccessForLocalPlayerWithData(BDArenaPlayerData playerData);

	void arenaConnectorLoginFailedForLocalPlayerWithError(BDArenaError error);

	void arenaConnectorLogoutSuccess();

	void arenaConnectorLogoutFailedForLocalPlayerWithError(BDArenaError error);

	void arenaConnectorResetPasswordSuccessForPlayerWithEmail(String email);

	void arenaConnectorResetPasswordFailedForPlayerWithError(BDArenaError error);

	void arenaConnectorUpdateProfileSuccessForLocalPlayerWithData(BDArenaPlayerData playerData);

	void arenaConnectorUpdateProfileFailedForLocalPlayerWithError(BDArenaError error);

	void arenaConnectorRegisterProfileSuccessForLocalPlayerWithData(BDArenaPlayerData playerData);

	void arenaConnectorRegisterProfileFailedForLocalPlayerWithError(BDArenaError error);

	/**
	 * Each achievement carries the local player's progress. A percent complete of 100 means
	 * earned.
	 */
	void arenaAchievementsLoadAchievementsSuccessfullyCompletedWithData(List<BDArenaAchievementData> achievements);

	void arenaAchievementsLoadAchievementsDidFailWithError(BDArenaError error);
}
