/*
 * Lets the logged-in user link a school to their account through a chain of pickers: province,
 * then comune, then school type, then school. Startup runs two requests in a row (provinces, then
 * school types) under one loader. initView then fills the province spinner and leaves comune and
 * school disabled behind their placeholders. Picking a province loads its comuni. Picking a comune
 * arms the school spinner so that a tap opens a school-type dialog, and the chosen type plus the
 * comune's Istat code fetch the schools. Registering posts the chosen school code; when the result
 * is 1, it registers that code for push messages and returns to the previous screen. In every
 * spinner position 0 is a placeholder, so a list index equals the position minus one.
 */
package com.veldanex.schoolworld.activities;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.veldanex.schoolworld.R;
import com.veldanex.schoolworld.net.RESTClient;
import com.veldanex.schoolworld.net.WebServices;
import com.veldanex.schoolworld.utils.CustomButton;
import com.veldanex.schoolworld.utils.DialogUtils;
import com.veldanex.schoolworld.utils.PushManager;
import com.veldanex.schoolworld.utils.UserManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class AggiungiIstitutoActivity extends BaseActivity implements AdapterView.OnItemSelectedListener {

    /**
     * Each list is replaced when its response arrives; in the spinner it backs, position p maps to
     * index p-1.
     */
    private ArrayList<JSONObject> province;
    private ArrayList<JSONObject> tipologieScuola;
    private ArrayList<JSONObject> comuni;
    private ArrayList<JSONObject> istituti;
    private Spinner provinciaSpinner;
    private Spinner comuneSpinner;
    private Spinner istitutoSpinner;
    private CustomButton confermaButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_aggiungi_istituto);

        provinciaSpinner = (Spinner)findViewById(R.id.provincia);
        comuneSpinner = (Spinner)findViewById(R.id.comune);
        istitutoSpinner = (Spinner)findViewById(R.id.istituto);

        // The loader stays up across loadProvince and loadTipiScuola and is hidden in initView or
        // on either error.
        DialogUtils.getInstance().showLoader(this);
        loadProvince();
    }


    private void loadProvince(){
        RESTClient.doPostRequest(this,WebServices.WS_METHOD_GET_PROVINCE,null,new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                JSONArray arrProvince = response.optJSONArray("content");
                province = new ArrayList<>();
                for (int i=0;i<arrProvince.length();i++){
                    province.add(arrProvince.optJSONObject(i));
                }
                // School types are fetched only after provinces arrive, so initView can rely on
                // both lists being filled.
                loadTipiScuola();

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                DialogUtils.getInstance().hideLoader();
                DialogUtils.getInstance().showGenericErrorDialog(AggiungiIstitutoActivity.this);
            }
        });
    }


    /**
     * Second startup step; on success it leads into initView, which hides the loader.
     */
    public void loadTipiScuola(){
        RESTClient.doPostRequest(this, WebServices.WS_METHOD_TIPOLOGIE_SCUOLA, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                JSONArray arr = response.optJSONArray("content");
                tipologieScuola = new ArrayList<>();
                for (int i=0;i<arr.length();i++){
                    tipologieScuola.add(arr.optJSONObject(i));
                }

                initView();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                DialogUtils.getInstance().hideLoader();
                DialogUtils.getInstance().showGenericErrorDialog(AggiungiIstitutoActivity.this);
            }
        });
    }

    private void initView(){
        //PROVINCIA
        String[] strProvince = new String[province.size()+1];
        strProvince[0]="Provincia";
        int i = 1;
        for (JSONObject c:province){
            strProvince[i++] = c.optString("nomeprovincia");
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,R.layout.spinner_item,strProvince);
        provinciaSpinner.setAdapter(adapter);
        provinciaSpinner.setOnItemSelectedListener(this);

        //COMUNE
        comuneSpinner.setEnabled(false);
        comuneSpinner.setClickable(false);
        comuneSpinner.setAdapter(new ArrayAdapter(this,R.layout.spinner_item,new String[] {"Comune"}));
        // Only the province and comune spinners report selections here; the school spinner gets no
        // item listener.
        comuneSpinner.setOnItemSelectedListener(this);

        //ISTITUTO
        istitutoSpinner.setEnabled(false);
        istitutoSpinner.setClickable(false);
        istitutoSpinner.setAdapter(new ArrayAdapter(this,R.layout.spinner_item,new String[]{"Scuola"}));

        // Hiding the loader here closes the one started in onCreate.
        DialogUtils.getInstance().hideLoader();
    }

    private void loadComuniByProvincia(String prov){
        DialogUtils.getInstance().showLoader(this);
        Map<String,String> params = new HashMap<>();
        // The province abbreviation (siglaprovincia) is the filter sent to the server.
        params.put("provincia",prov);
        RESTClient.doPostRequest(this,WebServices.WS_METHOD_COMUNI_BY_PROVINCIA,params,new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                JSONArray arr = response.optJSONArray("content");
                comuni = new ArrayList<>();
                // A missing content array is treated as an empty list of comuni.
                for (int i=0;arr!=null && i<arr.length();i++){
                    comuni.add(arr.optJSONObject(i));
                }
                initComuni();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                DialogUtils.getInstance().hideLoader();
                DialogUtils.getInstance().showGenericErrorDialog(AggiungiIstitutoActivity.this);
            }
        });
    }

    private void initComuni(){
        // With no comuni, both downstream pickers are reset and the type-picker touch listener is
        // removed, so no school can be chosen for a stale comune.
        if (comuni.size()==0){
            comuneSpinner.setEnabled(false);
            comuneSpinner.setClickable(false);
            comuneSpinner.setAdapter(new ArrayAdapter(this,R.layout.spinner_item,new String[] {"Comune"}));
            istitutoSpinner.setEnabled(false);
            istitutoSpinner.setClickable(false);
            istitutoSpinner.setOnTouchListener(null);
            istitutoSpinner.setAdapter(new ArrayAdapter(this,R.layout.spinner_item,new String[]{"Scuola"}));
        } else {
            String[] strContent = new String[comuni.size()+1];
            strContent[0]="Comune";
            int i = 1;
            for (JSONObject c:comuni){
                // Comune names are read from the capitalised "Comune" key of each entry.
                strContent[i++] = c.optString("Comune");
            }
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,R.layout.spinner_item,strContent);
            comuneSpinner.setAdapter(adapter);
            comuneSpinner.setEnabled(true);
            comuneSpinner.setClickable(true);
        }
        DialogUtils.getInstance().hideLoader();
    }

    private void initIstituti(){
        // An empty school list disables the picker and drops the touch listener that opens the
        // type dialog.
        if (istituti.size()==0){
            istitutoSpinner.setEnabled(false);
            istitutoSpinner.setClickable(false);
            istitutoSpinner.setOnTouchListener(null);
            istitutoSpinner.setAdapter(new ArrayAdapter(this,R.layout.spinner_item,new String[]{"Scuola"}));
        }else {
            String[] strContent = new String[istituti.size()+1];
            strContent[0]="Scuola";
            int i = 1;
            for (JSONObject c:istituti){
                strContent[i++] = c.optString("denominazione");
            }

            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,R.layout.spinner_item,strContent);
            istitutoSpinner.setAdapter(adapter);
            istitutoSpinner.setEnabled(true);
            istitutoSpinner.setClickable(true);
            // Opens the dropdown at once so the user can pick a school right after choosing a
            // type; the touch listener stays attached, so a later tap opens the type dialog again
            // rather than this list.
            istitutoSpinner.performClick();
        }
        DialogUtils.getInstance().hideLoader();
    }

    public void goBack(View v){
        onBackPressed();
    }

    public void goHome(View v){
        Intent goHome = new Intent(getApplicationContext(),HomeActivity.class);
        goHome.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(goHome);
    }

    private void showSceltaTipo(){

        // Items follow tipologieScuola order, so the dialog's which index maps straight back to
        // that list.
        String[] items = new String[tipologieScuola.size()];
        int i = 0;
        for (JSONObject o:tipologieScuola){
            items[i++] = o.optString("DescrTipoScuola");
        }

        new AlertDialog.Builder(this)
                .setTitle("Tipo di istituto")
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        JSONObject tipoSelected = tipologieScuola.get(which);
                        // The type id, not its description, is passed on to filter the schools.
                        onSelectTipoScuola(tipoSelected.optInt("id_des_tipo_scuola"));
                    }
                }).create().show();
    }

    private void onSelectTipoScuola(int id_tipo_scuola){
        DialogUtils.getInstance().showLoader(this);
        // The comune position minus one indexes comuni; that comune's Istat code and the type id
        // are the filters for the school request.
        JSONObject selectedComune = comuni.get(comuneSpinner.getSelectedItemPosition()-1);
        Map<String,String> params = new HashMap<>();
        params.put("comune",selectedComune.optString("Istat"));
        params.put("tipo",""+id_tipo_scuola);
        RESTClient.doPostRequest(this,WebServices.WS_METHOD_GET_SCUOLE, params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                JSONArray arr = response.optJSONArray("content");
                istituti = new ArrayList<>();
                for (int i=0;i<arr.length();i++){
                    istituti.add(arr.optJSONObject(i));
                }
                // initIstituti hides the loader shown at the start of this method.
                initIstituti();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                DialogUtils.getInstance().hideLoader();
                DialogUtils.getInstance().showGenericErrorDialog(AggiungiIstitutoActivity.this);
            }
        });
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
        // Choosing the placeholder clears comuni and resets the pickers below it; before the first
        // load comuni is null, so the reset is skipped.
        if(adapterView==provinciaSpinner){
            int pos = provinciaSpinner.getSelectedItemPosition();
            if (pos==0){
                if (comuni!=null){
                    comuni.clear();
                    initComuni();
                }
            }else {
                // The position minus one picks the province, so position 3 loads the comuni for
                // province index 2.
                loadComuniByProvincia(province.get(pos-1).optString("siglaprovincia"));
            }

        }else if (adapterView==comuneSpinner){
            int pos = comuneSpinner.getSelectedItemPosition();
            if (pos==0){
                // Also before any school list loaded: the type picker goes with the comune.
                if (istituti==null){
                    istituti = new ArrayList<>();
                }
                istituti.clear();
                initIstituti();
            }else {
                // Only the placeholder is shown; schools load after a type is chosen from the
                // dialog.
                istitutoSpinner.setEnabled(true);
                istitutoSpinner.setClickable(true);
                istitutoSpinner.setAdapter(new ArrayAdapter(this,R.layout.spinner_item,new String[]{"Scuola"}));
                // The listener returns true and so consumes every touch, which keeps the spinner's
                // own dropdown from opening; lifting the finger opens the type dialog instead.
                istitutoSpinner.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        if (motionEvent.getAction()== MotionEvent.ACTION_UP){
                            showSceltaTipo();
                        }
                        return true;
                    }
                });
            }

        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }

    public void onClickRegistrati(View v){

        // Position 0 or -1 counts as not chosen for both spinners.
        JSONObject selectedComune = comuneSpinner.getSelectedItemPosition()<=0 ? null : comuni.get(comuneSpinner.getSelectedItemPosition()-1);
        JSONObject selectedIstituto = istitutoSpinner.getSelectedItemPosition()<=0 ? null : istituti.get(istitutoSpinner.getSelectedItemPosition()-1);

        if (selectedComune==null || selectedIstituto==null){
            DialogUtils.getInstance().showGenericErrorDialogWithMessage(this,"Attenzione tutti i campi sono obbligatori");
        }else {
            confirmSendRegistration();
        }
    }

    private void confirmSendRegistration(){

        // Selections are read again; onClickRegistrati only calls this once both exist, so
        // selectedIstituto is non-null here.
        JSONObject selectedComune = comuneSpinner.getSelectedItemPosition()<=0 ? null : comuni.get(comuneSpinner.getSelectedItemPosition()-1);
        final JSONObject selectedIstituto = istitutoSpinner.getSelectedItemPosition()<=0 ? null : istituti.get(istitutoSpinner.getSelectedItemPosition()-1);

        DialogUtils.getInstance().showLoader(this);
        JSONObject user = UserManager.getUserData(this);
        Map<String,String> params = new HashMap<>();
        // The user id is read with optString, unlike the int form used elsewhere.
        params.put("id_utente",user.optString("id"));
        params.put("codice_scuola",selectedIstituto.optString("codice_scuola"));
        RESTClient.doPostRequest(this,WebServices.WS_METHOD_AGGIUNGI_ISTITUTO, params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                DialogUtils.getInstance().hideLoader();
                // Success requires result 1 in the response body; any other value shows the
                // generic error even though the request itself succeeded.
                if (response.optInt("result")==1){
                    // selectedIstituto is final so this callback can read it; its code is
                    // registered for push messages before the confirmation is shown.
                    PushManager.registerNewIstituto(AggiungiIstitutoActivity.this,selectedIstituto.optString("codice_scuola"));
                    showConfirmAlert();
                } else {
                    DialogUtils.getInstance().showGenericErrorDialog(AggiungiIstitutoActivity.this);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                DialogUtils.getInstance().hideLoader();
                DialogUtils.getInstance().showGenericErrorDialog(AggiungiIstitutoActivity.this);
            }
        });
    }

    private void showConfirmAlert(){
        new AlertDialog.Builder(this)
                .setTitle("Aggiungi scuola")
                .setMessage("Scuola aggiunta con successo")
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Pressing Ok leaves the screen through onBackPressed.
                        onBackPressed();
                    }
                }).create().show();
    }

    public void onTapNoScuola(View v){
        String email = "support@mail.example";

        // Builds an e-mail intent addressed to the support mailbox; the message/rfc822 type limits
        // the chooser to apps that handle e-mail.
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("message/rfc822");
        i.putExtra(Intent.EXTRA_EMAIL  , new String[]{email});

        // If no activity can take the chooser, the exception is caught and the tap has no effect.
        try {
            startActivity(Intent.createChooser(i, "Invia e-mail"));
        } catch (ActivityNotFoundException ex) {

        }
    }
}
