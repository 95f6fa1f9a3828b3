package com.calrolin.bdarenaconnector.utils;

import android.util.Log;

/**
 * Debug logging that each SDK module turns on or off with its own setting.
 */
public class BDLogger {

	public static void d(String tag, String message, boolean enabled) {
		// Nothing is logged unless the calling module's setting passes true.
		if (enabled) {
			Log.d(tag, message);
		}
	}
}
