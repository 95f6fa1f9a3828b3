/*
 * Handles the push SDK's open action, fired when a notification is tapped: it acknowledges the
 * open, then picks a screen from the "tipo" extra. A missing tipo or "alert" opens the launcher
 * activity. "istituto" opens the school content detail. Any other value is handled as a class
 * push, where the category picks the notice, event or birthday, gift or forum detail screen. A
 * class category with no screen of its own falls back to the launcher. Values the detail screens
 * need are repacked from string extras into JSON strings.
 */
package com.veldanex.schoolworld.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.veldanex.schoolworld.activities.DettaglioAvvisoActivity;
import com.veldanex.schoolworld.activities.DettaglioContenutoActivity;
import com.veldanex.schoolworld.activities.DettaglioEventoActivity;
import com.veldanex.schoolworld.activities.DettaglioForumActivity;
import com.veldanex.schoolworld.activities.DettaglioRegaloActivity;
import com.veldanex.schoolworld.configuration.Configuration;
import com.veldanex.schoolworld.configuration.MenuItem;
import com.calrolin.bdarenaconnector.core.BDArenaPush;

import org.json.JSONObject;

public class SchoolWorldReceiver extends BroadcastReceiver {

	/*
	 * This is the intent action emitted by the Push SDK when the user taps on a push notification.
	 */
	protected static final String ACTION_OPEN = "com.calrolin.bdarenaconnector.push.intent.OPEN";


	@Override
	public void onReceive(Context context, Intent intent) {
		// Other actions are ignored; the comparison ignores case.
		if (intent.getAction().equalsIgnoreCase(ACTION_OPEN)) {
			// This identifier is handed back to the SDK to record that the push was opened.
			String pushIdentifier = intent.getStringExtra("arena_push_identifier");
			// ------------- SENDS ACKNOWLEDGE OF PUSH MSG OPENING --------------//
			BDArenaPush.feedbackServicePushOpened(context, pushIdentifier);

			Intent resultIntent = null;

			String tipo = intent.getStringExtra("tipo");

			if (tipo == null || tipo.equals("alert")) {
				// apre l'app al launcher
				resultIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
				// NEW_TASK is needed to start an activity from a receiver's non-activity context;
				// CLEAR_TOP finishes activities above the launcher if it is already running.
				resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			} else {
				// in base all'istituto/classe e alla categoria, deve aprire il
				// dettaglio del contenuto selezionato
				String id_oggetto = intent.getStringExtra("id_oggetto");
				// Holds only the object id; the event branch adds a "tipo" key to it.
				JSONObject contenuto = new JSONObject();
				try {
					contenuto.put("id", id_oggetto);
				} catch (Exception e) {
				}

				// IMPOSTO L'INTENT DI DESTINAZIONE E AGGIUNGO I PARAMETRI
				if (tipo.equals("istituto")) {
					resultIntent = new Intent(context, DettaglioContenutoActivity.class);

					// Looked up among the school categories; its label, not its id, is passed to
					// the screen.
					MenuItem categoria = Configuration.itemIstitutoById(intent.getStringExtra("categoria"));

					JSONObject istituto = new JSONObject();
					try {
						istituto.put("codice_scuola", intent.getStringExtra("codice_scuola"));
						istituto.put("denominazione", intent.getStringExtra("denominazione_scuola"));
					} catch (Exception e) {
					}

					resultIntent.putExtra("categoria", categoria.label);
					// The screen gets the id as an int parsed from the string extra, so "15"
					// becomes 15.
					resultIntent.putExtra("id_contenuto", Integer.parseInt(id_oggetto));
					resultIntent.putExtra("istituto", istituto.toString());

				} else {

					// Every tipo other than null, "alert" and "istituto" takes this class path,
					// with the category looked up among the class categories.
					MenuItem categoria = Configuration.itemClasseById(intent.getStringExtra("categoria"));

					// Rebuilds the class as JSON with its id, number and section, the form the
					// class detail screens read.
					JSONObject classe = new JSONObject();
					try {
						classe.put("id", intent.getStringExtra("id_classe"));
						classe.put("classe", intent.getStringExtra("numero_classe"));
						classe.put("sezione", intent.getStringExtra("sezione_classe"));
					} catch (Exception e) {
					}

					if (categoria == null) {
						// an unknown category has no screen: the launcher below opens the app
					} else if (categoria.id.equals("avvisi")) {
						resultIntent = new Intent(context, DettaglioAvvisoActivity.class);

						resultIntent.putExtra("id_avviso", Integer.parseInt(id_oggetto));
						resultIntent.putExtra("classe", classe.toString());
					} else if (categoria.id.equals("eventi") || categoria.id.equals("compleanni")) {
						// Events and birthdays share one screen; the "tipo" key put into contenuto
						// tells them apart.
						resultIntent = new Intent(context, DettaglioEventoActivity.class);
						try {
							if (categoria.id.equals("eventi")) {
								contenuto.put("tipo", "evento");
							} else {
								contenuto.put("tipo", "compleanno");
							}
						} catch (Exception e) {
						}

						// Passes the category id here, whereas the school branch passes the label.
						resultIntent.putExtra("categoria", categoria.id);
						resultIntent.putExtra("evento", contenuto.toString());
						resultIntent.putExtra("classe", classe.toString());
					} else if (categoria.id.equals("regali")) {
						resultIntent = new Intent(context, DettaglioRegaloActivity.class);

						resultIntent.putExtra("categoria", categoria.id);
						resultIntent.putExtra("regalo", contenuto.toString());
						resultIntent.putExtra("classe", classe.toString());
					} else if (categoria.id.equals("forum")) {
						resultIntent = new Intent(context, DettaglioForumActivity.class);

						resultIntent.putExtra("discussione", contenuto.toString());
						resultIntent.putExtra("classe", classe.toString());
					}

				}
				// A category with no screen of its own (e.g. programmi_e_libri) opens the app at its
				// launcher.
				if (resultIntent == null) {
					resultIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
				}
				// Sets only NEW_TASK here, without the CLEAR_TOP used in the alert branch.
				resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			}
			context.startActivity(resultIntent);
		}
	}
}
