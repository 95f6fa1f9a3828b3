package com.calrolin.bdarenaconnector.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.telephony.TelephonyManager;

/**
 * How the device is connected, as the ad server is told: "wifi", "wwan" or "none", and the
 * mobile radio technology.
 */
public class BDConnectivity {

	public static String getNetworkStatus(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// No active network, or none with known capabilities, gives null here and so "none".
		NetworkCapabilities capabilities = manager.getNetworkCapabilities(manager.getActiveNetwork());
		if (capabilities == null) {
			return "none";
		}
		// Any transport that is not cellular, ethernet included, is reported as "wifi".
		return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ? "wwan" : "wifi";
	}

	public static String getRadioAccessTechnology(Context context) {
		TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		try {
			// The type goes as the number of its TelephonyManager constant.
			return String.valueOf(telephony.getDataNetworkType());
		} catch (SecurityException e) {
			// reading it needs READ_PHONE_STATE, which the app does not ask for
			return "";
		}
	}
}
