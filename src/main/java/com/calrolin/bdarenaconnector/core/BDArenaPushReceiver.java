/*
 * Handles two broadcasts from the device push service. A registration id is forwarded to the
 * core's push connector, so the device can be registered with the server. A received push becomes
 * a notification unless BDArenaSettings has notifications switched off. Tapping the notification
 * sends the OPEN broadcast, limited to the app's own package, with the push identifier under
 * arena_push_identifier and each custom parameter as a String extra.
 */
package com.calrolin.bdarenaconnector.core;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Takes the device push service's broadcasts: the registration id, handed to BDArenaPush, and the
 * received pushes, shown as notifications whose tap broadcasts OPEN to the app with the push
 * identifier and every custom parameter as a String extra.
 */
public class BDArenaPushReceiver extends BroadcastReceiver {

	public static final String ACTION_OPEN = "com.calrolin.bdarenaconnector.push.intent.OPEN";
	private static final String REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	private static final String RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
	private static final String CHANNEL = "bdarena_push";

	@Override
	public void onReceive(Context context, Intent intent) {
		if (REGISTRATION.equals(intent.getAction())) {
			String regID = intent.getStringExtra("registration_id");
			// Without an initialized core the id is dropped, because nothing here keeps it for
			// later.
			if (regID != null && BDArenaConnectorCore.getInstance() != null) {
				BDArenaConnectorCore.getInstance().getPushConnector().registerDeviceToken(regID);
			}
		} else if (RECEIVE.equals(intent.getAction()) && BDArenaSettings.showsNotificationPanel()) {
			showNotification(context, intent);
		}
	}

	private void showNotification(Context context, Intent push) {
		// setPackage keeps the OPEN broadcast inside the host app.
		Intent open = new Intent(ACTION_OPEN).setPackage(context.getPackageName());
		open.putExtra("arena_push_identifier", push.getStringExtra("identifier"));
		String custom = push.getStringExtra("custom_parameters");
		if (custom != null) {
			try {
				JSONObject params = new JSONObject(custom);
				// Every value is copied with optString, whatever its JSON type, so {"level":3}
				// arrives as the extra level = "3". Keys are written after the identifier, so a
				// custom key named arena_push_identifier replaces it.
				for (Iterator<String> keys = params.keys(); keys.hasNext(); ) {
					String key = keys.next();
					open.putExtra(key, params.optString(key));
				}
			} catch (JSONException e) {
				// a push with unreadable custom parameters still opens the app
			}
		}
		// The same id is both the notification id and the PendingIntent request code. Each push
		// therefore gets its own notification and its own extras instead of replacing the previous
		// one.
		int id = (int) System.currentTimeMillis();
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Creating a channel whose id already exists does not add a second channel, so this runs
		// for every push.
		manager.createNotificationChannel(new NotificationChannel(CHANNEL, "Notifiche", NotificationManager.IMPORTANCE_DEFAULT));
		Notification notification = new Notification.Builder(context, CHANNEL)
				.setSmallIcon(android.R.drawable.stat_notify_chat)
				.setContentTitle(context.getApplicationInfo().loadLabel(context.getPackageManager()))
				.setContentText(push.getStringExtra("body"))
				.setAutoCancel(true)
				.setContentIntent(PendingIntent.getBroadcast(context, id, open, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT))
				.build();
		manager.notify(id, notification);
	}
}
