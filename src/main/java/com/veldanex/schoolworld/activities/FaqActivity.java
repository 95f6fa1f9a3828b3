/*
 * Shows the FAQ list fetched from the FAQ web service and filters it live from the search box.
 * onCreate wires the views and calls loadFAQ. On success, loadFAQ stores the JSON array and runs
 * initFAQ, which builds the full item array and a filtered copy; reloadFAQ then turns the filtered
 * list into row maps for the list adapter. Each change to the search text rebuilds the filtered
 * list from the full array and calls reloadFAQ again. Throughout, items stays the unchanged
 * source, while filteredItems and data are reused in place.
 */
package com.veldanex.schoolworld.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.view.View;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.SimpleAdapter;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.veldanex.schoolworld.R;
import com.veldanex.schoolworld.adapters.FaqListAdapter;
import com.veldanex.schoolworld.net.RESTClient;
import com.veldanex.schoolworld.net.WebServices;
import com.veldanex.schoolworld.utils.CustomTextView;
import com.veldanex.schoolworld.utils.DialogUtils;
import com.veldanex.schoolworld.utils.UserManager;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class FaqActivity extends BaseActivity implements SearchView.OnQueryTextListener{
    private JSONObject loggedUser;
    private ListView listView;
    private JSONArray faqs;
    /**
     * Full, unfiltered FAQ list; stays null until the first successful response, and filter checks
     * for that.
     */
    private FAQItem items[];
    /**
     * Subset of items currently shown; cleared and refilled on each search change rather than
     * replaced.
     */
    private ArrayList<FAQItem> filteredItems;
    /**
     * Row maps bound to the list adapter; kept as one list and refilled so the adapter holding it
     * sees the updates.
     */
    private ArrayList<HashMap<String,Object>> data;
    private CustomTextView pageTitle;
    private ContentLoadingProgressBar loader;
    private SearchView searchView;
    private JSONObject istituto;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_simple_list_with_search);

        // recupero i dati di sessione dell'utente
        loggedUser = UserManager.getUserData(FaqActivity.this);

        listView = (ListView)findViewById(R.id.list);
        loader = (ContentLoadingProgressBar)findViewById(R.id.loader);
        pageTitle = (CustomTextView) findViewById(R.id.page_title);
        pageTitle.setText("FAQ");
        searchView = (SearchView) findViewById(R.id.searchView);
        searchView.setOnQueryTextListener(this);

        // carico la lista
        loadFAQ();
    }

    private  void loadFAQ(){
        // No parameters are sent. A result other than 1, or a network error, only shows the
        // generic error dialog, and the loader stays visible because only reloadFAQ hides it.
        RESTClient.doPostRequest(FaqActivity.this, WebServices.WS_METHOD_FAQ, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                int result = response.optInt("result");
                if (result == 1) {
                    faqs = response.optJSONArray("content");
                    initFAQ();
                } else {
                    DialogUtils.getInstance().showGenericErrorDialog(FaqActivity.this);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                DialogUtils.getInstance().showGenericErrorDialog(FaqActivity.this);
            }
        });
    }

    private void initFAQ(){

        // costruisco l'elenco delle FAQ
        items = new FAQItem[faqs.length()];
        for(int i = 0;i<faqs.length();i++){
            JSONObject faqObject = faqs.optJSONObject(i);
            // optString yields an empty string for a missing key, so an entry without either field
            // still becomes a row.
            items[i] = new FAQItem(faqObject.optString("domanda"),faqObject.optString("risposta"));
        }

        // Starts with every item so the full set is shown before any search.
        filteredItems = new ArrayList<>();
        for(FAQItem f:items){
            filteredItems.add(f);
        }

        reloadFAQ();

    }

    private void reloadFAQ(){
        // preparo i dati per il popolamento della ListView
        if(data == null) {
            data = new ArrayList<HashMap<String, Object>>();
        }else{
            data.clear();
        }

        for (FAQItem item : filteredItems) {
            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put("titolo", item.title);
            map.put("testo", item.text);
            data.add(map);
        }
        // The first call creates the adapter over data and swaps the loader for the list; later
        // calls only notify, because data is the same list object the adapter already holds.
        if(listView.getAdapter() != null){
            ((SimpleAdapter)listView.getAdapter()).notifyDataSetChanged();

        }else {
            // costruisco la lista grafica
            // parametri: contesto, lista di dati, id elemento xml da utilizzare, mapping tra campi e valori, mapping tra campi e elementi
            FaqListAdapter adapter = new FaqListAdapter(FaqActivity.this, data, R.layout.faq_item, new String[]{"titolo", "testo"}, new int[]{R.id.faq_title, R.id.faq_content});
            // setto la lista nell'elemento grafico
            listView.setAdapter(adapter);
            loader.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
        }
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
    public boolean onQueryTextSubmit(String query) {
        // Returning false leaves submit handling to the SearchView; filtering already happens on
        // every text change.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Trimmed and lowercased so the match in filter ignores case, e.g. "  Iscrizione " becomes
        // "iscrizione".
        String text = newText.trim().toLowerCase();
        filter(text);
        return true;
    }

    private void filter(String key){
        // le FAQ non sono ancora state caricate
        if (items == null) {
            return;
        }
        // A non-empty key keeps, in original order, the items whose title or text contains it; an
        // empty key restores all items.
        if(key.length() > 0) {
            filteredItems.clear();
            for (FAQItem f : items) {
                if (f.title.toLowerCase().contains(key) || f.text.toLowerCase().contains(key)) {
                    filteredItems.add(f);
                }
            }
        }else{
            filteredItems.clear();
            for (FAQItem f : items) {
                filteredItems.add(f);
            }
        }
        reloadFAQ();
    }

    /**
     * Holds one entry's title and text, read from the "domanda" and "risposta" fields.
     */
    private class FAQItem {
        public String title;
        public String text;

        public FAQItem(String title,String text){
            this.title = title;
            this.text = text;
        }
    }





}
