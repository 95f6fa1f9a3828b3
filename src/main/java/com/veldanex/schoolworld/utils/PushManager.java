/*
 * Keeps push-channel subscriptions in step with the logged-in user's schools and classes. A
 * channel name is a category id from Configuration joined with "_" to a school code or class id,
 * so category "avvisi" with class "42" gives "avvisi_42". registerFirstEnter subscribes "all" and
 * the user channel, and subscribes the category channels only while the UserManager push flag is
 * false. logout clears that flag and asks the connector for the current subscriptions; the adapter
 * callback then unsubscribes every channel except "all" and detaches this observer.
 */
package com.veldanex.schoolworld.utils;

import android.content.Context;

import com.veldanex.schoolworld.configuration.Configuration;
import com.veldanex.schoolworld.configuration.MenuItem;
import com.calrolin.bdarenaconnector.BDArenaConnector;
import com.calrolin.bdarenaconnector.core.BDArenaConnectorAdapter;
import com.calrolin.bdarenaconnector.core.BDArenaPush;
import com.calrolin.bdarenaconnector.exception.BDArenaError;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PushManager extends BDArenaConnectorAdapter {

	/**
	 * Does nothing when the connector has no instance; "all" is subscribed even with nobody logged
	 * in.
	 */
	public void registerFirstEnter(Context cx) {
		if (BDArenaConnector.getInstance() != null) {
			// registro al canale all
			BDArenaConnector.getInstance().getPushConnector().subscribeToChannel("all");

			if (UserManager.isUserLogged(cx)) {
				// iscrive i canali
				JSONObject userData = UserManager.getUserData(cx);
				BDArenaConnector.getInstance().getPushConnector().subscribeToChannel(
						"utente_" + userData.optString("id"));
				// The flag limits the category subscriptions to once per login:
				// subscribeUserChannels sets it at its end and logout clears it.
				if (!UserManager.getFirstPushInitMade(cx)) {
					subscribeUserChannels(cx, userData);
				}
			}
		}
	}

	/**
	 * Subscribes the cross product of schools with school categories and classes with class
	 * categories; 2 schools and 3 school categories give 6 school channels.
	 */
	private void subscribeUserChannels(Context cx, JSONObject userData) {

		JSONArray istituti = userData.optJSONArray("istituti");
		JSONArray classi = userData.optJSONArray("classi");

		MenuItem[] categorieScuola = Configuration.wallIstitutoItems;
		MenuItem[] categorieClasse = Configuration.wallClasseItems;
		String id = null;

		// per ogni istituto iscrivo a tutti i canali delle categorie
		for (int i = 0; i < istituti.length(); i++) {
			String codice_scuola = istituti.optString(i);

			for (int j = 0; j < categorieScuola.length; j++) {
				String catId = categorieScuola[j].id;
				id = catId + "_" + codice_scuola;

				// iscrivo al canale
				BDArenaConnector.getInstance().getPushConnector().subscribeToChannel(id);
			}
		}

		// per ogni classe iscrivo a tutti i canali delle categorie
		for (int i = 0; i < classi.length(); i++) {
			String id_classe = classi.optString(i);

			for (int j = 0; j < categorieClasse.length; j++) {
				String catId = categorieClasse[j].id;
				id = catId + "_" + id_classe;

				// iscrivo al canale
				BDArenaConnector.getInstance().getPushConnector().subscribeToChannel(id);
			}
		}

		// Set only after every subscribe call has run, so an exception earlier leaves it false and
		// the next registerFirstEnter repeats the work.
		UserManager.setFirstPushInitMade(cx, true);
	}

	/**
	 * Uses the same channel names as subscribeUserChannels, for a school added after the first
	 * subscription.
	 */
	public static void registerNewIstituto(Context cx, String codice_scuola) {
		setChannels(Configuration.wallIstitutoItems, codice_scuola, true);
	}
	
	public static void registerNewClasse(Context cx, String id_classe) {
		setChannels(Configuration.wallClasseItems, id_classe, true);
	}

	/**
	 * Class channels are separate from school channels, so each listed class is removed one by one
	 * after the school's own channels.
	 */
	public static void unregisterIstituto(String codice_scuola, JSONArray classi) {
		setChannels(Configuration.wallIstitutoItems, codice_scuola, false);
		for (int i = 0; i < classi.length(); i++) {
			unregisterClasse(classi.optString(i));
		}
	}

	public static void unregisterClasse(String id_classe) {
		setChannels(Configuration.wallClasseItems, id_classe, false);
	}

	/** Subscribes or unsubscribes the channel of each category for a school code or class id. */
	private static void setChannels(MenuItem[] categorie, String id, boolean subscribe) {
		BDArenaPush push = BDArenaConnector.getInstance().getPushConnector();
		for (MenuItem categoria : categorie) {
			if (subscribe) {
				push.subscribeToChannel(categoria.id + "_" + id);
			} else {
				push.unsubscribeFromChannel(categoria.id + "_" + id);
			}
		}
	}

	public static void resetBadgeCount() {

	}

	/**
	 * The flag is cleared first so the next login subscribes again. The observer is registered
	 * before the request so the reply reaches arenaPushGetSubcriptionsDidSucceed or
	 * arenaPushGetSubcriptionsDidFail.
	 */
	public void logout(Context cx) {
		UserManager.setFirstPushInitMade(cx, false);
		// preleva tutte le iscrizioni
		BDArenaConnector.getInstance().registerEventsObserver(this);
		BDArenaConnector.getInstance().getPushConnector().getSubscriptions();

	}

	@Override
	public void arenaPushGetSubcriptionsDidSucceed(BDArenaPush pushConnector, List<String> channels) {
		for (String channel : channels) {
			
			// "all" is kept, matching registerFirstEnter, which subscribes it without a login.
			if(!channel.equals("all")){
				// disiscrivo dal canale
				BDArenaConnector.getInstance().getPushConnector().unsubscribeFromChannel(channel);
			}

		}
		
		// Detaching means this instance gets no further events until the next logout registers it
		// again.
		BDArenaConnector.getInstance().unregisterEventsObserver(this);
	}

	@Override
	public void arenaPushGetSubcriptionsDidFail(BDArenaPush pushConnector, BDArenaError error) {
		// the next logout registers again
		BDArenaConnector.getInstance().unregisterEventsObserver(this);
	}

}
