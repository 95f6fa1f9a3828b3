/*
 * First step of user registration: collects personal data, fills a province spinner from a web
 * service and then a municipality spinner for the chosen province, validates the form and hands
 * the values to the next registration screen. onCreate starts the province request, whose reply
 * builds the province spinner in initView. Choosing a province calls loadComuniByProvincia, whose
 * reply fills the municipality spinner in initComuni. The province and comuni lists hold the
 * server objects in spinner order, shifted by one for the placeholder entry at position 0.
 * onClickRegistrati reads those lists to resolve the selection before nextStep.
 */
package com.veldanex.schoolworld.activities;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.view.ActionMode;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.veldanex.schoolworld.R;
import com.veldanex.schoolworld.dialogs.CFDialogFragment;
import com.veldanex.schoolworld.net.RESTClient;
import com.veldanex.schoolworld.net.WebServices;
import com.veldanex.schoolworld.utils.CustomButton;
import com.veldanex.schoolworld.utils.CustomCheckBox;
import com.veldanex.schoolworld.utils.CustomEditText;
import com.veldanex.schoolworld.utils.DialogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Listens to both spinners and receives the tax code computed by CFDialogFragment through
 * onCFCalculated.
 */
public class RegistratiActivity extends BaseActivity implements AdapterView.OnItemSelectedListener, CFDialogFragment.CFCalculatedListener{

	private Spinner provinciaSpinner, comuneSpinner;

	/**
	 * Entry i of each list is shown at spinner position i+1. comuni stays null until the first
	 * municipality reply arrives.
	 */
	private ArrayList<JSONObject> province, comuni;
	
	private CustomEditText nomeEditText, cognomeEditText, emailEditText, indirizzoEditText,
	ripetiEmailEditText, passwordEditText, ripetiPasswordEditText, cfiscEditText, telefonoEditText;
	
	private CustomButton confermaButton;
	
	private CustomCheckBox confermaCheck, confermaCheck2;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_registrazione);
		
		this.nomeEditText = (CustomEditText)findViewById(R.id.nome);
		this.cognomeEditText = (CustomEditText)findViewById(R.id.cognome);
		this.emailEditText = (CustomEditText)findViewById(R.id.email);
		this.ripetiEmailEditText = (CustomEditText)findViewById(R.id.ripeti_email);
		this.ripetiPasswordEditText = (CustomEditText)findViewById(R.id.ripeti_password);
		this.provinciaSpinner = (Spinner)findViewById(R.id.provincia);
		this.comuneSpinner = (Spinner)findViewById(R.id.comune);
		this.passwordEditText = (CustomEditText)findViewById(R.id.password);
		this.cfiscEditText = (CustomEditText)findViewById(R.id.codice_fiscale);
		this.telefonoEditText = (CustomEditText)findViewById(R.id.telefono);
		this.indirizzoEditText = (CustomEditText)findViewById(R.id.indirizzo);
		
		// The loader stays up until the province request answers. Both the success path and the
		// error path hide it.
		DialogUtils.getInstance().showLoader(this);
		loadProvince();
		
		// Copy and paste are blocked on both email fields so the repeat field has to be typed.
		// Below API 11 the context menu is emptied. From API 11 on, returning false from
		// onCreateActionMode stops the selection action mode from starting.
		if (Build.VERSION.SDK_INT < 11) {
			emailEditText.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
				
				@Override
				public void onCreateContextMenu(ContextMenu menu, View v,
						ContextMenu.ContextMenuInfo menuInfo) {
					menu.clear();
				}
			});
			ripetiEmailEditText.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
				
				@Override
				public void onCreateContextMenu(ContextMenu menu, View v,
						ContextMenu.ContextMenuInfo menuInfo) {
					menu.clear();
				}
			});
		} else {
			emailEditText.setCustomSelectionActionModeCallback(new ActionMode.Callback() {

				@Override
				public boolean onCreateActionMode(ActionMode mode, Menu menu) {
					return false;
				}

				@Override
				public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
					return false;
				}

				@Override
				public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
					return false;
				}

				@Override
				public void onDestroyActionMode(ActionMode mode) {
				}
			});
			ripetiEmailEditText.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
				@Override
				public boolean onCreateActionMode(ActionMode mode, Menu menu) {
					return false;
				}

				@Override
				public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
					return false;
				}

				@Override
				public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
					return false;
				}

				@Override
				public void onDestroyActionMode(ActionMode mode) {
				}
			});
		}
	}

	private void loadProvince() {
		RESTClient.doPostRequest(this, WebServices.WS_METHOD_GET_PROVINCE, null, new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject jsonResponse) {
				// Provinces are kept in server order, so spinner position p maps to
				// province.get(p-1).
				JSONArray arrProvince = jsonResponse.optJSONArray("content");
				RegistratiActivity.this.province = new ArrayList<JSONObject>();
				for (int i=0; i<arrProvince.length(); i++) {
					RegistratiActivity.this.province.add(arrProvince.optJSONObject(i));
				}
				initView();
				DialogUtils.getInstance().hideLoader();
				
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				DialogUtils.getInstance().hideLoader();
				DialogUtils.getInstance().showGenericErrorDialog(RegistratiActivity.this);
			}
		});
		
	}
	
	private void initView() {
		int i=1;
		// The array is one longer than the list to hold the "Provincia" placeholder. For example,
		// 3 provinces give 4 entries, and position 2 shows province.get(1).
		String[] strProvince = new String[province.size()+1];
		strProvince[0] = "Provincia";
		for (JSONObject c:province) {
			strProvince[i++] = c.optString("nomeprovincia");
		}
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.spinner_item, strProvince);
		provinciaSpinner.setAdapter(adapter);
		this.provinciaSpinner.setOnItemSelectedListener(this);
		
		// The municipality spinner starts disabled with only its placeholder until a province is
		// picked.
		comuneSpinner.setEnabled(false);
		comuneSpinner.setClickable(false);
		comuneSpinner.setAdapter(new ArrayAdapter(this, R.layout.spinner_item, new String[] {"Comune"}));
		// Registered for symmetry only: onItemSelected acts solely on the province spinner.
		comuneSpinner.setOnItemSelectedListener(this);
		
		DialogUtils.getInstance().hideLoader();
	}

	private void loadComuniByProvincia(String prov) {
		DialogUtils.getInstance().showLoader(this);
		Map<String, String> params = new HashMap<String, String>();
		// The value sent is the province's "siglaprovincia" field, passed in from onItemSelected.
		params.put("provincia", prov);
		RESTClient.doPostRequest(this, WebServices.WS_METHOD_COMUNI_BY_PROVINCIA, params, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject jsonResponse) {
				JSONArray arr = jsonResponse.optJSONArray("content");
				RegistratiActivity.this.comuni = new ArrayList<JSONObject>();
				// A missing "content" array leaves comuni empty, which makes initComuni disable
				// the spinner.
				for (int i=0; arr != null && i<arr.length(); i++) {
					RegistratiActivity.this.comuni.add(arr.optJSONObject(i));
				}
				initComuni();
			}
		}, new Response.ErrorListener(){
			@Override
			public void onErrorResponse(VolleyError error) {
				DialogUtils.getInstance().hideLoader();
				DialogUtils.getInstance().showGenericErrorDialog(RegistratiActivity.this);
			}
		});
	}
	
	private void initComuni() {
		// An empty list resets the spinner to its disabled placeholder state. This happens for an
		// empty reply or when the province placeholder is chosen again.
		if (comuni.size()==0) {
			comuneSpinner.setEnabled(false);
			comuneSpinner.setClickable(false);
			comuneSpinner.setAdapter(new ArrayAdapter(this, R.layout.spinner_item, new String[] {"Comune"}));
		} else {
			int i=1;
			String[] strContent = new String[comuni.size()+1];
			strContent[0] = "Comune";
			for (JSONObject c:comuni) {
				// Names come from the "Comune" key. The index offset matches the lookup in
				// onClickRegistrati.
				strContent[i++] = c.optString("Comune");
			}
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.spinner_item, strContent);
			comuneSpinner.setAdapter(adapter);
			comuneSpinner.setEnabled(true);
			comuneSpinner.setClickable(true);
		}
		// Hides the loader shown in loadComuniByProvincia. It is also reached from onItemSelected
		// without a loader being shown.
		DialogUtils.getInstance().hideLoader();
	}
	
	public void goBack(View v) {
		onBackPressed();
	}

	@Override
	public void onItemSelected(AdapterView<?> adapterView, View view, int position,
			long id) {
		if (adapterView==this.provinciaSpinner) {
			int pos = provinciaSpinner.getSelectedItemPosition();
			if (pos==0) {
				// Returning to the placeholder clears municipalities loaded for an earlier
				// province. Before any load comuni is null and there is nothing to reset.
				if (this.comuni!=null) {
					this.comuni.clear();
					initComuni();
				}
			} else {
				// Every non-placeholder selection starts a new request and replaces comuni when it
				// answers.
				loadComuniByProvincia(province.get(pos-1).optString("siglaprovincia"));
			}
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> adapterView) {
		
	}

	
	public void onClickRegistrati(View v) {
		// Every value is trimmed, including the password, so surrounding spaces do not count
		// toward its length.
		String nome = nomeEditText.getText().toString().trim();
		String cognome = cognomeEditText.getText().toString().trim();
		String email = emailEditText.getText().toString().trim();
		String ripetiEmail = ripetiEmailEditText.getText().toString().trim();
		String password = passwordEditText.getText().toString().trim();
		String ripetiPassword = ripetiPasswordEditText.getText().toString().trim();
		String codiceFiscale = cfiscEditText.getText().toString().trim();
		String telefono = telefonoEditText.getText().toString().trim();
		// Position 0 (placeholder) or -1 (nothing selected) gives null. Otherwise the same
		// minus-one offset as the adapter is used.
		JSONObject selectedComune = comuneSpinner.getSelectedItemPosition()<=0 ? null : comuni.get(comuneSpinner.getSelectedItemPosition() - 1);
		String indirizzo = indirizzoEditText.getText().toString().trim();
		
		// The address is the only field that may be empty.
		if (nome.length()==0 || cognome.length()==0 || email.length()==0 || 
				ripetiEmail.length()==0 || password.length()==0 || ripetiPassword.length()==0 ||
				codiceFiscale.length()==0 || telefono.length()==0 || selectedComune==null) {
			DialogUtils.getInstance().showGenericErrorDialogWithMessage(this, "Attenzione tutti i campi sono obbligatori tranne indirizzo");
		} else {
			// The whole trimmed value must match, which means exactly 16 characters with letters
			// in either case. For example, "ABCDEF12G34H567I" passes, while a 15-character value
			// fails.
			String regExp = "[A-Za-z]{6}[0-9]{2}[A-Za-z][0-9]{2}[A-Za-z][0-9]{3}[A-Za-z]";
			if (!codiceFiscale.matches(regExp)) {
				DialogUtils.getInstance().showGenericErrorDialogWithMessage(this, "Codice fiscale non valido");
			} else if (!email.matches(".+@([A-Za-z0-9-]+\\.)+[A-Za-z]{2}[A-Za-z]*")) {
				DialogUtils.getInstance().showGenericErrorDialogWithMessage(this, "E-mail non valida");
			} else if (password.length()<6) {
				DialogUtils.getInstance().showGenericErrorDialogWithMessage(this, "La password deve essere lunga almeno 6 caratteri");
			} else if (!email.equals(ripetiEmail)) {
				DialogUtils.getInstance().showGenericErrorDialogWithMessage(this, "Email e Ripeti email devono coincidere");
			} else if (!password.equals(ripetiPassword)) {
				DialogUtils.getInstance().showGenericErrorDialogWithMessage(this, "Password e Conferma password devono coincidere");
			} else {
				// The repeat fields are not sent. The municipality is identified by its "Istat"
				// value.
				Map<String, String> params = new HashMap<String, String>();
				params.put("nome", nome);
				params.put("cognome", cognome);
				params.put("email", email);
				params.put("password", password);
				params.put("codice_fiscale", codiceFiscale);
				params.put("telefono", telefono);
				params.put("codice_comune", selectedComune.optString("Istat"));
				params.put("indirizzo", indirizzo);
				nextStep(params);
			}
		}	
	}
	
	private void nextStep(Map<String, String> params) {

		Intent goNext = new Intent(this, RegistratiStep2Activity.class);
		// The values travel through a static field of the next activity rather than the Intent, so
		// it is set before startActivity.
		RegistratiStep2Activity.actualParams = params;
		startActivity(goNext);
	}
	
	public void onClickShowHidePassword(View v) {
		int inputType = passwordEditText.getInputType();
		// Only the exact hidden-password type switches to visible. Any other current type switches
		// back to hidden.
		if (inputType==(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT)) {
			passwordEditText.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
		} else {
			passwordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		}
	}
	
	public void onClickCalcolaCF(View v) {
		CFDialogFragment dFragment = new CFDialogFragment();
	    // The dialog receives the current first and last name. Its result comes back through
	    // onCFCalculated.
	    dFragment.nome = nomeEditText.getText().toString().trim();
	    dFragment.cognome = cognomeEditText.getText().toString().trim();
	    // imposto il listener al click in dialog
	    dFragment.setCFListener(this);
	    dFragment.setStyle(0, R.style.CustomDialog);
	    // Mostro il dialog
	    dFragment.show(getSupportFragmentManager(), "Dialog CF");
	}

	@Override
	public void onCFCalculated(String cf) {
		// Overwrites the field. The value is still checked against the pattern when the form is
		// submitted.
		cfiscEditText.setText(cf);
	}

}
