package com.calrolin.bdarenaconnector;

import com.calrolin.bdarenaconnector.core.BDArenaConnectorAdapter;
import com.calrolin.bdarenaconnector.core.BDArenaPush;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The SDK's public entry point: its connectors and the observers of its events.
 */
public class BDArenaConnector {

	private static BDArenaConnector instance;

	private final List<BDArenaConnectorAdapter> observers = new CopyOnWriteArrayList<BDArenaConnectorAdapter>();
	private BDArenaPush pushConnector;

	/** Null until the SDK has been initialised. */
	public static BDArenaConnector getInstance() {
		return instance;
	}

	public BDArenaPush getPushConnector() {
		return pushConnector;
	}

	public void registerEventsObserver(BDArenaConnectorAdapter observer) {
		if (!observers.contains(observer)) {
			observers.add(observer);
		}
	}

	public void unregisterEventsObserver(BDArenaConnectorAdapter observer) {
		observers.remove(observer);
	}
}
