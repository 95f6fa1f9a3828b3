/*
 * Builds the school wall from three independent POST requests started in onResume. Each response
 * updates one field (subscriptions, badgesCount or iscrizioni) and redraws its own list, so the
 * screen fills in as the answers arrive, in any order. The category list and its click handler
 * both read Configuration.wallIstitutoItems, so a row position maps straight to a menu item. The
 * class list's positions map to iscrizioni, plus one fallback row when that list is empty.
 * setViewValue takes over the binding of the badge and muted-icon cells of each category row.
 */
package com.veldanex.schoolworld.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.veldanex.schoolworld.R;
import com.veldanex.schoolworld.configuration.Configuration;
import com.veldanex.schoolworld.configuration.MenuItem;
import com.veldanex.schoolworld.net.RESTClient;
import com.veldanex.schoolworld.net.WebServices;
import com.veldanex.schoolworld.utils.CustomTextView;
import com.veldanex.schoolworld.utils.UserManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wall of one school: its content categories with unread badges and muted marks, the school's
 * card, and the user's classes in it. The school JSON arrives as the "istituto" extra.
 */
public class IstitutoActivity extends BaseActivity implements AdapterView.OnItemClickListener, SimpleAdapter.ViewBinder {

    /**
     * Stored user data read once in onCreate; only its "id" is sent to the server.
     */
    private JSONObject loggedUser;
    /**
     * Parsed from the "istituto" extra; its "codice_scuola" scopes every request, and its string
     * form is passed on to the screens opened from here.
     */
    private JSONObject istituto;

    private ListView listView;
    private ListView classiListView;

    /**
     * Category ids the user gets notifications for. It stays null until the first successful
     * notification response, and while it is null no category is marked as muted.
     */
    private List<String> subscriptions;
    /**
     * Unread counts keyed by category id; while null, every badge reads 0.
     */
    private JSONObject badgesCount;
    /**
     * Enrolments in the same order as the labels in classiListView, so a row position indexes this
     * list directly.
     */
    private List<JSONObject> iscrizioni = new ArrayList<JSONObject>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_istituto);

        listView = (ListView) findViewById(R.id.menu_istituto);
        classiListView = (ListView) findViewById(R.id.lista_classi);
        loggedUser = UserManager.getUserData(this);

        try {
            istituto = new JSONObject(getIntent().getStringExtra("istituto"));
        } catch (JSONException e) {
        }
        ((CustomTextView) findViewById(R.id.nome_istituto)).setText(istituto.optString("denominazione"));

        listView.setOnItemClickListener(this);
        classiListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                goWallClasse(position);
            }
        });
        // First draw with no server data yet: zero badges and nothing muted, until the responses
        // started in onResume redraw it.
        initMenu();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Badges, muted categories and classes change in the screens below, so they are fetched
        // again on every return.
        loadNotifiche();
        loadBadges();
        loadIscrizioni();
    }

    private void loadNotifiche() {
        Map<String, String> params = new HashMap<String, String>();
        // This service takes the user as "id_utente" in string form; loadBadges sends it as
        // "utente" through optInt.
        params.put("id_utente", loggedUser.optString("id"));
        params.put("codice_scuola", istituto.optString("codice_scuola"));
        RESTClient.doPostRequest(this, WebServices.WS_METHOD_NOTIFICHE_ISTITUTO, params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Only result 1 changes state. Any other result, or a network error, leaves the
                // previous subscriptions and menu as they were.
                if (response.optInt("result") == 1) {
                    subscriptions = new ArrayList<String>();
                    JSONArray notifications = response.optJSONArray("content");
                    for (int i = 0; i < notifications.length(); ++i) {
                        // Each notification entry contributes its "tipo", which initMenu matches
                        // against MenuItem ids.
                        subscriptions.add(notifications.optJSONObject(i).optString("tipo"));
                    }
                    // Rebuilds the whole menu so the muted marks follow the new list.
                    initMenu();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
    }

    private void loadBadges() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("utente", "" + loggedUser.optInt("id"));
        params.put("codice_scuola", istituto.optString("codice_scuola"));
        RESTClient.doPostRequest(this, WebServices.WS_METHOD_CONTENT_NOT_READ, params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (response.optInt("result") == 1) {
                    // Maps category id to unread count; an entry with value 3 gives that
                    // category's row a badge of 3.
                    badgesCount = response.optJSONObject("content");
                    initMenu();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
    }

    private void loadIscrizioni() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("id_utente", loggedUser.optString("id"));
        params.put("codice_scuola", istituto.optString("codice_scuola"));
        RESTClient.doPostRequest(this, WebServices.WS_METHOD_GET_ISCRIZIONI, params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (response.optInt("result") == 1) {
                    JSONArray content = response.optJSONArray("content");
                    // Cleared before refilling so positions stay aligned with the labels built
                    // below.
                    iscrizioni.clear();
                    List<String> labels = new ArrayList<String>();
                    for (int i = 0; i < content.length(); i++) {
                        JSONObject iscrizione = content.optJSONObject(i);
                        JSONObject classe = iscrizione.optJSONObject("classe");
                        iscrizioni.add(iscrizione);
                        // For example, classe "3" and sezione "B" with validato 0 give "Classe 3 B
                        // (password richiesta)".
                        labels.add("Classe " + classe.optString("classe") + " " + classe.optString("sezione")
                                + (iscrizione.optInt("validato") == 0 ? " (password richiesta)" : ""));
                    }
                    // With no class the row still leads to the class wall, which offers to
                    // request one.
                    if (labels.isEmpty()) {
                        labels.add("Nessuna classe: richiedi l'accesso");
                    }
                    // A new adapter on each load rebuilds the rows from the fresh labels.
                    classiListView.setAdapter(new ArrayAdapter<String>(IstitutoActivity.this, R.layout.spinner_item, labels));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
    }

    private void initMenu() {
        ArrayList<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
        for (MenuItem item : Configuration.wallIstitutoItems) {
            Map<String, Object> entry = new HashMap<String, Object>();
            entry.put("icon", item.image_id);
            entry.put("label", item.label);
            // optInt returns 0 for a category absent from the counts, which hides its badge.
            entry.put("badge", badgesCount != null ? badgesCount.optInt(item.id) : 0);
            // Muted means the notifications have loaded and this id is not among them.
            entry.put("silenzioso", subscriptions != null && !subscriptions.contains(item.id));
            data.add(entry);
        }
        // The four keys map in order onto the four row views; the badge and silenzioso values pass
        // through setViewValue.
        SimpleAdapter adapter = new SimpleAdapter(this, data, R.layout.simple_menu_item,
                new String[] {"icon", "label", "badge", "silenzioso"},
                new int[] {R.id.icon, R.id.label, R.id.badge_count, R.id.ico_notifiche_disattivate});
        adapter.setViewBinder(this);
        listView.setAdapter(adapter);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The rows were built from this same array in the same order, so position selects the
        // tapped category.
        MenuItem clickedItem = Configuration.wallIstitutoItems[position];
        Intent goLista = new Intent(this, ListaIstitutoActivity.class);
        goLista.putExtra("istituto", istituto.toString());
        goLista.putExtra("categoria", clickedItem.id);
        goLista.putExtra("categoria_icon", clickedItem.image_id);
        goLista.putExtra("categoria_title", clickedItem.label);
        startActivity(goLista);
    }

    private void goWallClasse(int position) {
        Intent goWall = new Intent(this, WallClasseActivity.class);
        // The fallback row is position 0 while iscrizioni is empty, so the wall opens without a
        // "classe" extra.
        if (position < iscrizioni.size()) {
            goWall.putExtra("classe", iscrizioni.get(position).toString());
        }
        goWall.putExtra("codice_scuola", istituto.optString("codice_scuola"));
        startActivity(goWall);
    }

    public void goDettaglioIstituto(View v) {
        Intent goDettaglio = new Intent(this, DettaglioIstitutoActivity.class);
        goDettaglio.putExtra("istituto", istituto.toString());
        startActivity(goDettaglio);
    }

    public void goBack(View v) {
        onBackPressed();
    }

    public void goHome(View v) {
        Intent goHome = new Intent(getApplicationContext(), HomeActivity.class);
        // CLEAR_TOP brings back an existing HomeActivity in the stack and finishes the screens
        // above it.
        goHome.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(goHome);
    }

    @Override
    public boolean setViewValue(View view, Object data, String text) {
        // Returning true tells SimpleAdapter this view is bound here; false lets it bind the icon
        // and label itself.
        if (view.getId() == R.id.badge_count) {
            // data is the Integer count put in initMenu; a count of zero hides the badge.
            view.setVisibility(((Integer) data) == 0 ? View.GONE : View.VISIBLE);
            view.setBackgroundResource(R.drawable.rounded_badge_istituto);
            ((TextView) view).setText(text);
            return true;
        } else if (view.getId() == R.id.ico_notifiche_disattivate) {
            // data is the Boolean silenzioso flag from initMenu.
            view.setVisibility(((Boolean) data) ? View.VISIBLE : View.GONE);
            ((ImageView) view).setImageResource(R.drawable.ico_notifiche_disattivate);
            return true;
        }
        return false;
    }
}
