package com.calrolin.bdarenaconnector;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.calrolin.bdarenaconnector.core.BDArenaConnectorAdapter;
import com.calrolin.bdarenaconnector.core.BDArenaConnectorCore;
import com.calrolin.bdarenaconnector.core.BDArenaConnectorListener;
import com.calrolin.bdarenaconnector.core.BDArenaPush;
import com.calrolin.bdarenaconnector.core.BDArenaPushListener;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The SDK's public entry point: made by init, it holds the connectors and hands their events to
 * the registered observers on the main thread.
 */
public class BDArenaConnector {

	private static BDArenaConnector instance;

	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final List<BDArenaConnectorAdapter> observers = new CopyOnWriteArrayList<BDArenaConnectorAdapter>();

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
		BDArenaConnectorCore.init(context.getApplicationContext(), appKey, gcmSenderID,
				instance.dispatcher(BDArenaConnectorListener.class), instance.dispatcher(BDArenaPushListener.class));
		return instance;
	}

	public BDArenaPush getPushConnector() {
		return BDArenaConnectorCore.getInstance().getPushConnector();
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
