package com.calrolin.bdarenaconnector.core;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.widget.RelativeLayout;

import com.calrolin.bdarenaconnector.data.BDArenaAchievementData;
import com.calrolin.bdarenaconnector.data.BDArenaAdClipConfigData;
import com.calrolin.bdarenaconnector.data.BDArenaPlayerData;
import com.calrolin.bdarenaconnector.exception.BDArenaError;
import com.calrolin.bdarenaconnector.utils.BDArenaFrequencyCapManager;
import com.calrolin.bdarenaconnector.utils.BDBase64;
import com.calrolin.bdarenaconnector.utils.BDHashing;
import com.calrolin.bdarenaconnector.utils.BDLogger;
import com.calrolin.bdarenaconnector.utils.BDParams;
import com.calrolin.bdarenaconnector.utils.BDUniqueIdentifierUtils;
import com.calrolin.bdarenaconnector.utils.BDUtils;
import com.calrolin.bdarenaconnector.utils.BDUniqueIdentifierUtils.UDIDGeneratorCallback;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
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
	private BDArenaChatConnector chatConnector;
	private BDArenaAdvConnector advConnector;
	private BDArenaConnectorListener listener;

	/**
	 * Made by BDArenaConnector.init: the push connector and the core report to the given
	 * listeners. The start-up runs in the background.
	 */
	public static void init(Context context, String appKey, String gcmSenderID, BDArenaConnectorListener listener,
			BDArenaPushListener pushListener, BDArenaChatConnectorListener chatListener, BDArenaAdvConnectorListener advListener) {
		instance = new BDArenaConnectorCore();
		instance.context = context;
		instance.appKey = appKey;
		instance.listener = listener;
		instance.pushConnector = new BDArenaPush(context, pushListener);
		instance.pushConnector.setGCMSenderID(gcmSenderID);
		instance.chatConnector = new BDArenaChatConnector(context, chatListener);
		instance.advConnector = new BDArenaAdvConnector(context, advListener);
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
					chatConnector.setHost(reply.getString("chat_host"));
					chatConnector.setPort(reply.getInt("chat_port"));
					// the ad caps of the app, and one more session today
					BDArenaFrequencyCapManager.updateFrequencyCapSettings(context, reply.getJSONObject("frequency_cap_settings"),
							reply.getString("frequency_cap_checksum"));
					BDArenaFrequencyCapManager.updateCurrentDailySessionIndex(context);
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

	// ------------------------------------------------------------------------- account calls

	/** What a successful call does with the server's reply. */
	private interface Reply {
		void on(JSONObject reply) throws Exception;
	}

	/** Where a failed call's error goes. */
	private interface Failure {
		void on(BDArenaError error);
	}

	private static BDArenaError error(int code, String description) {
		BDArenaError error = new BDArenaError("ArenaErrorDomain", code);
		error.addParam("description", description);
		return error;
	}

	/**
	 * Runs a REST call in the background; a reply with error_code 0 goes to reply, any other
	 * outcome to failure (-1009 when the server cannot be reached).
	 */
	private void call(final String method, final BDParams params, final Reply reply, final Failure failure) {
		new Thread() {
			@Override
			public void run() {
				JSONObject answer;
				try {
					answer = post(method, params);
				} catch (IOException e) {
					failure.on(error(-1009, "Connection error"));
					return;
				} catch (Exception e) {
					failure.on(error(407, "Internal error"));
					return;
				}
				try {
					if (answer.getInt("error_code") != 0) {
						failure.on(error(answer.getInt("error_code"), answer.optString("error_description")));
					} else {
						reply.on(answer);
					}
				} catch (Exception e) {
					failure.on(error(407, "Internal error"));
				}
			}
		}.start();
	}

	/** The parameters that name the authenticated local player; null when there is none. */
	private BDParams signed() {
		if (!isLocalPlayerAuthenticated()) {
			return null;
		}
		BDParams params = new BDParams();
		params.put("auid", localPlayerData.getAuid());
		params.put("accessToken", accessToken);
		params.put("app_key", appKey);
		params.put("udid", BDUtils.getUniqueDeviceIdentifier());
		return params;
	}

	/** The player the reply describes becomes the local player, with the reply's token if any. */
	private BDArenaPlayerData takePlayer(JSONObject reply) throws Exception {
		localPlayerData = BDArenaPlayerData.initWith64(reply.getJSONObject("player"));
		if (reply.has("access_token")) {
			accessToken = reply.getString("access_token");
		}
		return localPlayerData;
	}

	private static void putProfile(BDParams params, String nickname, int birthYear, Boolean isMale, byte[] avatar) {
		params.put("nickname", BDBase64.encodeBytes(nickname.getBytes()));
		params.put("date_of_birth", birthYear);
		params.put("gender", isMale == null ? "" : isMale ? "m" : "f");
		// no bytes leave the avatar as it is, empty bytes remove it
		if (avatar != null) {
			params.put("avatar", BDBase64.encodeBytes(avatar));
		}
	}

	/** The registered player with these credentials becomes the device's local player. */
	public void loginWithEmail(final String email, String password) {
		BDParams params = new BDParams();
		params.put("email", email);
		params.put("password", password);
		params.put("udid", BDUtils.getUniqueDeviceIdentifier());
		params.put("app_key", appKey);
		call("login_with_email", params, new Reply() {
			@Override
			public void on(JSONObject reply) throws Exception {
				listener.arenaConnectorLoginSuccessForLocalPlayerWithData(takePlayer(reply));
			}
		}, new Failure() {
			@Override
			public void on(BDArenaError error) {
				listener.arenaConnectorLoginFailedForLocalPlayerWithError(error);
			}
		});
	}

	/** The device goes back to a guest player of its own. */
	public void logout() {
		BDParams params = signed();
		if (params == null) {
			listener.arenaConnectorLogoutFailedForLocalPlayerWithError(error(504, "Authentication required"));
			return;
		}
		call("logout", params, new Reply() {
			@Override
			public void on(JSONObject reply) throws Exception {
				takePlayer(reply);
				listener.arenaConnectorLogoutSuccess();
			}
		}, new Failure() {
			@Override
			public void on(BDArenaError error) {
				listener.arenaConnectorLogoutFailedForLocalPlayerWithError(error);
			}
		});
	}

	public void registerLocalPlayerProfileWithEmail(String email, String nickname, String password, int birthYear, Boolean isMale, byte[] avatar) {
		BDParams params = signed();
		if (params == null) {
			listener.arenaConnectorRegisterProfileFailedForLocalPlayerWithError(error(504, "Authentication required"));
			return;
		}
		params.put("email", email);
		params.put("password", password);
		putProfile(params, nickname, birthYear, isMale, avatar);
		call("register_player_profile", params, new Reply() {
			@Override
			public void on(JSONObject reply) throws Exception {
				listener.arenaConnectorRegisterProfileSuccessForLocalPlayerWithData(takePlayer(reply));
			}
		}, new Failure() {
			@Override
			public void on(BDArenaError error) {
				listener.arenaConnectorRegisterProfileFailedForLocalPlayerWithError(error);
			}
		});
	}

	/** A new password needs the old one; avatar null keeps the picture, empty removes it. */
	public void updateLocalPlayerProfileWithNickname(String nickname, String newPassword, String oldPassword, int birthYear, Boolean isMale, byte[] avatar) {
		BDParams params = signed();
		if (params == null) {
			listener.arenaConnectorUpdateProfileFailedForLocalPlayerWithError(error(504, "Authentication required"));
			return;
		}
		if (newPassword != null) {
			params.put("new_password", newPassword);
		}
		if (oldPassword != null) {
			params.put("old_password", oldPassword);
		}
		putProfile(params, nickname, birthYear, isMale, avatar);
		call("update_player_profile", params, new Reply() {
			@Override
			public void on(JSONObject reply) throws Exception {
				listener.arenaConnectorUpdateProfileSuccessForLocalPlayerWithData(takePlayer(reply));
				// the chat tells the other players
				chatConnector.arenaConnectorLocalPlayerDidUpdateProfileInfo();
			}
		}, new Failure() {
			@Override
			public void on(BDArenaError error) {
				listener.arenaConnectorUpdateProfileFailedForLocalPlayerWithError(error);
			}
		});
	}

	/** Asks the server to mail the player of this e-mail a new password; signed with BDHashing. */
	public void resetPassword(final String email) {
		if (!isLocalPlayerAuthenticated()) {
			listener.arenaConnectorResetPasswordFailedForPlayerWithError(error(504, "Authentication required"));
			return;
		}
		BDParams params = new BDParams();
		params.put("email", email);
		params.put("auid", String.valueOf(localPlayerData.getAuid()));
		params.put("accessToken", accessToken);
		params.put("udid", BDUtils.getUniqueDeviceIdentifier());
		params.put("hash", BDHashing.hashForResetPassword(params));
		params.put("app_key", appKey);
		call("reset_password", params, new Reply() {
			@Override
			public void on(JSONObject reply) {
				listener.arenaConnectorResetPasswordSuccessForPlayerWithEmail(email);
			}
		}, new Failure() {
			@Override
			public void on(BDArenaError error) {
				listener.arenaConnectorResetPasswordFailedForPlayerWithError(error);
			}
		});
	}

	void loadAchievements() {
		BDParams params = signed();
		if (params == null) {
			listener.arenaAchievementsLoadAchievementsDidFailWithError(error(504, "Authentication required"));
			return;
		}
		call("load_achievements", params, new Reply() {
			@Override
			public void on(JSONObject reply) throws Exception {
				JSONArray list = reply.getJSONArray("achievements");
				List<BDArenaAchievementData> achievements = new ArrayList<BDArenaAchievementData>();
				for (int i = 0; i < list.length(); i++) {
					achievements.add(BDArenaAchievementData.initWith64(list.getJSONObject(i)));
				}
				listener.arenaAchievementsLoadAchievementsSuccessfullyCompletedWithData(achievements);
			}
		}, new Failure() {
			@Override
			public void on(BDArenaError error) {
				listener.arenaAchievementsLoadAchievementsDidFailWithError(error);
			}
		});
	}

	/** One REST call: Base64 of the JSON parameters in, Base64 of a JSON reply out. */
	static JSONObject post(String method, BDParams params) throws Exception {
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

	public BDArenaChatConnector getChatConnector() {
		return chatConnector;
	}

	public BDArenaAdvConnector getAdvConnector() {
		return advConnector;
	}

	/** Opens an ad's landing page in the device's browser. */
	public void showAdvAcitivty(String url) {
		context.startActivity(new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}

	public boolean isRunningInSandbox() {
		return BDArenaSettings.isRunInSandbox();
	}

	/** Whether a clip keeps its skip button hidden once skipping is allowed (system property bdarena.adv.keepSkipHidden). */
	public boolean advKeepSkipButtonHiddenAfterDelay() {
		return Boolean.getBoolean("bdarena.adv.keepSkipHidden");
	}

	/** Asks for a clip for the container, off the main thread since the request blocks. */
	public void advRequestAdClip(final Context context, final RelativeLayout containerView, final BDArenaAdClipConfigData configData) {
		new Thread() {
			@Override
			public void run() {
				advConnector.requestAdClip(context, containerView, configData);
			}
		}.start();
	}

	public void advPlayClipInView(RelativeLayout containerView) {
		advConnector.playClipInView(containerView);
	}

	public void advSkipClipInView(RelativeLayout containerView) {
		advConnector.skipClipInView(containerView);
	}

	public void advResizeClipInView(RelativeLayout containerView, int newWidth, int newHeight) {
		advConnector.resizeClipInView(containerView, newWidth, newHeight);
	}

	/** The chat tells that a player changed their profile: the local player's data follow. */
	public void profileDidChangeForPlayer(BDArenaPlayerData player) {
		if (localPlayerData != null && player.getAuid() == localPlayerData.getAuid()) {
			localPlayerData = player;
		}
	}
}
