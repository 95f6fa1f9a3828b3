/*
 * Loads the user's publications each time the screen resumes, keeps them in pubblicazioni and
 * builds the rows from that list, so a tapped position picks the matching JSON object. Both the
 * row icon and the detail screen are chosen from "tipo_pubblicazione", and for events also from
 * "tipo". The cases are a birthday event, any other event, a gift, and everything else, which is
 * treated as a forum discussion. The loader is hidden on every response. A result other than 1, or
 * a network failure, shows the generic error dialog and leaves the list unchanged.
 */
package com.veldanex.schoolworld.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.veldanex.schoolworld.R;
import com.veldanex.schoolworld.net.RESTClient;
import com.veldanex.schoolworld.net.WebServices;
import com.veldanex.schoolworld.utils.CustomTextView;
import com.veldanex.schoolworld.utils.DialogUtils;
import com.veldanex.schoolworld.utils.UserManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The logged user's own publications (events, birthdays, gifts and forum discussions); each row
 * opens its detail screen.
 */
public class ListaPubblicazioniActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    private ListView listView;
    private ContentLoadingProgressBar loader;
    /**
     * Holds the result of the last successful load; its order matches the adapter rows.
     */
    private List<JSONObject> pubblicazioni = new ArrayList<JSONObject>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_simple_list);

        ((CustomTextView) findViewById(R.id.page_title)).setText("Le mie pubblicazioni");
        listView = (ListView) findViewById(R.id.list);
        loader = (ContentLoadingProgressBar) findViewById(R.id.loader);
        listView.setOnItemClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so the list is fetched again whenever the user comes back to it.
        loadPubblicazioni();
    }

    private void loadPubblicazioni() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("id_utente", UserManager.getUserData(this).optString("id"));
        RESTClient.doPostRequest(this, WebServices.WS_METHOD_GET_MY_PUBBLICAZIONI, params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                loader.setVisibility(View.GONE);
                if (response.optInt("result") == 1) {
                    JSONArray content = response.optJSONArray("content");
                    // Cleared first so a reload replaces the entries rather than appending to
                    // them.
                    pubblicazioni.clear();
                    for (int i = 0; i < content.length(); i++) {
                        pubblicazioni.add(content.optJSONObject(i));
                    }
                    initList();
                } else {
                    DialogUtils.getInstance().showGenericErrorDialog(ListaPubblicazioniActivity.this);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                loader.setVisibility(View.GONE);
                DialogUtils.getInstance().showGenericErrorDialog(ListaPubblicazioniActivity.this);
            }
        });
    }

    private void initList() {
        ArrayList<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
        for (JSONObject elem : pubblicazioni) {
            JSONObject classe = elem.optJSONObject("classe");
            String tipo = elem.optString("tipo_pubblicazione");
            Map<String, Object> entry = new HashMap<String, Object>();
            // The forum icon is the default for any type other than "evento" and "regalo".
            int icon = R.drawable.ico_forum;
            if (tipo.equals("evento")) {
                // For example, tipo_pubblicazione "evento" with tipo "compleanno" gets the
                // birthday icon; any other evento gets the events icon.
                icon = elem.optString("tipo").equals("compleanno") ? R.drawable.ico_compleanni : R.drawable.ico_eventi;
            } else if (tipo.equals("regalo")) {
                icon = R.drawable.ico_regali;
            }
            entry.put("icon", icon);
            entry.put("titolo", elem.optString("titolo"));
            // Each publication must carry a "classe" object; classe "2" with sezione "A" gives
            // "Classe 2 A".
            entry.put("testo", "Classe " + classe.optString("classe") + " " + classe.optString("sezione"));
            // The creation date is shown as the raw string from the server.
            entry.put("testo_mini", elem.optString("data_creazione"));
            data.add(entry);
        }
        listView.setAdapter(new SimpleAdapter(this, data, R.layout.calendar_item,
                new String[] {"icon", "titolo", "testo", "testo_mini"},
                new int[] {R.id.icon, R.id.titolo, R.id.testo, R.id.testo_mini}));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        JSONObject elem = pubblicazioni.get(position);
        String tipo = elem.optString("tipo_pubblicazione");
        Intent goDetail;
        if (tipo.equals("evento")) {
            goDetail = new Intent(this, DettaglioEventoActivity.class);
            // The category follows the same rule as the icon: "compleanni" for a birthday,
            // "eventi" for any other event.
            goDetail.putExtra("categoria", elem.optString("tipo").equals("compleanno") ? "compleanni" : "eventi");
            goDetail.putExtra("evento", elem.toString());
        } else if (tipo.equals("regalo")) {
            goDetail = new Intent(this, DettaglioRegaloActivity.class);
            goDetail.putExtra("categoria", "regali");
            goDetail.putExtra("regalo", elem.toString());
        } else {
            goDetail = new Intent(this, DettaglioForumActivity.class);
            goDetail.putExtra("discussione", elem.toString());
        }
        // Every branch also passes the publication's class, so a publication without "classe"
        // cannot be opened.
        goDetail.putExtra("classe", elem.optJSONObject("classe").toString());
        startActivity(goDetail);
    }

    public void goBack(View v) {
        onBackPressed();
    }

    public void goHome(View v) {
        Intent goHome = new Intent(getApplicationContext(), HomeActivity.class);
        goHome.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(goHome);
    }
}
