/*
 * Lets the logged-in user edit their personal data and send it to the registration web service.
 * onCreate reads the stored user JSON, shows a loader and fetches the provinces. That response
 * fills the text fields and the province spinner, then preselects the user's province. Choosing a
 * province, by the user or by that preselection, fetches its municipalities into the second
 * spinner and preselects the user's own. Both spinners keep a placeholder at position 0, so list
 * index = spinner position - 1. Submitting checks the required fields and the fiscal-code pattern,
 * posts the data, and on success stores the returned user data.
 */
package com.veldanex.schoolworld.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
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
import com.veldanex.schoolworld.utils.CustomEditText;
import com.veldanex.schoolworld.utils.DialogUtils;
import com.veldanex.schoolworld.utils.UserManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ModificaDatiActivity extends BaseActivity implements CFDialogFragment.CFCalculatedListener, AdapterView.OnItemSelectedListener {

    private CustomEditText nomeEditText, cognomeEditText, cfiscEditText, telefonoEditText, indirizzoEditText;
    private Spinner provinciaSpinner, comuneSpinner;
    private CustomButton confermaButton;

    /**
     * Entries keep the same order as spinner positions 1..n; comuni stays null until the first
     * municipality response arrives.
     */
    private ArrayList<JSONObject> province, comuni;

    /**
     * Read once in onCreate; prefills the fields and drives both preselections.
     */
    private JSONObject loggedUser;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modifica_dati);
        loggedUser = UserManager.getUserData(this);

        nomeEditText = (CustomEditText)findViewById(R.id.nome);
        cognomeEditText = (CustomEditText)findViewById(R.id.cognome);
        cfiscEditText = (CustomEditText)findViewById(R.id.codice_fiscale);
        telefonoEditText = (CustomEditText)findViewById(R.id.telefono);
        indirizzoEditText = (CustomEditText)findViewById(R.id.indirizzo);
        provinciaSpinner = (Spinner)findViewById(R.id.provincia);
        comuneSpinner = (Spinner)findViewById(R.id.comune);

        // Hidden by initView once provinces arrive, or by the error listener.
        DialogUtils.getInstance().showLoader(this);
        loadProvince();
    }

    private void loadProvince() {

        RESTClient.doPostRequest(this, WebServices.WS_METHOD_GET_PROVINCE, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                // Each entry is read for "siglaprovincia" (code, used for matching and requests)
                // and "nomeprovincia" (shown label).
                JSONArray arrProvince = response.optJSONArray("content");
                province = new ArrayList<>();
                for(int i=0;i<arrProvince.length();i++)
                    province.add(arrProvince.optJSONObject(i));

                // initView must run first so the adapter exists when setProvincia calls
                // setSelection; that selection reaches onItemSelected, which starts loading the
                // municipalities.
                initView();
                setProvincia();

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                DialogUtils.getInstance().hideLoader();
                DialogUtils.getInstance().showGenericErrorDialog(ModificaDatiActivity.this);
            }
        });

    }

    private void setProvincia(){
        // With no "comune" object the province spinner stays on its placeholder, so no
        // municipalities are loaded automatically.
        if(loggedUser.isNull("comune") || loggedUser.optJSONObject("comune") == null){
            return;
        } else {
            JSONObject comune = loggedUser.optJSONObject("comune");

            int selectedIndex = -1;

            for(int i=0;i<this.province.size();i++){

                // +1 because position 0 of the spinner is the placeholder
                if(this.province.get(i).optString("siglaprovincia").equals(comune.optString("Provincia"))){
                    selectedIndex = i+1;
                    break;
                }

            }

            // -1 means no province matched, so the placeholder stays selected.
            if(selectedIndex >= 0) provinciaSpinner.setSelection(selectedIndex);


        }
    }

    /**
     * Runs after every municipality load, so after the user picks another province no Istat code
     * matches and the placeholder stays.
     */
    private void setComune(){

        int selectedIndex = -1;

        for(int i=0;i<this.comuni.size();i++){

            // Compares the municipality "Istat" code with the user's "codice_comune", the same key
            // the submit request sends.
            if(this.comuni.get(i).optString("Istat").equals(loggedUser.optString("codice_comune"))){
                selectedIndex = i+1;
                break;
            }

        }

        if(selectedIndex >= 0) comuneSpinner.setSelection(selectedIndex);

    }

    private void initView(){

        nomeEditText.setText(loggedUser.optString("nome"));
        cognomeEditText.setText(loggedUser.optString("cognome"));
        cfiscEditText.setText(loggedUser.optString("codice_fiscale"));
        telefonoEditText.setText(loggedUser.optString("telefono"));
        indirizzoEditText.setText(loggedUser.optString("indirizzo"));

        // One extra slot for the placeholder: 3 provinces give an array of 4 with "Provincia" at
        // index 0.
        String[] strProvince = new String[province.size()+1];
        strProvince[0] = "Provincia";

        int i = 1;
        for(JSONObject c : province)
            strProvince[i++] = c.optString("nomeprovincia");

        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.spinner_item, strProvince);
        provinciaSpinner.setAdapter(adapter);
        provinciaSpinner.setOnItemSelectedListener(this);

        // The municipality spinner holds only its placeholder and stays disabled until a province
        // is chosen.
        comuneSpinner.setEnabled(false);
        comuneSpinner.setClickable(false);
        comuneSpinner.setAdapter(new ArrayAdapter(this, R.layout.spinner_item, new String[]{"Comune"}));
        comuneSpinner.setOnItemSelectedListener(this);

        // Hides the loader shown in onCreate.
        DialogUtils.getInstance().hideLoader();

    }

    private void loadComuniByProvincia(String prov){

        // Hidden by initComuni or by the error listener.
        DialogUtils.getInstance().showLoader(this);
        Map<String,String> params = new HashMap<String, String>();
        params.put("provincia", prov);
        RESTClient.doPostRequest(this, WebServices.WS_METHOD_COMUNI_BY_PROVINCIA, params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                JSONArray arr = response.optJSONArray("content");
                comuni = new ArrayList<>();
                // A missing "content" array leaves an empty list, which initComuni shows as the
                // disabled placeholder.
                for(int i=0;arr!=null && i<arr.length();i++)
                    comuni.add(arr.optJSONObject(i));
                // The adapter must be built before setComune can select a position in it.
                initComuni();
                setComune();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                DialogUtils.getInstance().hideLoader();
                DialogUtils.getInstance().showGenericErrorDialog(ModificaDatiActivity.this);
            }
        });
    }

    private void initComuni(){

        // Empty list: back to the disabled, placeholder-only spinner.
        if(comuni.size() == 0){
            comuneSpinner.setEnabled(false);
            comuneSpinner.setClickable(false);
            comuneSpinner.setAdapter(new ArrayAdapter(this, R.layout.spinner_item, new String[]{"Comune"}));
        } else {

            String[] strContent = new String[comuni.size()+1];
            strContent[0] = "Comune";

            int i = 1;
            for(JSONObject c : comuni)
                strContent[i++] = c.optString("Comune");

            ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.spinner_item, strContent);
            comuneSpinner.setAdapter(adapter);
            comuneSpinner.setEnabled(true);
            comuneSpinner.setClickable(true);

        }

        // Hides the loader from loadComuniByProvincia; on the placeholder path from onItemSelected
        // no loader was shown.
        DialogUtils.getInstance().hideLoader();

    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
        // Both spinners use this listener, but only province changes act here; the municipality
        // choice is read only on submit.
        if(adapterView == provinciaSpinner){
            int pos = provinciaSpinner.getSelectedItemPosition();
            // Placeholder chosen: clear the municipalities and reset their spinner. Before any
            // load comuni is null, so there is nothing to reset.
            if(pos == 0){
                if(comuni != null){
                    comuni.clear();
                    initComuni();
                }
            } else {
                // pos-1 turns the spinner position into the province list index.
                loadComuniByProvincia(province.get(pos-1).optString("siglaprovincia"));
            }
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }

    public void goBack(View v){
        onBackPressed();
    }

    public void goHome(View v){

        Intent goHome = new Intent(getApplicationContext(), HomeActivity.class);
        goHome.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(goHome);

    }

    public void onClickRegistrati(View v){

        String nome = nomeEditText.getText().toString().trim();
        String cognome = cognomeEditText.getText().toString().trim();
        String codiceFiscale = cfiscEditText.getText().toString().trim();
        String telefono = telefonoEditText.getText().toString().trim();
        // Position 0 (placeholder) or -1 (nothing selected) gives null, which fails the
        // required-field check.
        JSONObject selectedComune = comuneSpinner.getSelectedItemPosition() <= 0 ? null : comuni.get(comuneSpinner.getSelectedItemPosition()-1);

        if(nome.length() == 0 || cognome.length() == 0 || codiceFiscale.length() == 0 ||
                telefono.length() == 0 || selectedComune == null){
            DialogUtils.getInstance().showGenericErrorDialogWithMessage(this, "Tutti i campi sono obbligatori tranne indirizzo");
        } else {
            // Six letters, two digits, a letter, two digits, a letter, three digits, a letter: 16
            // characters. matches() must cover the whole string, and letters may be either case.
            String regExp = "[A-Za-z]{6}[0-9]{2}[A-Za-z][0-9]{2}[A-Za-z][0-9]{3}[A-Za-z]";
            if(!codiceFiscale.matches(regExp)){
                DialogUtils.getInstance().showGenericErrorDialogWithMessage(this, "Codice fiscale non valido");
            } else {
                confirmSendRegistration();
            }
        }

    }

    /**
     * Reached only after onClickRegistrati has checked the fields and confirmed a municipality is
     * selected; the address may be empty.
     */
    private void confirmSendRegistration(){

        String nome = nomeEditText.getText().toString().trim();
        String cognome = cognomeEditText.getText().toString().trim();
        String codiceFiscale = cfiscEditText.getText().toString().trim();
        String telefono = telefonoEditText.getText().toString().trim();
        String indirizzo = indirizzoEditText.getText().toString().trim();

        DialogUtils.getInstance().showLoader(this);

        JSONObject object = comuneSpinner.getSelectedItemPosition() <= 0 ? null : comuni.get(comuneSpinner.getSelectedItemPosition()-1);

        Map<String, String> params = new HashMap<>();
        params.put("nome", nome); params.put("cognome", cognome); params.put("codice_fiscale", codiceFiscale);
        params.put("telefono", telefono); params.put("id_utente", loggedUser.optString("id"));
        // Sends the selected municipality's Istat code, the value setComune matches against.
        params.put("indirizzo", indirizzo); params.put("codice_comune", object.optString("Istat"));

        RESTClient.doPostRequest(this, WebServices.WS_METHOD_REGISTRAZIONE, params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                DialogUtils.getInstance().hideLoader();

                // result 1 is success; the returned "content" replaces the stored user data, so
                // the next opening of this screen shows the new values.
                if(response.optInt("result") == 1){
                    UserManager.setUserData(ModificaDatiActivity.this, response.optJSONObject("content"));
                    showConfirmAlert();
                } else {
                    int error_code = response.optInt("error_code");
                    // 101 and 102 get their own messages; any other code shows the generic error.
                    if(error_code == 101)
                        DialogUtils.getInstance().showGenericErrorDialogWithMessage(ModificaDatiActivity.this, "Codice fiscale già presente");
                    else if(error_code == 102)
                        DialogUtils.getInstance().showGenericErrorDialogWithMessage(ModificaDatiActivity.this, "Email già presente");
                    else
                        DialogUtils.getInstance().showGenericErrorDialog(ModificaDatiActivity.this);
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                DialogUtils.getInstance().hideLoader();
                DialogUtils.getInstance().showGenericErrorDialog(ModificaDatiActivity.this);
            }
        });

    }

    /**
     * Pressing Ok closes the screen through onBackPressed.
     */
    private void showConfirmAlert(){

        new AlertDialog.Builder(this)
                .setTitle("Modifica dati")
                .setMessage("I dati sono stati modificati con successo.")
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        onBackPressed();
                    }
                })
                .create().show();

    }

    /**
     * Passes the current name and surname to the dialog; the computed code comes back through
     * onCFCalculated.
     */
    public void onClickCalcolaCF(View v){

        CFDialogFragment dFragment = new CFDialogFragment();
        dFragment.nome = nomeEditText.getText().toString().trim();
        dFragment.cognome = cognomeEditText.getText().toString().trim();
        dFragment.setCFListener(this);
        // Show DialogFragment
        dFragment.setStyle(0, R.style.CustomDialog);
        dFragment.show(getSupportFragmentManager(), "Dialog CF");

    }

    @Override
    public void onCFCalculated(String cf) {

        // Overwrites the field; the value is still checked against the pattern on submit.
        cfiscEditText.setText(cf);

    }
}
