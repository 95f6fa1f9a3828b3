/*
 * Lists the members of a school class and lets the user remove that class from their account.
 * onCreate parses the classe extra and builds a title from its number and section, then
 * loadPartecipanti posts the class id. When the result is 1, the content array is stored and
 * initList turns it into adapter rows, with this activity as ViewBinder to fill avatars and to
 * hide or wire up the phone and email views. Removal runs from onClickRimuovi to removeClasse,
 * which calls the server, unregisters the class from push notifications on success and shows a
 * confirmation that leads back to the home screen.
 */
package com.veldanex.schoolworld.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.veldanex.schoolworld.R;
import com.veldanex.schoolworld.net.RESTClient;
import com.veldanex.schoolworld.net.WebServices;
import com.veldanex.schoolworld.utils.CustomTextView;
import com.veldanex.schoolworld.utils.DialogUtils;
import com.veldanex.schoolworld.utils.PushManager;
import com.veldanex.schoolworld.utils.UserManager;
import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PartecipantiClasse extends BaseActivity implements AdapterView.OnItemClickListener, SimpleAdapter.ViewBinder {

	private ListView listView;
	private ContentLoadingProgressBar loader;
	private CustomTextView pageTitle;

	private JSONObject loggedUser;
	/**
	 * Parsed from the classe extra. Both loadPartecipanti and removeClasse read its id, so it has
	 * to be set before either runs.
	 */
	private JSONObject classe;
	private JSONArray partecipanti;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_partecipanti_classe);

		listView = (ListView)findViewById(R.id.list);
		pageTitle = (CustomTextView)findViewById(R.id.page_title);
		loader = (ContentLoadingProgressBar)findViewById(R.id.loader);
		loggedUser = UserManager.getUserData(this);

		String datiClasse = getIntent().getStringExtra("classe");
		if (datiClasse != null) {
			try {
				this.classe = new JSONObject(datiClasse);
				// optInt gives 0 when the number is missing. For example, classe 3 with sezione
				// "B" gives the title "Partecipanti 3 B".
				pageTitle.setText("Partecipanti " + classe.optInt("classe") + " " + classe.optString("sezione"));
			}
			catch (JSONException e) {}
		}
		// Depends on classe having been parsed above, since the request body uses its id.
		loadPartecipanti();
	}

	private void loadPartecipanti() {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("id_classe", classe.optString("id"));
		RESTClient.doPostRequest(this, WebServices.WS_METHOD_PARTECIPANTI_CLASSE, params, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				// A missing or non-numeric result reads as 0 through optInt, so only an explicit 1
				// fills the list.
				if (response.optInt("result") == 1) {
					partecipanti = response.optJSONArray("content");
					initList();
				}
				else {
					// Errore
					DialogUtils.getInstance().showGenericErrorDialog(PartecipantiClasse.this);
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				DialogUtils.getInstance().showGenericErrorDialog(PartecipantiClasse.this);
			}
		});
	}

	/**
	 * Converts each participant into a map keyed nome, telefono, email and avatar, then shows the
	 * list. For example, {"nome":"X","cognome":"Y","mostra_dati":1,"telefono":"123"} gives nome "X
	 * Y", telefono "123" and email "" because optString defaults to an empty string.
	 */
	private void initList() {
		// Creo la lista dati dell'adapter
		ArrayList<Map<String, Object>> listData = new ArrayList<Map<String, Object>>();
		for (int i = 0; i < partecipanti.length(); i++) {
			JSONObject partecipante = partecipanti.optJSONObject(i);
			// A missing mostra_dati reads as 0, which keeps phone and email hidden.
			int mostra_dati = partecipante.optInt("mostra_dati");


			Map<String, Object> d = new HashMap<String, Object>();
			d.put("nome", partecipante.optString("nome") + " " + partecipante.optString("cognome"));
			// Telefono ed email vengono mostrati solo se mostra_dati vale 1
			if (mostra_dati == 1) {
				d.put("telefono", partecipante.optString("telefono"));
				d.put("email", partecipante.optString("email"));
			}
			else {
				d.put("telefono", null);
				d.put("email", null);
			}

			// isNull covers both an absent key and JSON null, and both fall back to the default
			// avatar.
			if (partecipante.isNull("avatarUrl") || partecipante.optString("avatarUrl") == null) {
				d.put("avatar", null);
			}
			else {
				d.put("avatar", partecipante.optString("avatarUrl"));
			}


			listData.add(d);
		}

		// Keys and view ids are matched by index, so reordering one array without the other would
		// bind values to the wrong views.
		SimpleAdapter adapter = new SimpleAdapter(
				this,
				listData,
				R.layout.user_item,
				new String[]{"nome", "telefono", "email", "avatar"},
				new int[]{R.id.user_name, R.id.user_telephone, R.id.user_email, R.id.avatar});
		adapter.setViewBinder(this);

		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);

		// The progress bar is replaced by the list only here, after a successful response.
		loader.setVisibility(View.GONE);
		listView.setVisibility(View.VISIBLE);
	}

	public void goBack(View v) {
		onBackPressed();
	}

	public void goHome(View v) {
		Intent goHome = new Intent(getApplicationContext(), HomeActivity.class);
		goHome.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(goHome);
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
	}

	@Override
	public boolean setViewValue(View view, Object data, String textRepresentation) {
		boolean res = false;
		if (view.getId() == R.id.avatar) {
			if (data == null) {
				// a recycled row may still be loading another user's photo
				Picasso.with(view.getContext()).cancelRequest((ImageView) view);
				((ImageView)view).setImageResource(R.drawable.user_default_image);
				((ImageView)view).setBackgroundResource(R.drawable.rounded_image);
			}
			else {
				new LoadBitmapInView(textRepresentation, (RoundedImageView) view);
			}
			res = true;
		}
		else if (view.getId() == R.id.user_telephone) {
			if (data == null) {
				view.setVisibility(View.GONE);
				view.setOnClickListener(null);
				res = true;
			}
			else {
				// Recycled rows can arrive with this view still hidden from an earlier
				// participant, so it is made visible again.
				view.setVisibility(View.VISIBLE);
				view.setOnClickListener(new ClickTelefonoListener(textRepresentation));
			}
		}
		else if (view.getId() == R.id.user_email) {
			if (data == null) {
				view.setVisibility(View.GONE);
				view.setOnClickListener(null);
				res = true;
			}
			else {
				view.setVisibility(View.VISIBLE);
				view.setOnClickListener(new ClickEmailListener(textRepresentation));
			}
		}
		return res;
	}

	private class ClickTelefonoListener implements View.OnClickListener {

		public String numero;

		public ClickTelefonoListener(String numero) {
			this.numero = numero;
		}

		@Override
		public void onClick(View v) {
			AlertDialog.Builder builder = new AlertDialog.Builder(PartecipantiClasse.this);
			builder.setTitle(null);
			builder.setMessage(numero);
			builder.setPositiveButton("Chiama", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					try {
						Intent callIntent = new Intent(Intent.ACTION_CALL);
						callIntent.setData(Uri.parse("tel:" + numero));
						// The call starts only when CALL_PHONE is already granted; otherwise the
						// dialog just closes.
						if (ContextCompat.checkSelfPermission(PartecipantiClasse.this, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
							startActivity(callIntent);
						}
					}
					catch (ActivityNotFoundException e) {}
				}
			});
			builder.setNegativeButton("Annulla", null);
			AlertDialog dialog = builder.create();
			dialog.show();
		}
	}

	private class ClickEmailListener implements View.OnClickListener {

        public String email;

        public ClickEmailListener(String email) {
            this.email = email;
        }

        @Override
        public void onClick(View v) {
            Intent i = new Intent(Intent.ACTION_SEND);
            // Restricts the intent targets to apps that handle e-mail messages.
            i.setType("message/rfc822");
            i.putExtra(Intent.EXTRA_EMAIL, new String[]{this.email});
			// ActivityNotFoundException generata nel caso non esista l'applicazione Email sull device.
            try {
                startActivity(Intent.createChooser(i, "Invia e-mail"));
            }
            catch (android.content.ActivityNotFoundException ex) {}
        }
    }

	private class LoadBitmapInView {

		public String imageUrl;
		public RoundedImageView imageView;

		public LoadBitmapInView(String imageUrl, RoundedImageView imageView) {
			this.imageUrl = imageUrl;
			this.imageView = imageView;
			// The constructor starts the Picasso request immediately, and the object is not stored
			// afterwards.
			load();
		}

		private void load() {
			// fit() delays the load until the view has a size; the default image is shown while
			// loading and if the request fails.
			Picasso.with(imageView.getContext())
					.load(imageUrl)
					.placeholder(R.drawable.user_default_image)
					.error(R.drawable.user_default_image)
					.fit()
					.centerCrop()
					.into(imageView);
		}
	}

	/**
	 * Asks for confirmation first. Only "Si" leads to removeClasse, and the null listener on
	 * "Annulla" just closes the dialog.
	 */
	public void onClickRimuovi(View v) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Rimuovi classe");
		builder.setMessage("Sei sicuro di voler rimuovere questa classe?");
		builder.setPositiveButton("Si", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				removeClasse();
			}
		});
		builder.setNegativeButton("Annulla", null);
		builder.create().show();
	}

	private void removeClasse() {
		// The blocking loader is hidden at the start of both the success and error callbacks, so
		// it is removed however the request ends.
		DialogUtils.getInstance().showLoader(this);

		// User data is read again at call time rather than taken from the field, and its id is
		// sent as id_utente.
		JSONObject loggedUser = UserManager.getUserData(this);
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("id_utente", loggedUser.optString("id"));
		params.put("id_classe", classe.optString("id"));
		RESTClient.doPostRequest(this, WebServices.WS_METHOD_RIMUOVI_CLASSE, params, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				DialogUtils.getInstance().hideLoader();

				// Push unregistration happens only after a confirmed result, before the success
				// message is shown.
				if (response.optInt("result") == 1) {
					// Rimuovo la classe dalle notifiche push
					PushManager.unregisterClasse(classe.optString("id"));
					// Mostro la modale di conferma rimozione e torno alla Home
					confirmRimuovi();
				}
				else {
					DialogUtils.getInstance().showGenericErrorDialog(PartecipantiClasse.this);
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				DialogUtils.getInstance().hideLoader();
				DialogUtils.getInstance().showGenericErrorDialog(PartecipantiClasse.this);
			}
		});
	}

	private void confirmRimuovi() {
		DialogUtils.getInstance().showGenericMessageWithTitle(
				this,
				"Rimuovi classe",
				"Classe rimossa con successo.",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						// goHome never uses its View argument, so null can be passed here.
						goHome(null);
					}
				}
				);
	}
}
