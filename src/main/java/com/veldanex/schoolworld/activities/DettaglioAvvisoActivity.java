/*
 * Shows one notice for a class and lets the user confirm having read it. onCreate reads the notice
 * id and the class from the intent, then loadContenuto asks the server for the notice. On a result
 * of 1, initContenuto fills title, text, read status, cancellation banner and up to three
 * attachment rows. Only then are the top bar and scroll view made visible. onClickConferma asks
 * for confirmation, and confirmLettura reports the reading and swaps the button for the confirmed
 * label.
 */
package com.veldanex.schoolworld.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.veldanex.schoolworld.R;
import com.veldanex.schoolworld.net.RESTClient;
import com.veldanex.schoolworld.net.WebServices;
import com.veldanex.schoolworld.utils.CustomButton;
import com.veldanex.schoolworld.utils.CustomTextView;
import com.veldanex.schoolworld.utils.DialogUtils;
import com.veldanex.schoolworld.utils.UserManager;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class DettaglioAvvisoActivity extends BaseActivity
{

	private CustomTextView titleTextView;
	private RelativeLayout topBar;
	private LinearLayout allegatiContainer;
	private ScrollView contentScrollview;
	private CustomTextView text;
	/**
	 * Defaults to 0 when the intent has no "id_avviso".
	 */
	private int idAvviso;
	private JSONObject loggedUser;
	/**
	 * Null until loading succeeds; confirmLettura takes the notice id from here rather than from
	 * idAvviso.
	 */
	private JSONObject contenuto;
	private JSONObject classe;
	private ContentLoadingProgressBar loader;
	private CustomButton confermaLetturaButton;
	private CustomTextView letturaConfermata;
	private CustomTextView titoloBox;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dettaglio_avviso);

		// prende i dati dell'utente collegato
		loggedUser = UserManager.getUserData(this);
		
		CustomTextView navigatorTitle = (CustomTextView) this.findViewById(R.id.navigator_title);
		titleTextView = (CustomTextView)this.findViewById(R.id.titolo);
		loader = (ContentLoadingProgressBar)this.findViewById(R.id.loader);
		contentScrollview = (ScrollView)this.findViewById(R.id.content_scrollview);
		text = (CustomTextView)this.findViewById(R.id.text);
		topBar = (RelativeLayout)this.findViewById(R.id.top_bar);
		allegatiContainer = (LinearLayout)this.findViewById(R.id.container_allegati);
		letturaConfermata = (CustomTextView)this.findViewById(R.id.confermata_lettura);
		confermaLetturaButton = (CustomButton)this.findViewById(R.id.button_conferma_lettura);
		titoloBox = (CustomTextView)this.findViewById(R.id.titolo_box);

		// prende l'ID dell'avviso
		idAvviso = getIntent().getIntExtra("id_avviso", 0);

		// prende i dati della classe
		try
		{
			classe = new JSONObject(getIntent().getStringExtra("classe"));
		} 
		catch (JSONException e)
		{
		}

		// For "classe" 3 and "sezione" B the title reads "Avvisi 3 B".
		navigatorTitle.setText("Avvisi " + classe.optString("classe") + " " + classe.optString("sezione"));

		// effettua la chiamata al server
		loadContenuto();
	}

	/**
	 * Effettua la chiamata al server per prendere il contenuto dell' avviso
	 */
	private void loadContenuto()
	{
		HashMap<String, String> params = new HashMap<String, String>();
		// Ids are sent as strings; the user id goes through optInt, so a missing id is sent as
		// "0".
		params.put("id", ""+idAvviso);
		params.put("utente", ""+loggedUser.optInt("id"));
		params.put("id_classe", classe.optString("id"));
		RESTClient.doPostRequest(this, WebServices.WS_METHOD_DETTAGLIO_AVVISO, params, new Response.Listener<JSONObject>()
		{
			@Override
			public void onResponse(JSONObject response)
			{
				// The spinner is hidden on both outcomes; on failure the content views stay as
				// they were.
				loader.setVisibility(View.GONE);
				if(response.optInt("result")==1)
				{
					contenuto = response.optJSONObject("content");
					initContenuto();
					topBar.setVisibility(View.VISIBLE);
					contentScrollview.setVisibility(View.VISIBLE);
				}
				else
				{
					DialogUtils.getInstance().showGenericErrorDialog(DettaglioAvvisoActivity.this);
				}
			}
		}, new Response.ErrorListener()
		{
			@Override
			public void onErrorResponse(VolleyError error)
			{
				loader.setVisibility(View.GONE);
				DialogUtils.getInstance().showGenericErrorDialog(DettaglioAvvisoActivity.this);
			}
		});
	}

	/**
	 * Inizializza il contenuto dell'avviso nella schermata
	 */
	private void initContenuto()
	{
		titleTextView.setText(contenuto.optString("titolo"));
		text.setText(contenuto.optString("testo"));
		
		// An already read notice shows the confirmed label instead of the button.
		if(contenuto.optBoolean("visualizzato"))
		{
			confermaLetturaButton.setVisibility(View.GONE);
			letturaConfermata.setVisibility(View.VISIBLE);
		}
		
		// A cancelled notice keeps its text, but the box title becomes a red cancellation label.
		if(contenuto.optInt("annullato")==1)
		{
			titoloBox.setText("CONTENUTO ANNULLATO");
			titoloBox.setTextColor(Color.RED);
		}
		
		LayoutInflater inflater = getLayoutInflater();
		// Checks the keys allegato1 to allegato3 in order and adds a row only for a non-null,
		// non-empty value. The label comes from testo_allegatoN, or for example "Allegato 2" when
		// testo_allegato2 is empty.
		for(int i=1; i<=3; i++)
		{
			String keyAllegato = "allegato"+i;
			if(!contenuto.isNull(keyAllegato) && contenuto.optString(keyAllegato).length()>0)
			{
				View allegatoView = inflater.inflate(R.layout.allegato_list_item, null);
				allegatoView.setOnClickListener(new OnClickAllegato(contenuto.optString(keyAllegato)));
				CustomTextView title = (CustomTextView)allegatoView.findViewById(R.id.title);
				String keyTesto = "testo_allegato"+i;
				if(!contenuto.isNull(keyTesto) && contenuto.optString(keyTesto).length()>0)
				{
					title.setText(contenuto.optString(keyTesto));
				}
				else
				{
					title.setText("Allegato "+i);
				}
				allegatiContainer.addView(allegatoView);
			}
		}
	}

	/**
	 * Torna indietro
	 */
	public void goBack(View v)
	{
		onBackPressed();
	}

	/**
	 * Torna alla home
	 */
	public void goHome(View v)
	{
		// CLEAR_TOP returns to an existing home screen, closing the activities above it.
		Intent goHome = new Intent(getApplicationContext(), HomeActivity.class);
		goHome.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(goHome);
	}

	/**
	 * Apre la finestra di impostazioni
	 */
	public void openSettings(View v)
	{
		// Only shows the layout; no listeners are set on its views here.
		final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.push_alert_dialog);
		dialog.setTitle("Impostazioni");
		dialog.show();
	}

	/**
	 * Mostra o nasconde il testo dell'avviso
	 */
	public void showHideText(View v)
	{
		if (text.getVisibility() == View.VISIBLE)
		{
			text.setVisibility(View.GONE);
		}
		else
		{
			text.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Nothing is sent unless the user taps "Si".
	 */
	public void onClickConferma(View v)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Conferma lettura");
        builder.setMessage("Sei sicuro di voler confermare che hai letto?");
        builder.setPositiveButton("Si", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialogInterface, int i)
            {
                confirmLettura();
            }
        });
        builder.setNegativeButton("Annulla", null);
        builder.create().show();
	}
	
	/**
	 * Sends the notice id from the loaded content, the user id and the class id, with the loader
	 * shown until either callback hides it.
	 */
	private void confirmLettura()
	{
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("id", contenuto.optString("id"));
		params.put("utente", loggedUser.optString("id"));
		params.put("id_classe", classe.optString("id"));
		DialogUtils.getInstance().showLoader(this);
		RESTClient.doPostRequest(this, WebServices.WS_METHOD_READ_AVVISO, params, new Response.Listener<JSONObject>()
		{
			@Override
			public void onResponse(JSONObject response)
			{
				DialogUtils.getInstance().hideLoader();
				if(response.optInt("result")==1)
				{
					// Same swap as in initContenuto for an already read notice, with no reload of
					// the content.
					confermaLetturaButton.setVisibility(View.GONE);
					letturaConfermata.setVisibility(View.VISIBLE);
				}
				else
				{
					DialogUtils.getInstance().showGenericErrorDialog(DettaglioAvvisoActivity.this);
				}
			}
		}, new Response.ErrorListener()
		{
			@Override
			public void onErrorResponse(VolleyError error)
			{
				DialogUtils.getInstance().hideLoader();
				DialogUtils.getInstance().showGenericErrorDialog(DettaglioAvvisoActivity.this);
			}
		});
	}
	
	private class OnClickAllegato implements View.OnClickListener
	{
		private String allegatoUrl;
		public OnClickAllegato(String allegatoUrl)
		{
			this.allegatoUrl = allegatoUrl;
		}
		@Override
		public void onClick(View arg0)
		{
			// Opens the attachment URL with whatever app the system picks for ACTION_VIEW.
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(allegatoUrl)));
		}
	}
	
}
