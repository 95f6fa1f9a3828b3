/*
 * Lets the logged-in user request access to classes in one of their own schools. On create it
 * fetches the user's schools and fills a spinner whose position 0 is a placeholder. If the
 * codice_scuola extra is present, it preselects that school once the list arrives. Each school
 * selection fetches the classes that can still be added for that school, and tapping a row toggles
 * that class id in classiSelected. The send button posts the chosen ids as a JSON array, then
 * reloads the classes and shows a confirmation. The istituti, classi and classiSelected fields are
 * shared by these callbacks and are replaced as a whole on each response.
 */
package com.veldanex.schoolworld.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.veldanex.schoolworld.R;
import com.veldanex.schoolworld.adapters.ClassiAdapter;
import com.veldanex.schoolworld.net.RESTClient;
import com.veldanex.schoolworld.net.WebServices;
import com.veldanex.schoolworld.utils.CustomButton;
import com.veldanex.schoolworld.utils.CustomTextView;
import com.veldanex.schoolworld.utils.DialogUtils;
import com.veldanex.schoolworld.utils.UserManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as its own listener: onItemSelected reacts to the school spinner and onItemClick to rows of
 * the class list.
 */
public class AggiungiClasseActivity extends BaseActivity implements AdapterView.OnItemSelectedListener,AdapterView.OnItemClickListener{

    private Spinner istitutoSpinner;
    /**
     * Schools from the last response; index i here matches spinner position i+1, because of the
     * placeholder.
     */
    private ArrayList<JSONObject> istituti;
    private JSONObject loggedUser;
    /**
     * School code from the launching intent, or null; used only to preselect a school once the
     * list arrives.
     */
    private String codice_scuola;
    /**
     * Ids of the ticked classes; recreated empty after each class load, so selections never carry
     * over to another school.
     */
    private ArrayList<Integer>classiSelected;
    /**
     * Classes of the selected school in server order; a row position in the list view equals the
     * index here.
     */
    private ArrayList<JSONObject>classi;
    private ListView classiListView;
    private CustomButton inviaButton;
    private CustomTextView noClassiText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_aggiungi_classe);

        istitutoSpinner = (Spinner)findViewById(R.id.istituto);
        inviaButton = (CustomButton) findViewById(R.id.invia_button);
        noClassiText = (CustomTextView)findViewById(R.id.text_no_classi);
        classiListView = (ListView)findViewById(R.id.list_view);

        loggedUser = UserManager.getUserData(this);
        codice_scuola = getIntent().getStringExtra("codice_scuola");


        // The loader stays up until either callback of loadIstituti hides it.
        DialogUtils.getInstance().showLoader(this);
        loadIstituti();
    }

    private void loadIstituti(){
        Map<String,String> params = new HashMap<>();
        // The user id is sent as text; optInt yields 0 if the stored user has no id.
        params.put("user",""+loggedUser.optInt("id"));
        RESTClient.doPostRequest(this,WebServices.WS_METHOD_MY_ISTITUTI,params,new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                DialogUtils.getInstance().hideLoader();
                JSONArray arr = response.optJSONArray("content");
                istituti = new ArrayList<>();
                for (int i = 0; i < arr.length(); i++) {
                    istituti.add(arr.optJSONObject(i));
                }

                // initIstituti must run first: setSelectedIstituto needs the adapter in place, and
                // the selection it makes fires onItemSelected, which loads that school's classes.
                initIstituti();
                setSelectedIstituto();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                DialogUtils.getInstance().hideLoader();
                DialogUtils.getInstance().showGenericErrorDialog(AggiungiClasseActivity.this);
            }
        });
    }

    private void setSelectedIstituto(){
        if (codice_scuola!=null){
            for (int i =0;i<istituti.size();i++){
                if (istituti.get(i).optString("codice_scuola").equals(codice_scuola)){
                    // The +1 skips the placeholder; for example, a match at index 2 selects
                    // position 3.
                    istitutoSpinner.setSelection(i+1);
                    return;
                }
            }
        }
    }

    private void initIstituti(){
        String[] strContent = new String[istituti.size()+1];
        strContent[0]="Istituto";
        int i = 1;
        for (JSONObject object:istituti){
            JSONObject school = object.optJSONObject("scuola");
            strContent[i++] = school.optString("denominazione");
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,R.layout.spinner_item,strContent);
        istitutoSpinner.setAdapter(adapter);
        istitutoSpinner.setOnItemSelectedListener(this);

        // Without a school code the placeholder stays selected, and no classes load until the user
        // picks a school.
        if (codice_scuola==null){
            istitutoSpinner.setSelection(0);
        }
    }

    public void goBack(View v){
        onBackPressed();
    }

    public void goHome(View v){
        Intent goHome = new Intent(getApplicationContext(),HomeActivity.class);
        goHome.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(goHome);
    }

    private void loadClassi(){
        // Position 0 (the placeholder) or -1 (nothing selected) yields null, so no request is
        // made; position 3 maps to istituti index 2.
        JSONObject selectedIstituto =istitutoSpinner.getSelectedItemPosition()<=0 ? null :istituti.get(istitutoSpinner.getSelectedItemPosition()-1);
        if (selectedIstituto!=null){
            Map<String,String> params = new HashMap<>();
            params.put("id_utente",""+loggedUser.optInt("id"));
            params.put("codice_scuola",selectedIstituto.optString("codice_scuola"));
            DialogUtils.getInstance().showLoader(this);
            RESTClient.doPostRequest(this,WebServices.WS_METHOD_GET_CLASSI_TO_ADD,params,new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    DialogUtils.getInstance().hideLoader();
                    JSONArray arr = response.optJSONArray("content");
                    classi = new ArrayList<>();
                    for (int i = 0; i < arr.length(); i++) {
                        classi.add(arr.optJSONObject(i));
                    }

                    // The selection is reset because class ids chosen for a previous school no
                    // longer apply to this list.
                    classiSelected = new ArrayList<>();
                    initClassi();
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    DialogUtils.getInstance().hideLoader();
                    DialogUtils.getInstance().showGenericErrorDialog(AggiungiClasseActivity.this);
                }
            });
        }
    }

    private void initClassi(){
        // An empty response shows the no-classes text instead of the list.
        if (classi.size()==0){
            noClassiText.setVisibility(View.VISIBLE);
            classiListView.setVisibility(View.GONE);
        }else {
            ArrayList<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
            for (int i=0;i<classi.size();i++) {
                JSONObject classe = classi.get(i);
                Map<String, Object> d = new HashMap<String, Object>();
                // The label joins the class number and the section, so 3 and "B" give "3B"; adding
                // the int to a String produces a string.
                d.put("nome",classe.optInt("classe")+classe.optString("sezione"));
                // Each row's checkbox state is recomputed from classiSelected on every rebuild, so
                // the list view holds no selection state of its own.
                d.put("selected",classiSelected.contains(classe.optInt("id")));
                data.add(d);
            }

            // creo l'adapter
            ClassiAdapter adapter = new ClassiAdapter(this,
                    data,
                    R.layout.class_item,
                    new String[]{"nome","selected",},
                    new int[] {R.id.nome_classe,R.id.check});

            // A new adapter is set on every call; onItemClick calls this after each toggle so the
            // checkboxes match classiSelected.
            classiListView.setAdapter(adapter);
            classiListView.setOnItemClickListener(this);
            noClassiText.setVisibility(View.GONE);
            classiListView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
        // Only the school spinner is handled; selecting its placeholder does nothing, because
        // loadClassi skips position 0.
        if (adapterView==istitutoSpinner){
            loadClassi();
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }

    public void onClickInvia(View v){
        // At least one class must be ticked before anything is sent.
        if (classiSelected.size()==0){
            DialogUtils.getInstance().showGenericErrorDialogWithMessage(this,"Selezionare almeno una classe");
        }else {
            // The Integer list becomes a JSON array, so ids 12 and 15 are sent as "[12,15]".
            JSONArray jsonClasses = new JSONArray(classiSelected);
            Map<String,String> params = new HashMap<>();
            params.put("id_utente",""+loggedUser.optInt("id"));
            params.put("classes",jsonClasses.toString());
            DialogUtils.getInstance().showLoader(this);
            RESTClient.doPostRequest(this,WebServices.WS_METHOD_INVIA_RICHIESTA_CLASSE, params, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    DialogUtils.getInstance().hideLoader();
                    showConfirmAlert();

                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    DialogUtils.getInstance().hideLoader();
                    DialogUtils.getInstance().showGenericErrorDialog(AggiungiClasseActivity.this);
                }
            });
        }
    }

    private void showConfirmAlert(){
        // The reload fetches the school's addable classes again and clears the selection; the
        // dialog appears while that request is still running.
        loadClassi();
        DialogUtils.getInstance().showGenericMessageWithTitle(this,"Aggiungi classe","La tua richiesta è stata inviata correttamente. Sarà compito della scuola confermare la tua abilitazione.",null);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

        // The row position indexes classi directly, since the class list has no placeholder row.
        JSONObject classe = classi.get(position);
        if (classiSelected.contains(classe.optInt("id"))){
            // Integer.valueOf makes this remove(Object), which drops the id itself; remove(int)
            // would treat the id as a list index.
            classiSelected.remove(Integer.valueOf(classe.optInt("id")));
        }else{
            classiSelected.add(classe.optInt("id"));
        }

        // The send button is visible only while at least one class is ticked.
        if (classiSelected.size()>0){
            inviaButton.setVisibility(View.VISIBLE);
        }else {
            inviaButton.setVisibility(View.GONE);
        }

        // Rebuilding the adapter redraws the checkboxes to match the updated selection.
        initClassi();
    }
}
