package com.veldanex.schoolworld.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.veldanex.schoolworld.R;
import com.veldanex.schoolworld.configuration.Configuration;
import com.veldanex.schoolworld.configuration.MenuItem;
import com.veldanex.schoolworld.net.RESTClient;
import com.veldanex.schoolworld.net.WebServices;
import com.veldanex.schoolworld.utils.CustomTextView;
import com.veldanex.schoolworld.utils.DialogUtils;
import com.veldanex.schoolworld.utils.PushManager;
import com.veldanex.schoolworld.utils.UserManager;
import com.calrolin.bdarenaconnector.core.BDArenaConnectorAdapter;
import com.calrolin.bdarenaconnector.core.BDArenaPush;
import com.calrolin.bdarenaconnector.exception.BDArenaError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Menu screen for one class wall. The class JSON arrives as the "classe" extra, and every menu
 * action stays behind the class password until the class is marked validated.
 */
public class WallClasseActivity extends BaseActivity implements AdapterView.OnItemClickListener, SimpleAdapter.ViewBinder {

    private JSONObject loggedUser;
    private String codiceScuola;

    private CustomTextView nomeClasse;
    private ListView listView;

    private JSONObject classe;
    private List<String> subscriptions;

    private ImageView imageLock;

    private JSONObject badgesCount;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_wall_classe);

        nomeClasse = (CustomTextView) findViewById(R.id.nome_classe);
        listView = (ListView) findViewById(R.id.menu_istituto);
        imageLock = (ImageView) findViewById(R.id.lock);

        loggedUser = UserManager.getUserData(this);

        String datiClasse = getIntent().getStringExtra("classe");
        if (datiClasse != null) {
            try {
                // Malformed JSON leaves the class null, which the rest of the screen treats the
                // same as no class.
                classe = new JSONObject(datiClasse);
            } catch (JSONException e) {

            }
        }

        codiceScuola = getIntent().getStringExtra("codice_scuola");

        initData();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Both requests need the class id, so nothing is fetched while no class has been passed
        // in. They run on every resume so badges and subscriptions refresh after returning from a
        // sub-screen.
        if (classe != null) {
            loadNotifiche();
            loadBadgesForClasse();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    private void loadNotifiche() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("id_utente", loggedUser.optString("id"));
        params.put("id_classe", classe.optString("id_classe"));
        RESTClient.doPostRequest(this, WebServices.WS_METHOD_NOTIFICHE_CLASSE, params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (response.optInt("result") == 1) {
                    subscriptions = new ArrayList<String>();
                    JSONArray notifications = response.optJSONArray("content");
                    // Each "tipo" in the response is a category id that is compared with
                    // MenuItem.id in isInSubscription().
                    for (int i=0; i<notifications.length(); ++i) {
                        JSONObject notification = notifications.optJSONObject(i);
                        subscriptions.add(notification.optString("tipo"));
                    }
                    initMenu();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });
    }

    private void loadBadgesForClasse() {
        Map<String, String> params = new HashMap<String, String>();
        // The user id is sent as optInt text here, while loadNotifiche sends optString. A missing
        // id becomes "0" here but "" there.
        params.put("utente", ""+loggedUser.optInt("id"));
        params.put("id_classe", classe.optString("id_classe"));
        RESTClient.doPostRequest(this, WebServices.WS_METHOD_CLASSE_NOT_READ, params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (response.optInt("result") == 1) {
                    badgesCount = response.optJSONObject("content");
                    // Each successful response rebuilds the whole adapter. The two requests can
                    // finish in either order, and both results are kept in fields, so the final
                    // menu reflects both.
                    initMenu();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });
    }

    private void initData() {
        if (classe != null) {
            JSONObject classData = classe.optJSONObject("classe");
            nomeClasse.setText(classData.optString("classe")+" "+classData.optString("sezione"));

            // The lock stays visible by default and is removed immediately only when the class is
            // already validated.
            if (isPasswordValidated()) {
                imageLock.setVisibility(View.GONE);
            }
        } else {
            nomeClasse.setText("Classe");
        }

        // The menu is built right away with default badges and subscriptions, so the list is never
        // empty while the requests are pending.
        initMenu();
    }

    private void initMenu() {

        ArrayList<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
        for (MenuItem item : Configuration.wallClasseItems) {
            Map<String, Object> entry = new HashMap<String, Object>();
            entry.put("icon", item.image_id);
            entry.put("label", item.label);
            // Before the unread counts arrive, every badge is 0, which setViewValue turns into a
            // hidden badge. The optInt call also gives 0 for any item id missing from the counts.
            if (badgesCount != null) {
                entry.put("badge", badgesCount.optInt(item.id));
            } else {
                entry.put("badge", 0);
            }
            // The flag is inverted: true means the category is not among the subscriptions, and
            // that value shows the notifications-off icon.
            entry.put("silenzioso", !isInSubscription(item.id));
            data.add(entry);
        }

        SimpleAdapter adapter = new SimpleAdapter(this, data,
                R.layout.simple_menu_item,
                new String[] {"icon", "label", "badge", "silenzioso"},
                new int[] {R.id.icon, R.id.label, R.id.badge_count, R.id.ico_notifiche_disattivate});
        adapter.setViewBinder(this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
    }

    public void goBack(View v) {
        onBackPressed();
    }

    public void goHome(View v) {
        Intent goHome = new Intent(getApplicationContext(), HomeActivity.class);
        // CLEAR_TOP returns to an existing home instance and drops the screens above it instead of
        // stacking a new one.
        goHome.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(goHome);
    }

    public void goListaPartecipanti(View v) {
        if (!isPasswordValidated()) {
            showPasswordValidation();
        } else {
            Intent goPartecipanti = new Intent(this, PartecipantiClasse.class);
            goPartecipanti.putExtra("classe", classe.optJSONObject("classe").toString());
            startActivity(goPartecipanti);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (!isPasswordValidated()) {
            showPasswordValidation();
        } else {
            // The position maps straight into the configuration array. This relies on the adapter
            // rows being built from that same array in the same order.
            MenuItem clickedItem = Configuration.wallClasseItems[position];
            if (clickedItem.id.equals("programmi_e_libri")) {
                Intent goLista = new Intent(this, ProgrammiActivity.class);
                goLista.putExtra("classe", classe.optJSONObject("classe").toString());
                startActivity(goLista);
            } else if (clickedItem.id.equals("forum")) {
                Intent goLista = new Intent(this, ForumActivity.class);
                goLista.putExtra("classe", classe.optJSONObject("classe").toString());
                startActivity(goLista);
            } else {
                // Every other category opens the generic list, identified by its item id, icon and
                // label.
                Intent goLista = new Intent(this, ListaClasseActivity.class);
                goLista.putExtra("categoria", Configuration.wallClasseItems[position].id);
                goLista.putExtra("categoria_icon", Configuration.wallClasseItems[position].image_id);
                goLista.putExtra("categoria_title", Configuration.wallClasseItems[position].label);
                goLista.putExtra("classe", classe.optJSONObject("classe").toString());
                startActivity(goLista);
            }
        }
    }

    private boolean isPasswordValidated() {
        // A class object without a "validato" key counts as validated; only an explicit 0 locks
        // it. A null class never counts, so users with no class are sent to request one.
        return classe != null && (!classe.has("validato") || classe.optInt("validato") != 0);
    }

    private void showPasswordValidation() {
        // With no class at all, the user is offered the request screen rather than a password
        // prompt.
        if (classe == null) {
            AlertDialog alert = new AlertDialog.Builder(this)
                    .setTitle("Attenzione")
                    .setMessage("Per accedere al Wall Classe è necessario richiedere l'abilitazione per una o più classi. Vai nella pagina \"Aggiungi classe\" e invia la tua richiesta.")
                    .setPositiveButton("Richiedi",new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            goRichiediClasse();
                        }
                    })
                    .setNegativeButton("Annulla", null)
                    .create();
            alert.show();
        } else {
            showPasswordDialog();
        }
    }

    private void goRichiediClasse() {
        Intent goRichiedi = new Intent(this, AggiungiClasseActivity.class);
        // The school code is forwarded so the request screen knows which school to request classes
        // from.
        goRichiedi.putExtra("codice_scuola", codiceScuola);
        startActivity(goRichiedi);
    }

    public void showPasswordDialog() {

        LayoutInflater li = LayoutInflater.from(this);
        View promptsView = li.inflate(R.layout.password_prompt, null);

        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        alertDialogBuilder.setView(promptsView);

        final EditText userInput = (EditText) promptsView.findViewById(R.id.user_input);

        alertDialogBuilder.setTitle("Inserire la password");

        alertDialogBuilder
                .setCancelable(false)
                .setNegativeButton("Ok",new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                        String user_text = userInput.getText().toString().trim();
                        // An empty or whitespace-only entry does not reach the server; the prompt
                        // is simply shown again.
                        if (user_text.length() > 0) {
                            validatePassword(user_text);
                        } else {
                            showPasswordDialog();
                        }
                    }
                })
                .setPositiveButton("Annulla",new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                        dialog.dismiss();
                    }
                });

        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();

        // show it
        alertDialog.show();
    }

    private void validatePassword(String pwd) {
        DialogUtils.getInstance().showLoader(this);
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("id_utente", ""+loggedUser.optInt("id"));
        // The class id is also sent as optInt text, so a missing id becomes "0".
        params.put("id_classe", ""+classe.optInt("id_classe"));
        params.put("password", pwd);
        RESTClient.doPostRequest(this, WebServices.WS_METHOD_LOGIN_CLASSE, params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                int result = response.optInt("result");
                if (result == 1) {
                    // The login response replaces the whole class object, so later
                    // isPasswordValidated() checks read the returned "validato" value, not the
                    // original extra.
                    classe = response.optJSONObject("content");
                    // After a successful login the class is registered for push using the id from
                    // the new class object.
                    PushManager.registerNewClasse(WallClasseActivity.this, classe.optString("id_classe"));
                    // Only the lock image fades out, and setFillAfter keeps it invisible. The menu
                    // itself is not rebuilt here.
                    hideLock();
                } else {
                    Toast.makeText(WallClasseActivity.this, "Password non corretta", Toast.LENGTH_LONG).show();
                    // A wrong password reopens the prompt, so the user stays in the loop until
                    // they cancel or enter the right one.
                    showPasswordDialog();
                }
                // The loader is hidden on both the success and the wrong-password paths. The error
                // listener hides it separately.
                DialogUtils.getInstance().hideLoader();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                DialogUtils.getInstance().hideLoader();
                DialogUtils.getInstance().showGenericErrorDialog(WallClasseActivity.this);
            }
        });
    }

    private void hideLock() {
        AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);
        anim.setDuration(500);
        anim.setFillAfter(true);
        imageLock.startAnimation(anim);
    }

    @Override
    public boolean setViewValue(View view, Object data,
                                String text) {
        boolean result = true;
        if (view.getId() == R.id.badge_count) {
            // The text is the string form of the Integer badge value from initMenu, so it always
            // parses. For example, "3" shows the badge and "0" hides it.
            int number = Integer.parseInt(text);
            if (number == 0) {
                view.setVisibility(View.GONE);
            } else {
                view.setVisibility(View.VISIBLE);
            }
            view.setBackgroundResource(R.drawable.rounded_badge_classe);
            ((TextView)view).setText(text);
        } else if (view.getId() == R.id.ico_notifiche_disattivate) {
            if ((Boolean) data) {
                view.setVisibility(View.VISIBLE);
            } else {
                view.setVisibility(View.GONE);
            }
            ((ImageView)view).setImageResource(R.drawable.ico_notifiche_disattivate);
        } else {
            // Returning false leaves icon and label to SimpleAdapter's default binding.
            result = false;
        }
        return result;
    }

    private boolean isInSubscription(String catId) {
        boolean result = true;
        // "programmi_e_libri" is always shown as subscribed, as is every item until the
        // subscription list has loaded. This keeps the muted icon hidden rather than flashing on
        // for every row.
        if (subscriptions != null && classe != null && !catId.equals("programmi_e_libri")) {
            String thisChannel = catId;
            result = false;
            for (String channel : subscriptions) {
                if (channel.equals(thisChannel)) {
                    result = true;
                    break;
                }
            }
        }

        return result;
    }

    private class ArenaHandler extends BDArenaConnectorAdapter {

        @Override
        public void arenaPushGetSubcriptionsDidSucceed(BDArenaPush pushConnector, List<String> channels) {
            // Arena subscription results replace the server list and trigger a full menu rebuild.
            subscriptions = channels;

            initMenu();
        }

        @Override
        public void arenaPushGetSubcriptionsDidFail(BDArenaPush pushConnector, BDArenaError error) {
            super.arenaPushGetSubcriptionsDidFail(pushConnector, error);
        }
    }

}
