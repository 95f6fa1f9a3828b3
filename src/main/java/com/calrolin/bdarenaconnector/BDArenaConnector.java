package com.calrolin.bdarenaconnector;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.RelativeLayout;

import com.calrolin.bdarenaconnector.core.BDArenaAchievementsConnector;
import com.calrolin.bdarenaconnector.core.BDArenaAdvConnector;
import com.calrolin.bdarenaconnector.core.BDArenaAdvConnectorListener;
import com.calrolin.bdarenaconnector.core.BDArenaChatConnector;
import com.calrolin.bdarenaconnector.core.BDArenaChatConnectorListener;
import com.calrolin.bdarenaconnector.core.BDArenaConnectorAdapter;
import com.calrolin.bdarenaconnector.core.BDArenaConnectorCore;
import com.calrolin.bdarenaconnector.core.BDArenaConnectorListener;
import com.calrolin.bdarenaconnector.core.BDArenaPush;
import com.calrolin.bdarenaconnector.core.BDArenaPushListener;
import com.calrolin.bdarenaconnector.data.BDArenaAdClipConfigData;
import com.calrolin.bdarenaconnector.data.BDArenaPlayerData;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The SDK's public entry point: made by init, it holds the connectors, the local player's account
 * calls, and hands every event to the registered observers on the main thread.
 */
public class BDArenaConnector {

	private static BDArenaConnector instance;

	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final List<BDArenaConnectorAdapter> observers = new CopyOnWriteArrayList<BDArenaConnectorAdapter>();
	private final BDArenaAchievementsConnector achievementsConnector = new BDArenaAchievementsConnector();

	/** Null until the SDK has been initialised. */
	public static BDArenaConnector getInstance() {
		return instance;
	}

	/**
	 * Starts the SDK for the app: its Arena app key and the sender id of its push registrations.
	 * A new call replaces the previous connector.
	 */
	public static BDArenaConnector init(Context context, String appKey, String gcmSenderID) {
		instance = new BDArenaConnector();
		BDArenaUISettings.init(context);
		BDArenaConnectorCore.init(context.getApplicationContext(), appKey, gcmSenderID,
				instance.dispatcher(BDArenaConnectorListener.class), instance.dispatcher(BDArenaPushListener.class),
				instance.dispatcher(BDArenaChatConnectorListener.class), instance.dispatcher(BDArenaAdvConnectorListener.class));
		return instance;
	}

	public BDArenaPush getPushConnector() {
		return BDArenaConnectorCore.getInstance().getPushConnector();
	}

	public BDArenaChatConnector getChatConnector() {
		return BDArenaConnectorCore.getInstance().getChatConnector();
	}

	/** Banners, their rotation and fullscreen ads. */
	public BDArenaAdvConnector getAdvConnector() {
		return BDArenaConnectorCore.getInstance().getAdvConnector();
	}

	/** Asks for a clip to play in the container; the observers hear when it is ready. */
	public void advRequestAdClip(Context context, RelativeLayout containerView, BDArenaAdClipConfigData configData) {
		BDArenaConnectorCore.getInstance().advRequestAdClip(context, containerView, configData);
	}

	public void advPlayClipInView(RelativeLayout containerView) {
		BDArenaConnectorCore.getInstance().advPlayClipInView(containerView);
	}

	public void advSkipClipInView(RelativeLayout containerView) {
		BDArenaConnectorCore.getInstance().advSkipClipInView(containerView);
	}

	public void advResizeClipInView(RelativeLayout containerView, int newWidth, int newHeight) {
		BDArenaConnectorCore.getInstance().advResizeClipInView(containerView, newWidth, newHeight);
	}

	public BDArenaAchievementsConnector getAchievementsConnector() {
		return achievementsConnector;
	}

	/** The local player, null before the first authentication. */
	public BDArenaPlayerData getLocalPlayerData() {
		return BDArenaConnectorCore.getInstance().getLocalPlayerData();
	}

	/** Whether the local player is a registered account rather than the device's guest. */
	public boolean isLocalPlayerRegistered() {
		BDArenaPlayerData player = getLocalPlayerData();
		return player != null && player.isRegistered();
	}

	public void loginWithEmail(String email, String password) {
		BDArenaConnectorCore.getInstance().loginWithEmail(email, password);
	}

	public void logout() {
		BDArenaConnectorCore.getInstance().logout();
	}

	public void resetPassword(String email) {
		BDArenaConnectorCore.getInstance().resetPassword(email);
	}

	public void registerLocalPlayerProfileWithEmail(String email, String nickname, String password, int birthYear, Boolean isMale, byte[] avatar) {
		BDArenaConnectorCore.getInstance().registerLocalPlayerProfileWithEmail(email, nickname, password, birthYear, isMale, avatar);
	}

	public void updateLocalPlayerProfileWithNickname(String nickname, String newPassword, String oldPassword, int birthYear, Boolean isMale, byte[] avatar) {
		BDArenaConnectorCore.getInstance().updateLocalPlayerProfileWithNickname(nickname, newPassword, oldPassword, birthYear, isMale, avatar);
	}

	public void registerEventsObserver(BDArenaConnectorAdapter observer) {
		if (!observers.contains(observer)) {
			observers.add(observer);
		}
	}

	public void unregisterEventsObserver(BDArenaConnectorAdapter observer) {
		observers.remove(observer);
	}

	/** A listener whose every call is passed, on the main thread, to each observer. */
	private <T> T dispatcher(Class<T> listener) {
		return listener.cast(Proxy.newProxyInstance(listener.getClassLoader(), new Class<?>[] {listener},
				(proxy, method, args) -> {
					if (method.getDeclaringClass() == Object.class) {
						return method.invoke(this, args);
					}
					mainHandler.post(() -> {
						for (BDArenaConnectorAdapter observer : observers) {
							deliver(method, observer, args);
						}
					});
					return null;
				}));
	}

	private static void deliver(Method method, BDArenaConnectorAdapter observer, Object[] args) {
		try {
			method.invoke(observer, args);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		} catch (InvocationTargetException e) {
			throw new RuntimeException(e.getCause());
		}
	}
}
