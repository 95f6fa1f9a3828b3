package com.calrolin.bdarenaconnector.core;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.calrolin.bdarenaconnector.data.BDArenaPlayerData;
import com.calrolin.bdarenaconnector.utils.BDBase64;
import com.calrolin.bdarenaconnector.utils.BDLogger;
import com.calrolin.bdarenaconnector.utils.BDParams;
import com.calrolin.bdarenaconnector.utils.BDUniqueIdentifierUtils;
import com.calrolin.bdarenaconnector.utils.BDUtils;
import com.calrolin.bdarenaconnector.utils.BDUniqueIdentifierUtils.UDIDGeneratorCallback;

import java.io.ByteArrayOutputStream;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

/**
 * The SDK's internal state shared by its connectors. At start it takes the device's unique id,
 * authenticates the local player by it and registers the device with the push service.
 */
public class BDArenaConnectorCore {

	private static final String TAG = "BDArenaConnectorCore";
	private static BDArenaConnectorCore instance;

	private Context context;
	private String appKey;
	private String accessToken;
	private BDArenaPlayerData localPlayerData;
	private BDArenaPush pushConnector;
	private BDArenaConnectorListener listener;

	/**
	 * Made by BDArenaConnector.init: the push connector and the core report to the given
	 * listeners. The start-up runs in the background.
	 */
	public static void init(Context context, String appKey, String gcmSenderID, BDArenaConnectorListener listener, BDArenaPushListener pushListener) {
		instance = new BDArenaConnectorCore();
		instance.context = context;
		instance.appKey = appKey;
		instance.listener = listener;
		instance.pushConnector = new BDArenaPush(context, pushListener);
		instance.pushConnector.setGCMSenderID(gcmSenderID);
		instance.start();
	}

	/** Null until the connector has been initialised. */
	public static BDArenaConnectorCore getInstance() {
		return instance;
	}

	private void start() {
		String udid = BDUniqueIdentifierUtils.getInstance().getSavedUDID(context);
		if (udid != null) {
			authenticate(udid);
			return;
		}
		BDUniqueIdentifierUtils.getInstance().getBDUniqueIdentifier(context, new UDIDGeneratorCallback() {
			@Override
			public void onUDIDReceived(String udid) {
				authenticate(udid);
			}

			@Override
			public void onError() {
				BDLogger.d(TAG, "No unique identifier for the device", true);
			}
		});
	}

	/** The advertising id changed: the stored unique id is replaced by it. */
	public void newUDIDAvailable() {
		BDUniqueIdentifierUtils.getInstance().saveNewUDID();
	}

	/**
	 * Authenticates the local player by the device's unique id with the REST envelope BDArenaPush
	 * uses, then registers the device for push.
	 */
	private void authenticate(final String udid) {
		BDUtils.setUniqueDeviceIdentifier(udid);
		new Thread() {
			@Override
			public void run() {
				try {
					BDParams params = new BDParams();
					params.put("udid", udid);
					params.put("app_key", appKey);
					params.put("app_identifier", BDUtils.getAppPackageName(context));
					params.put("app_version", BDUtils.getAppVersion(context));
					params.put("sdk_version", "3.4.1");
					params.put("device_system_name", BDBase64.encodeBytes("Android".getBytes()));
					params.put("device_system_version", BDBase64.encodeBytes(Integer.valueOf(BDUtils.getAndroidVersion()).toString().getBytes()));
					params.put("device_model", BDBase64.encodeBytes(BDUtils.getDeviceModel().getBytes()));
					JSONObject reply = post("authenticate_player", params);
					if (reply.getInt("error_code") != 0) {
						BDLogger.d(TAG, "Authentication refused: " + reply.optString("error_description"), true);
						return;
					}
					localPlayerData = BDArenaPlayerData.initWith64(reply.getJSONObject("player"));
					accessToken = reply.getString("access_token");
					listener.arenaConnectorAuthReceivedForLocalPlayerWithData(localPlayerData, reply.optBoolean("already_met"), false);
					registerForPush();
				} catch (Exception e) {
					BDLogger.d(TAG, "Authentication failed: " + e, true);
				}
			}
		}.start();
	}

	/** Asks the device's push service for a registration id; BDArenaPushReceiver gets it. */
	private void registerForPush() {
		Intent register = new Intent("com.google.android.c2dm.intent.REGISTER");
		register.setPackage("com.google.android.gsf");
		register.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
		register.putExtra("sender", pushConnector.getGCMSenderID());
		context.startService(register);
	}

	/** One REST call: Base64 of the JSON parameters in, Base64 of a JSON reply out. */
	private static JSONObject post(String method, BDParams params) throws Exception {
		HttpPost post = new HttpPost(BDArenaSettings.getArenaRestApiURL() + method + ".php");
		post.setEntity(new StringEntity(BDBase64.encodeBytes(params.getJSONObject().toString().getBytes())));
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		new DefaultHttpClient().execute(post).getEntity().writeTo(body);
		return new JSONObject(new String(BDBase64.decode(body.toString("ISO-8859-1")), "UTF-8"));
	}

	public boolean isLocalPlayerAuthenticated() {
		return accessToken != null && localPlayerData != null;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public String getAppKey() {
		return appKey;
	}

	public BDArenaPlayerData getLocalPlayerData() {
		return localPlayerData;
	}

	public BDArenaPush getPushConnector() {
		return pushConnector;
	}
}
