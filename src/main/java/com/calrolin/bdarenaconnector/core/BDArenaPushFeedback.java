package com.calrolin.bdarenaconnector.core;

import android.content.Context;

import com.calrolin.bdarenaconnector.utils.BDParams;
import com.calrolin.bdarenaconnector.utils.BDUtils;

/**
 * Tells the Arena feedback service that a push was opened, with the REST envelope BDArenaPush
 * uses (Base64 of the JSON parameters), on a background thread.
 */
public class BDArenaPushFeedback {

	public static void feedbackServicePushOpened(final Context context, String pushIdentifier) {
		// Without a core there is no app key to send, and without an identifier there is nothing
		// to report. Both cases return silently.
		if (BDArenaConnectorCore.getInstance() == null || pushIdentifier == null) {
			return;
		}
		final BDParams params = new BDParams();
		params.put("identifier", pushIdentifier);
		params.put("app_key", BDArenaConnectorCore.getInstance().getAppKey());
		params.put("app_identifier", BDUtils.getAppPackageName(context));
		params.put("udid", BDUtils.getUniqueDeviceIdentifier());
		// The post runs on its own thread, so the caller returns before it ends. params is final
		// so that thread can read it.
		new Thread() {
			@Override
			public void run() {
				try {
					BDArenaConnectorCore.post("push_opened", params);
				} catch (Exception e) {
					// Feedback is best effort: a lost report changes nothing for the user.
				}
			}
		}.start();
	}
}
