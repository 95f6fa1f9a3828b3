/*
 * Creates a discussion for a class, or edits one, and posts it to the forum endpoint. onCreate
 * reads the class and, if present, the discussion to edit from intent extras, filling the fields
 * and the current picture. The picture from the camera, the gallery or that download is kept in
 * loadedImage. conferma checks title and text, then SendThread sends the form, with the picture as
 * a JPEG part when one is set. onCreationResponse then either returns to the previous screen after
 * an edit or opens the new discussion's detail.
 */
package com.veldanex.schoolworld.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.veldanex.schoolworld.R;
import com.veldanex.schoolworld.net.RESTClient;
import com.veldanex.schoolworld.net.WebServices;
import com.veldanex.schoolworld.utils.CustomButton;
import com.veldanex.schoolworld.utils.CustomEditText;
import com.veldanex.schoolworld.utils.CustomTextView;
import com.veldanex.schoolworld.utils.DialogUtils;
import com.veldanex.schoolworld.utils.FKDevicePhotoLoader;
import com.veldanex.schoolworld.utils.UserManager;
import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen that creates a forum discussion of a class, or edits one when the intent carries a
 * "discussione" extra: title, text and an optional picture.
 */
public class CreaDiscussioneActivity extends BaseActivity implements FKDevicePhotoLoader.FKDevicePhotoLoaderListener
{
    private CustomEditText titoloEditText;
    private CustomEditText testoEditText;
    private RoundedImageView uploadedImage;
    /**
     * The discussion being edited; null means the screen creates a new one, and every choice
     * between the two modes tests this.
     */
    private JSONObject discussione;
    private JSONObject loggedUser;
    private JSONObject classe;

    private FKDevicePhotoLoader devicePhotoLoader;
    /**
     * The picture to upload; null means no file part is sent. The download, the photo loader and
     * "Rimuovi" all change it.
     */
    private Bitmap loadedImage;
    /**
     * The discussion from a successful reply's "content", read by goDiscussione.
     */
    private JSONObject createdDiscussione;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crea_discussione);

        loggedUser = UserManager.getUserData(this);

        CustomTextView navigatorTitle = (CustomTextView) findViewById(R.id.navigator_title);
        uploadedImage = (RoundedImageView) findViewById(R.id.immagine);
        titoloEditText = (CustomEditText) findViewById(R.id.nome);
        testoEditText = (CustomEditText) findViewById(R.id.descrizione);
        CustomButton pubblicaButton = (CustomButton) findViewById(R.id.pubblica_button);

        try
        {
            // The class is needed in both modes: its id goes with the form, and goDiscussione
            // passes it on.
            classe = new JSONObject(getIntent().getStringExtra("classe"));
            if(getIntent().hasExtra("discussione")) discussione = new JSONObject(getIntent().getStringExtra("discussione"));
        }
        catch(JSONException e)
        {
        }

        // Edit mode relabels the title and the button and prefills the fields from the discussion.
        if(discussione!=null)
        {
            navigatorTitle.setText("Modifica discussione");
            pubblicaButton.setText("Modifica");
            initFields();
        }
        else
        {
            navigatorTitle.setText("Nuova discussione");
        }
    }

    private void initFields()
    {
        titoloEditText.setText(discussione.optString("titolo"));
        testoEditText.setText(discussione.optString("testo"));
        // As in the other editors, the current picture is downloaded and sent again on save.
        if(!discussione.isNull("immagine") && discussione.optString("immagine")!=null)
        {
            // If the download fails, loadedImage stays null, so the edit is then saved without a
            // picture part.
            Picasso.with(this).load(discussione.optString("immagine")).into(new Target()
            {
                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom loadedFrom)
                {
                    loadedImage = bitmap;
                    uploadedImage.setImageBitmap(bitmap);
                }

                @Override
                public void onBitmapFailed(Drawable errorDrawable)
                {
                }

                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable)
                {
                }
            });
        }
    }

    public void goBack(View v)
    {
        onBackPressed();
    }

    public void caricaImmagine(View v)
    {
        // "Rimuovi" is offered only when a picture is set, so which is 2 only then.
        String[] menu = loadedImage == null ? new String[]{"Scatta", "Carica"} : new String[]{"Scatta", "Carica", "Rimuovi"};
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
        builder.setItems(menu, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                if (which == 0)
                {
                    // Each choice makes a new loader and keeps it in devicePhotoLoader, so
                    // onActivityResult can hand it the result.
                    devicePhotoLoader = new FKDevicePhotoLoader(CreaDiscussioneActivity.this, CreaDiscussioneActivity.this);
                    devicePhotoLoader.startTakePhoto(1024, 768);
                }
                else if (which == 1)
                {
                    devicePhotoLoader = new FKDevicePhotoLoader(CreaDiscussioneActivity.this, CreaDiscussioneActivity.this);
                    devicePhotoLoader.startPhotoFromGallery(1024, 768);
                }
                else if (which == 2)
                {
                    // Removing drops the picture to upload and shows the default image.
                    loadedImage = null;
                    uploadedImage.setImageResource(R.drawable.default_image_rounded);
                }
            }
        });
        builder.setNegativeButton("Annulla", null);
        builder.create().show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Camera and gallery results come back here and go to the loader made in caricaImmagine,
        // which then calls onPhotoLoaded or onPhotoLoadError.
        devicePhotoLoader.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onPhotoLoaded(FKDevicePhotoLoader loader, Bitmap bmp)
    {
        // A new photo replaces any earlier or downloaded picture.
        loadedImage = bmp;
        uploadedImage.setImageBitmap(loadedImage);
    }

    @Override
    public void onPhotoLoadError(FKDevicePhotoLoader loader)
    {
    }

    public void conferma(View v)
    {
        String titolo = titoloEditText.getText().toString().trim();
        String testo = testoEditText.getText().toString().trim();
        // Input of only spaces is empty after trim, so a title of "  " stops the request with an
        // error.
        if(titolo.length()==0 || testo.length()==0)
        {
            DialogUtils.getInstance().showGenericErrorDialogWithMessage(this, "I campi titolo e testo sono obbligatori");
            return;
        }

        // These are the form fields for the forum endpoint; the ids are read as text from the
        // logged user and class JSON.
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("id_utente", loggedUser.optString("id"));
        map.put("id_classe", classe.optString("id"));
        map.put("titolo", titolo);
        map.put("testo", testo);
        if(discussione!=null)
        {
            // With "id_discussione" the same endpoint updates instead of creating.
            map.put("id_discussione", discussione.optString("id"));
        }

        DialogUtils.getInstance().showLoader(this);
        // The JPEG compression runs off the UI thread, as in the other editors.
        new SendThread(map).start();
    }

    private void onCreationResponse(JSONObject response)
    {
        DialogUtils.getInstance().hideLoader();
        // Only a result of 1 counts as success; any other value, or a missing key, shows the
        // generic error.
        if(response.optInt("result")==1)
        {
            createdDiscussione = response.optJSONObject("content");
            String message = discussione!=null ? "Modifica effettuata con successo." : "Creazione effettuata con successo.";
            DialogUtils.getInstance().showGenericMessageWithTitle(this, "Successo", message, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // After an edit the user goes back to the previous screen; after a creation
                    // the new discussion opens.
                    if(discussione!=null)
                    {
                        goBack(null);
                    }
                    else
                    {
                        goDiscussione();
                    }
                }
            });
        }
        else
        {
            DialogUtils.getInstance().showGenericErrorDialog(this);
        }
    }

    private void goDiscussione()
    {
        Intent goDetail = new Intent(this, DettaglioForumActivity.class);
        goDetail.putExtra("discussione", createdDiscussione.toString());
        goDetail.putExtra("classe", classe.toString());
        // Finishing first takes the editor off the back stack, so pressing back from the detail
        // skips it.
        finish();
        startActivity(goDetail);
    }

    /**
     * A request error hides the loader and shows the same generic error as a rejected reply.
     */
    private void onCreationError()
    {
        DialogUtils.getInstance().hideLoader();
        DialogUtils.getInstance().showGenericErrorDialog(this);
    }

    private class SendThread extends Thread
    {
        /**
         * The form fields, built by conferma on the UI thread.
         */
        private HashMap<String, String> map;

        public SendThread(HashMap<String, String> map)
        {
            this.map = map;
        }

        @Override
        public void run()
        {
            Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>()
            {
                @Override
                public void onResponse(JSONObject response)
                {
                    onCreationResponse(response);
                }
            };
            Response.ErrorListener errorListener = new Response.ErrorListener()
            {
                @Override
                public void onErrorResponse(VolleyError error)
                {
                    onCreationError();
                }
            };
            // With a picture the request goes out as a post with one attachment; without one, as a
            // plain post of the same fields.
            if (loadedImage != null)
            {
                ArrayList<Map<String, Object>> files = new ArrayList<Map<String, Object>>();
                Map<String, Object> imageMap = new HashMap<String, Object>();
                imageMap.put("name", "picture");
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                // The picture is compressed as JPEG at quality 80, and the stream itself, not a
                // byte array, goes under "file".
                loadedImage.compress(Bitmap.CompressFormat.JPEG, 80, stream);
                imageMap.put("file", stream);
                imageMap.put("type", "image/jpeg");
                // The filename is "picture_" followed by the current time in milliseconds, so
                // uploads made at different moments get different names.
                imageMap.put("filename", "picture_" + System.currentTimeMillis() + ".jpg");
                files.add(imageMap);
                RESTClient.doPostRequestWithAttachments(CreaDiscussioneActivity.this, WebServices.WS_METHOD_FORUM_CARICA, map, files, listener, errorListener);
            }
            else
            {
                RESTClient.doPostRequest(CreaDiscussioneActivity.this, WebServices.WS_METHOD_FORUM_CARICA, map, listener, errorListener);
            }
        }
    }
}
