/*
 * Shows the logged user's schools as pager pages, each with an unread count, above an agenda list,
 * and opens the detail screen for a tapped agenda entry. Each onResume reloads both. The school
 * list request fires one unread-count request per school, and countReceived builds the pager only
 * once every school has a count. The agenda reply is flattened into day headers and appointment
 * rows in one list, which onItemClick reads back by position. A rating prompt opens on creation
 * when UserManager asks for it.
 */
package com.veldanex.schoolworld.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.veldanex.schoolworld.R;
import com.veldanex.schoolworld.adapters.CalendarAdapter;
import com.veldanex.schoolworld.configuration.Configuration;
import com.veldanex.schoolworld.fragments.IstitutoPagerItem;
import com.veldanex.schoolworld.net.RESTClient;
import com.veldanex.schoolworld.net.WebServices;
import com.veldanex.schoolworld.utils.CustomTextView;
import com.veldanex.schoolworld.utils.UserManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The root of the logged-in screens, which come back here with CLEAR_TOP: a page for each of the
 * family's schools with its unread count, the agenda, and the way to the profile.
 */
public class HomeActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    /**
     * The user JSON from UserManager; its id goes with every request, sent as text.
     */
    private JSONObject loggedUser;
    private ViewPager istitutiPager;
    private CustomTextView noIstituti;
    private ListView agendaListView;

    /**
     * The schools in reply order; the pager pages follow this order.
     */
    private List<JSONObject> istituti = new ArrayList<JSONObject>();
    /**
     * The unread count for each school code; once it has as many entries as istituti, the pager is
     * built.
     */
    private Map<String, Integer> badges = new HashMap<String, Integer>();
    /**
     * Mixes String day headers and JSONObject appointments, in display order; both the adapter and
     * onItemClick index it.
     */
    private ArrayList<Object> agenda = new ArrayList<Object>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        loggedUser = UserManager.getUserData(this);
        ((CustomTextView) findViewById(R.id.nome_utente)).setText(loggedUser.optString("nome") + " " + loggedUser.optString("cognome"));
        istitutiPager = (ViewPager) findViewById(R.id.istituti_pager);
        noIstituti = (CustomTextView) findViewById(R.id.no_istituti);
        agendaListView = (ListView) findViewById(R.id.agenda);
        agendaListView.setOnItemClickListener(this);

        // Checked once per creation, not on every resume.
        if (UserManager.mustShowVoteAlert(this)) {
            showVoteAlert();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Schools, unread counts and the agenda change in the screens below, so they are fetched
        // again whenever the home comes back.
        loadIstituti();
        loadAppuntamenti();
    }

    private void loadIstituti() {
        Map<String, String> params = new HashMap<String, String>();
        // Prefixing "" sends the id as text, so id 42 becomes "42", and a missing id gives "0".
        params.put("user", "" + loggedUser.optInt("id"));
        RESTClient.doPostRequest(this, WebServices.WS_METHOD_MY_ISTITUTI, params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                JSONArray content = response.optJSONArray("content");
                // A reply without "content" leaves the old schools, counts and pager as they were.
                if (content == null) {
                    return;
                }
                // Both lists are cleared before the counts are requested, so countReceived
                // compares against the new school list.
                istituti.clear();
                badges.clear();
                for (int i = 0; i < content.length(); i++) {
                    JSONObject scuola = content.optJSONObject(i).optJSONObject("scuola");
                    istituti.add(scuola);
                    // The requests for all schools run together, so their replies may arrive in
                    // any order.
                    loadNotReadCount(scuola.optString("codice_scuola"));
                }
                // With no schools, no count ever comes back, so the empty message is set up here
                // instead.
                if (istituti.isEmpty()) {
                    initPager();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
    }

    /** The school's unread count is the sum over its categories; the pager is built once all are in. */
    private void loadNotReadCount(final String codiceScuola) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("utente", "" + loggedUser.optInt("id"));
        params.put("codice_scuola", codiceScuola);
        RESTClient.doPostRequest(this, WebServices.WS_METHOD_CONTENT_NOT_READ, params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // The count is the sum of every value in "content", so {"a":2,"b":1} gives 3. A
                // failed result or missing content counts as 0.
                int count = 0;
                JSONObject counts = response.optJSONObject("content");
                if (response.optInt("result") == 1 && counts != null) {
                    Iterator<String> keys = counts.keys();
                    while (keys.hasNext()) {
                        count += counts.optInt(keys.next());
                    }
                }
                countReceived(codiceScuola, count);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // An error records 0, so one failed request does not stop the pager from
                // appearing.
                countReceived(codiceScuola, 0);
            }
        });
    }

    private void countReceived(String codiceScuola, int count) {
        badges.put(codiceScuola, count);
        // With three schools, for example, the third count to arrive, whichever school it belongs
        // to, builds the pager.
        if (badges.size() == istituti.size()) {
            initPager();
        }
    }

    private void initPager() {
        // Only one of the empty message and the pager is shown at a time.
        noIstituti.setVisibility(istituti.isEmpty() ? View.VISIBLE : View.GONE);
        istitutiPager.setVisibility(istituti.isEmpty() ? View.GONE : View.VISIBLE);
        // A new adapter is set on each build, so the pages show the fresh counts.
        istitutiPager.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                JSONObject istituto = istituti.get(position);
                Bundle args = new Bundle();
                args.putString("nome_istituto", istituto.optString("denominazione"));
                args.putString("dati_istituto", istituto.toString());
                // The badge is looked up by school code in badges, which countReceived has filled
                // for every school by the time a non-empty list reaches here.
                args.putInt("badge_count", badges.get(istituto.optString("codice_scuola")));
                IstitutoPagerItem page = new IstitutoPagerItem();
                page.setArguments(args);
                // Each page gets a direct reference to this activity.
                page.mainActivity = HomeActivity.this;
                return page;
            }

            @Override
            public int getCount() {
                return istituti.size();
            }
        });
        // The page whose school code matches the one UserManager saved is shown; with no match,
        // the pager keeps its current page.
        String selected = UserManager.getSelectedIstituto(this);
        for (int i = 0; i < istituti.size(); i++) {
            if (istituti.get(i).optString("codice_scuola").equals(selected)) {
                istitutiPager.setCurrentItem(i);
            }
        }
    }

    /**
     * Each day in the reply holds a "giorno" label and its "appuntamenti".
     */
    private void loadAppuntamenti() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("id_utente", loggedUser.optString("id"));
        RESTClient.doPostRequest(this, WebServices.WS_METHOD_GET_APPUNTAMENTI, params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Any result other than 1, or a request error, leaves the previous agenda showing.
                if (response.optInt("result") == 1) {
                    // Each day of the reply becomes a date header followed by its appointments.
                    JSONArray giorni = response.optJSONArray("content");
                    // Days with two and one appointments, for example, give five rows: a header,
                    // two appointments, a header, one appointment.
                    agenda.clear();
                    for (int i = 0; i < giorni.length(); i++) {
                        JSONObject giorno = giorni.optJSONObject(i);
                        agenda.add(giorno.optString("giorno"));
                        JSONArray appuntamenti = giorno.optJSONArray("appuntamenti");
                        for (int j = 0; j < appuntamenti.length(); j++) {
                            agenda.add(appuntamenti.optJSONObject(j));
                        }
                    }
                    // A new adapter is set over the same list each time.
                    agendaListView.setAdapter(new CalendarAdapter(HomeActivity.this, agenda));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Day header rows are Strings, so tapping one does nothing.
        if (!(agenda.get(position) instanceof JSONObject)) {
            return;
        }
        JSONObject elem = (JSONObject) agenda.get(position);
        String tipoCalendario = elem.optString("tipo_calendario");
        Intent goDetail;
        // tipo_calendario picks the detail screen: "contenuto", "avviso_classe" and "evento" are
        // matched by name, and any other value opens the gift detail.
        if (tipoCalendario.equals("contenuto")) {
            goDetail = new Intent(this, DettaglioContenutoActivity.class);
            // The category label comes from Configuration's item for the entry's "tipo".
            goDetail.putExtra("categoria", Configuration.itemIstitutoById(elem.optString("tipo")).label);
            goDetail.putExtra("id_contenuto", elem.optInt("id"));
            // The detail screen gets a school object built from just the entry's school code and
            // name.
            JSONObject istituto = new JSONObject();
            try {
                istituto.put("codice_scuola", elem.optString("codice_scuola"));
                istituto.put("denominazione", elem.optString("denominazione_scuola"));
            } catch (Exception e) {
            }
            goDetail.putExtra("istituto", istituto.toString());
        } else if (tipoCalendario.equals("avviso_classe")) {
            goDetail = new Intent(this, DettaglioAvvisoActivity.class);
            goDetail.putExtra("id_avviso", elem.optInt("id"));
            goDetail.putExtra("classe", elem.optJSONObject("classe").toString());
        } else if (tipoCalendario.equals("evento")) {
            goDetail = new Intent(this, DettaglioEventoActivity.class);
            // Birthdays go under "compleanni" and every other event type under "eventi".
            goDetail.putExtra("categoria", elem.optString("tipo").equals("compleanno") ? "compleanni" : "eventi");
            goDetail.putExtra("evento", elem.toString());
            goDetail.putExtra("classe", elem.optJSONObject("classe").toString());
        } else {
            goDetail = new Intent(this, DettaglioRegaloActivity.class);
            goDetail.putExtra("categoria", "regali");
            goDetail.putExtra("regalo", elem.toString());
            goDetail.putExtra("classe", elem.optJSONObject("classe").toString());
        }
        startActivity(goDetail);
    }

    public void goProfilo(View v) {
        startActivity(new Intent(this, ProfiloActivity.class));
    }

    public void goAggiungiIstituto(View v) {
        startActivity(new Intent(this, AggiungiIstitutoActivity.class));
    }

    private void showVoteAlert() {
        new AlertDialog.Builder(this)
                .setTitle("Ti piace SchoolWorld?")
                .setMessage("Lascia una valutazione: ci aiuti a migliorare l'app.")
                .setPositiveButton("Valuta", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // "Valuta" passes true to setNextDateVoteAlert and "Più tardi" passes
                        // false.
                        UserManager.setNextDateVoteAlert(HomeActivity.this, true);
                        // The market: URI opens this app's store page, found by its package name.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
                    }
                })
                .setNeutralButton("Più tardi", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        UserManager.setNextDateVoteAlert(HomeActivity.this, false);
                    }
                })
                .setNegativeButton("No, grazie", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        UserManager.setNotShowVoteAlert(HomeActivity.this);
                    }
                })
                .create()
                .show();
    }
}
