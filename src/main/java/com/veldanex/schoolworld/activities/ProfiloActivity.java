/*
 * Shows the signed-in user's profile from the data held by UserManager and lets them change the
 * avatar, toggle whether their personal data is shown, open edit and FAQ screens, log out or
 * deactivate the account. The screen is redrawn by loadDati on every resume and after each server
 * reply that returns new user data. A photo moves from the shot or gallery choice, to a fresh
 * FKDevicePhotoLoader, through onActivityResult, to onPhotoLoaded. From there it goes into
 * loadedImage, and SendThread uploads it from that field. loggedUser is shared by the drawing code
 * and every request that sends the user's id.
 */
package com.veldanex.schoolworld.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.veldanex.schoolworld.R;
import com.veldanex.schoolworld.net.RESTClient;
import com.veldanex.schoolworld.net.WebServices;
import com.veldanex.schoolworld.utils.CustomCheckBox;
import com.veldanex.schoolworld.utils.CustomTextView;
import com.veldanex.schoolworld.utils.DialogUtils;
import com.veldanex.schoolworld.utils.FKDevicePhotoLoader;
import com.veldanex.schoolworld.utils.PushManager;
import com.veldanex.schoolworld.utils.UserManager;
import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.picasso.Picasso;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ProfiloActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener, FKDevicePhotoLoader.FKDevicePhotoLoaderListener {

    /**
     * The small and big name views both show the same "nome cognome" text, set in loadDati.
     */
    private CustomTextView nomeUtente, nomeUtenteBig, emailTelefonoUtente;
    private RoundedImageView avatarUtente;
    /**
     * Reloaded from UserManager in loadDati and replaced by the upload reply. Every request reads
     * the user id from here, so it must be set before any of them runs.
     */
    private JSONObject loggedUser;
    /**
     * Created here so that onActivityResult always has a loader to forward to. Each photo request
     * then swaps in a new one.
     */
    private FKDevicePhotoLoader devicePhotoLoader;
    private CustomCheckBox checkDatiPersonali;
    /**
     * Written by onPhotoLoaded before SendThread starts. SendThread reads it from its own thread,
     * so the thread must not be started without a bitmap stored here.
     */
    private Bitmap loadedImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_profilo);

        nomeUtente = (CustomTextView) findViewById(R.id.nome_utente);
        nomeUtenteBig = (CustomTextView) findViewById(R.id.nome_utente_big);
        emailTelefonoUtente = (CustomTextView) findViewById(R.id.email_tel);
        avatarUtente = (RoundedImageView) findViewById(R.id.avatar);
        checkDatiPersonali = (CustomCheckBox) findViewById(R.id.check_dati_personali);
        // The listener is registered before the first loadDati in onResume. Checkbox changes made
        // by loadDati therefore also reach onCheckedChanged.
        checkDatiPersonali.setOnCheckedChangeListener(this);
        devicePhotoLoader = new FKDevicePhotoLoader(this, this);
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on every resume picks up changes saved by screens opened from here, such as
        // ModificaDatiActivity.
        loadDati();
    }


    private void loadDati() {
        loggedUser = UserManager.getUserData(this);
        // optString gives an empty string for a missing key, so a user without "cognome" is shown
        // as the first name followed by a space.
        nomeUtente.setText(loggedUser.optString("nome") + " " + loggedUser.optString("cognome"));
        nomeUtenteBig.setText(loggedUser.optString("nome") + " " + loggedUser.optString("cognome"));
        emailTelefonoUtente.setText(loggedUser.optString("email") + " - " + loggedUser.optString("telefono"));
        // Only the value 1 checks the box. A missing or other value reads as 0 through optInt and
        // leaves it unchecked.
        checkDatiPersonali.setChecked(loggedUser.optInt("mostra_dati") == 1?true:false);

        // The avatar is fetched only when the key exists and is not JSON null. Otherwise the image
        // view keeps whatever it showed before. Picasso shows the default image while loading and
        // on failure, and fit plus centerCrop scales the picture to the view's bounds.
        if (!loggedUser.isNull("avatarUrl") && loggedUser.optString("avatarUrl") != null) {
            Picasso
                    .with(this)
                    .load(loggedUser.optString("avatarUrl"))
                    .placeholder(R.drawable.user_default_image)
                    .error(R.drawable.user_default_image)
                    .fit()
                    .centerCrop()
                    .into(avatarUtente);
        }
    }


    /* OnClick */
    public void goBack(View v) {
        onBackPressed();
    }

    public void goHome(View v) {
        Intent goHome = new Intent(getApplicationContext(), HomeActivity.class);
        // FLAG_ACTIVITY_CLEAR_TOP returns to an existing HomeActivity in the stack and removes the
        // screens above it.
        goHome.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(goHome);
    }

    public void openSettings(View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ProfiloActivity.this);
        // The index passed to onClick is the position in this array. Reordering or inserting items
        // means updating the which checks below to match.
        builder.setItems(new String[]{
                        "Modifica dati",
                        "Modifica password",
                        "FAQ",
                        "Esci",
                        "Disattiva account"
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            showModificaDati();
                        } else if (which == 1) {
                            showModificaPassword();
                        } else if (which == 2) {
                            showFAQ();
                        } else if (which == 3) {
                            goLogout();
                        }else if(which == 4){
                            eliminaAccount();
                        }
                    }
                }

        );
        // A null listener just dismisses the dialog.
        builder.setNegativeButton("Annulla", null);
        builder.create().show();
    }


    private void showModificaDati() {
        startActivity(new Intent(this, ModificaDatiActivity.class));
    }

    private void showModificaPassword() {
        startActivity(new Intent(this, ModificaPasswordActivity.class));
    }

    private void eliminaAccount(){
        AlertDialog.Builder builder = new AlertDialog.Builder(ProfiloActivity.this);
        builder.setTitle("Disattiva account");
        builder.setMessage("Sei sicuro di voler disattivare il tuo account? Per riattivare l'account basterà effettuare un nuovo accesso.");
        // Only the positive button sends the request. Cancelling leaves the account untouched.
        builder.setPositiveButton("Si", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                confirmEliminaAccount();
            }
        });
        builder.setNegativeButton("Annulla", null);
        builder.create().show();
    }


    private void confirmEliminaAccount(){

        DialogUtils.getInstance().showLoader(this);
        HashMap<String, String> params = new HashMap<String, String>();
        // disabilita is sent as "1". The dialog text says logging in again reactivates the
        // account.
        params.put("id_utente", loggedUser.optString("id"));
        params.put("disabilita", "1");
        RESTClient.doPostRequest(this, WebServices.WS_METHOD_ELIMINA_UTENTE, params,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        DialogUtils.getInstance().hideLoader();
                        // Only result 1 counts as success, and it logs the user out. Any other
                        // value, including a missing key, shows the generic error.
                        if(response.optInt("result") == 1){
                            goLogout();
                        }else{
                            DialogUtils.getInstance().showGenericErrorDialog(ProfiloActivity.this);
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // The loader is hidden on both the success and error paths, so it never
                        // stays on screen after a reply.
                        DialogUtils.getInstance().hideLoader();
                        DialogUtils.getInstance().showGenericErrorDialog(ProfiloActivity.this);
                    }
                }
        );
    }

    private void showFAQ() {
        startActivity(new Intent(this, FaqActivity.class));
    }

    public void onClickPicture(View v) {
        // Index 0 takes a photo and index 1 loads one from the gallery, matching the branches
        // below.
        String[] menu = {"Scatta", "Carica"};
        AlertDialog.Builder builder = new AlertDialog.Builder(ProfiloActivity.this);
        builder.setItems(menu, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    pictureFromShot();
                } else if (which == 1) {
                    pictureFromGallery();
                }
            }
        });
        builder.setNegativeButton("Annulla", null);
        builder.create().show();
    }


    /* Sezioni */
    public void goPubblicazioni(View v) {
        Intent goPubb = new Intent(this, ListaPubblicazioniActivity.class);
        startActivity(goPubb);
    }

    public void goEventi(View v) {
        Intent goLista = new Intent(this, ListaClasseActivity.class);
        // These extras tell ListaClasseActivity to list only the events the user will attend, with
        // this icon and title.
        goLista.putExtra("categoria", "eventi");
        goLista.putExtra("categoria_icon", R.drawable.ico_eventi);
        goLista.putExtra("categoria_title", "Eventi a cui parteciperò");
        goLista.putExtra("is_partecipero", true);
        startActivity(goLista);
    }

    public void goAggiungiIstituto(View v) {
        startActivity(new Intent(this, AggiungiIstitutoActivity.class));
    }

    public void goAggiungiClasse(View v) {
        startActivity(new Intent(this, AggiungiClasseActivity.class));
    }


    /* Avatar */
    private void pictureFromShot() {
        // A new loader per request lets the next onActivityResult reach the loader that started
        // the camera. 1024 and 768 are passed as its size arguments.
        devicePhotoLoader = new FKDevicePhotoLoader(this, this);
        devicePhotoLoader.startTakePhoto(1024, 768);
    }

    private void pictureFromGallery() {
        devicePhotoLoader = new FKDevicePhotoLoader(this, this);
        devicePhotoLoader.startPhotoFromGallery(1024, 768);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every activity result is handed to the current loader, which decides whether it is its
        // own request.
        devicePhotoLoader.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onPhotoLoaded(FKDevicePhotoLoader loader, Bitmap image) {
        loadedImage = image;
        // The new bitmap is shown at once, before the upload finishes. A failed upload leaves it
        // displayed until the next loadDati.
        avatarUtente.setImageBitmap(loadedImage);

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("id_utente", loggedUser.optString("id"));
        // The loader stays visible until one of SendThread's callbacks hides it.
        DialogUtils.getInstance().showLoader(this);
        new SendThread(params).start();
    }

    @Override
    public void goLogout() {
        UserManager.logout(this);
        new PushManager().logout(this);
        Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
        // Clearing the task makes LoginActivity the only screen, so Back cannot return to the
        // profile after logout.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    @Override
    public void onPhotoLoadError(FKDevicePhotoLoader loader) {
    }

    /* Send pic on server */
    private class SendThread extends Thread {
        /**
         * Form fields for the upload. It carries only id_utente.
         */
        private HashMap<String, String> map;

        public SendThread(HashMap<String, String> map) {
            this.map = map;
        }

        public void run() {
            ArrayList<Map<String, Object>> files = new ArrayList<Map<String, Object>>();
            Map<String, Object> imageMap = new HashMap<String, Object>();
            imageMap.put("name", "picture");
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // JPEG at quality 80 is written to an in-memory stream. This runs off the UI thread
            // because compressing a 1024 by 768 image takes noticeable time.
            loadedImage.compress(Bitmap.CompressFormat.JPEG, 80, stream);
            imageMap.put("file", stream);
            imageMap.put("type", "image/jpeg");
            // The millisecond timestamp gives each upload a different file name, for example
            // picture_1700000000000.jpg.
            imageMap.put("filename", "picture_" + System.currentTimeMillis() + ".jpg");
            files.add(imageMap);
            RESTClient.doPostRequestWithAttachments(ProfiloActivity.this,
                    WebServices.WS_METHOD_UPLOAD_AVATAR, map, files, new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            DialogUtils.getInstance().hideLoader();
                            // The reply's "content" is the updated user, with its new avatarUrl.
                            // It is saved before loadDati reads it back, so Picasso loads the
                            // server's copy.
                            UserManager.setUserData(ProfiloActivity.this, response.optJSONObject("content"));
                            loggedUser = response.optJSONObject("content");
                            loadDati();
                        }


                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            DialogUtils.getInstance().hideLoader();
                            DialogUtils.getInstance().showGenericErrorDialog(ProfiloActivity.this);
                        }
                    }
            );
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
        // The boolean becomes the string the service expects: checked sends "1" and unchecked
        // sends "0".
        sendMostraDati(checked?"1":"0");
    }

    private void sendMostraDati(String mostra){
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("id_utente", loggedUser.optString("id"));
        params.put("valore", mostra);
        RESTClient.doPostRequest(this, WebServices.WS_METHOD_SET_MOSTRA_DATI, params,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // On success the stored user takes the server's version, and loadDati
                        // redraws from it. On error nothing happens, so the box keeps the user's
                        // choice.
                        UserManager.setUserData(ProfiloActivity.this, response.optJSONObject("content"));
                        loadDati();
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                    }
                }
        );
    }


}
