/*
 * Lets the user create a gift for a class, or edit one, with a title, description, date and
 * optional picture. It then sends the data to the server. The intent extras decide the mode: a
 * "regalo" extra means editing and fills the fields from it, while an "evento" extra only prefills
 * the title and date. The picture comes from FKDevicePhotoLoader, or from Picasso when editing,
 * and the date comes from a DatePickerDialog. Two fields carry the state: a null myCalendar means
 * no date yet and a null loadedImage means no picture. conferma validates the fields, builds the
 * parameter map and hands it to SendThread, which posts it with or without a JPEG attachment. The
 * response handlers then go back or open the detail screen.
 */
package com.veldanex.schoolworld.activities;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.veldanex.schoolworld.R;
import com.veldanex.schoolworld.net.RESTClient;
import com.veldanex.schoolworld.net.WebServices;
import com.veldanex.schoolworld.utils.CustomEditText;
import com.veldanex.schoolworld.utils.CustomTextView;
import com.veldanex.schoolworld.utils.DialogUtils;
import com.veldanex.schoolworld.utils.FKDevicePhotoLoader;
import com.veldanex.schoolworld.utils.UserManager;
import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CreaRegaloActivity extends BaseActivity implements FKDevicePhotoLoader.FKDevicePhotoLoaderListener
{
    private CustomTextView dataTextView;
    private CustomEditText nomeEditText;
    private CustomEditText descrizioneEditText;
    private RoundedImageView uploadedImage;
    private Button pubblicaButton;
    /**
     * Set only when editing. Its presence changes the titles, fills the fields in initFields and
     * adds id_regalo to the request.
     */
    private JSONObject regalo;
    /**
     * Optional event the gift belongs to. It prefills title and date when not editing, and its id
     * is always sent as id_evento when present.
     */
    private JSONObject evento;
    private JSONObject loggedUser;
    private JSONObject classe;
    /**
     * Shown by conferma when title, description or date is missing.
     */
    private String mandatoryMessage;
    private String idCategoria;

    /**
     * Null means no date has been chosen or parsed, and conferma refuses to send while it is null.
     */
    private Calendar myCalendar = null;

    private FKDevicePhotoLoader devicePhotoLoader;
    /**
     * Picture to upload. Null makes SendThread use the request without attachments and makes
     * caricaImmagine omit the "Rimuovi" option.
     */
    private Bitmap loadedImage;
    /**
     * The "content" object of a successful response, read by goEvento to open the new gift.
     */
    private JSONObject createdRegalo;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crea_regalo);


        // prende i dati dello user collegato
        loggedUser = UserManager.getUserData(this);


        CustomTextView navigatorTitle = (CustomTextView) findViewById(R.id.navigator_title);
        uploadedImage = (RoundedImageView) findViewById(R.id.immagine);
        nomeEditText = (CustomEditText) findViewById(R.id.nome);
        descrizioneEditText = (CustomEditText) findViewById(R.id.descrizione);
        dataTextView = (CustomTextView) findViewById(R.id.data);
        pubblicaButton = (Button) findViewById(R.id.pubblica_button);

        // Not used here except to pass it on to the detail screen after creation.
        idCategoria = getIntent().getStringExtra("categoria");
        // The extras are parsed in order, so a JSON error in "classe" skips parsing "regalo" and
        // "evento" as well; errors are swallowed.
        try
        {
            classe = new JSONObject(getIntent().getStringExtra("classe"));
            if(getIntent().hasExtra("regalo")) regalo = new JSONObject(getIntent().getStringExtra("regalo"));
            if(getIntent().hasExtra("evento")) evento = new JSONObject(getIntent().getStringExtra("evento"));
        }
        catch(JSONException e)
        {
        }

        if(regalo!=null)
        {
            navigatorTitle.setText("Modifica regalo");
            pubblicaButton.setText("Modifica");
        }
        else
        {
            navigatorTitle.setText("Nuovo regalo");
        }

        nomeEditText.setHint("Titolo");
        mandatoryMessage = "I campi titolo, descrizione e data sono obbligatori";

        // When both extras are present, the fields come from the gift being edited, but id_evento
        // is still sent by conferma.
        if(regalo!=null)
        {
            initFields();
        }
        else if(evento!=null)
        {
            // For an event titled "Gita" the title becomes "Regalo per Gita"; the user can still
            // change it.
            nomeEditText.setText("Regalo per " + evento.optString("titolo"));
            String data = evento.optString("data");
            // The server format year-month-day is reparsed and shown as day/month/year with
            // slashes, the same format updateLabel uses.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.ITALIAN);
            SimpleDateFormat sdf2 = new SimpleDateFormat("dd/MM/yyyy", Locale.ITALIAN);
            // The calendar is created before parsing. If the event date fails to parse, it is
            // dropped again, so the mandatory date check asks the user for one.
            myCalendar = Calendar.getInstance();
            try
            {
                dataTextView.setText(sdf2.format(sdf.parse(data)));
                myCalendar.setTime(sdf.parse(data));
            }
            catch (Exception e)
            {
                myCalendar = null;
            }
        }
    }

    /**
     * Fills the form from the gift being edited. The date is parsed twice, once for the label and
     * once for myCalendar.
     */
    private void initFields()
    {
        nomeEditText.setText(regalo.optString("titolo"));
        descrizioneEditText.setText(regalo.optString("descrizione"));
        String data = regalo.optString("data");
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.ITALIAN);
        SimpleDateFormat sdf2 = new SimpleDateFormat("dd/MM/yyyy", Locale.ITALIAN);
        // As in onCreate, an unparsable or missing date leaves myCalendar null, so the user is
        // asked for one.
        myCalendar = Calendar.getInstance();
        try
        {
            dataTextView.setText(sdf2.format(sdf.parse(data)));
            myCalendar.setTime(sdf.parse(data));
        }
        catch (Exception e)
        {
            myCalendar = null;
        }
        // Skips both a missing key and a JSON null. The download is asynchronous, so the picture
        // may arrive after the form is shown.
        if(!regalo.isNull("immagine") && regalo.optString("immagine")!=null)
        {
            Picasso.with(this).load(regalo.optString("immagine")).into(new Target()
            {
                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom loadedFrom)
                {
                    // Storing the downloaded bitmap means a later save uploads it again as the
                    // attachment and makes "Rimuovi" available.
                    loadedImage = bitmap;
                    uploadedImage.setImageBitmap(bitmap);
                }

                @Override
                public void onBitmapFailed(Drawable errorDrawable)
                {
                    /* Do nothing */
                }

                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable)
                {
                    /* Do nothing */
                }
            });
        }
    }

    public void goBack(View v)
    {
        onBackPressed();
    }

    /**
     * Menu indexes map to actions by position: 0 takes a photo, 1 picks from the gallery, and 2
     * removes, which exists only when a picture is loaded.
     */
    public void caricaImmagine(View v)
    {
        String[] menu = null;
        if(loadedImage == null)
        {
            menu = new String[]{"Scatta", "Carica"};
        }
        else
        {
            menu = new String[]{"Scatta", "Carica", "Rimuovi"};
        }

        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
        builder.setItems(menu, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                if (which == 0)
                {
                    pictureFromShot();
                }
                else if (which == 1)
                {
                    pictureFromGallery();
                }
                else if(which == 2)
                {
                    removePicture();
                }
            }
        });
        builder.setNegativeButton("Annulla", null);
        builder.create().show();
    }

    private void pictureFromShot()
    {
        // A new loader per request. Its result returns through onActivityResult and then
        // onPhotoLoaded or onPhotoLoadError.
        devicePhotoLoader = new FKDevicePhotoLoader(this, this);
        // The same 1024 by 768 values are passed for camera and gallery.
        devicePhotoLoader.startTakePhoto(1024, 768);
    }

    private void pictureFromGallery()
    {
        devicePhotoLoader = new FKDevicePhotoLoader(this, this);
        devicePhotoLoader.startPhotoFromGallery(1024, 768);
    }

    private void removePicture()
    {
        // With loadedImage cleared, the next send carries no attachment.
        loadedImage = null;
        uploadedImage.setImageResource(R.drawable.default_image_rounded);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // This runs only after the loader started an external activity; an activity recreated
        // meanwhile gets a new loader for the result.
        if (devicePhotoLoader == null)
            devicePhotoLoader = new FKDevicePhotoLoader(this, this);
        devicePhotoLoader.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onPhotoLoaded(FKDevicePhotoLoader loader, Bitmap bmp)
    {
        // Replaces any previous picture, including one downloaded when editing.
        loadedImage = bmp;
        uploadedImage.setImageBitmap(loadedImage);
    }

    @Override
    public void onPhotoLoadError(FKDevicePhotoLoader loader) {
        // qualche errore nel caricamento dell'immagine
    }


    /**
     * Hides the keyboard first, then opens the picker on the chosen date or on today when none is
     * set.
     */
    public void openCalendar(View v)
    {
        // nasconde la tastiera se aperta
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        View focused = getCurrentFocus();
        if (focused != null) {
            imm.hideSoftInputFromWindow(focused.getWindowToken(), 0);
        }
        Calendar t = Calendar.getInstance();
        if (myCalendar != null) {
            t = myCalendar;
        }
        // apre il calendar
        DatePickerDialog dateDialog = new DatePickerDialog(this, date, t.get(Calendar.YEAR), t.get(Calendar.MONTH), t.get(Calendar.DAY_OF_MONTH));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
            // Subtracting one second from now keeps today selectable while disabling past days; on
            // older API levels no limit is set.
            dateDialog.getDatePicker().setMinDate(Calendar.getInstance().getTimeInMillis() - 1000);
        }
        dateDialog.show();
    }

    private DatePickerDialog.OnDateSetListener date = new DatePickerDialog.OnDateSetListener() {

        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
        {
            // The first pick creates the calendar, which also satisfies the date check in
            // conferma.
            if(myCalendar == null) myCalendar = Calendar.getInstance();
            myCalendar.set(Calendar.YEAR, year);
            myCalendar.set(Calendar.MONTH, monthOfYear);
            myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

            // Only the date part reaches the server, because conferma formats it as
            // year-month-day.
            myCalendar.set(Calendar.HOUR, 0);
            myCalendar.set(Calendar.MINUTE, 0);
            updateLabel();
        }
    };

    private void updateLabel()
    {
        String myFormat = "dd/MM/yyyy";
        SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.ITALIAN);
        dataTextView.setText(sdf.format(myCalendar.getTime()));
    }

    /**
     * Title and description are trimmed, so whitespace-only input counts as empty.
     */
    public void conferma(View v)
    {
        String titolo = nomeEditText.getText().toString().trim();
        String descrizione = descrizioneEditText.getText().toString().trim();
        if(titolo.length()==0 || descrizione.length()==0 || myCalendar==null)
        {
            DialogUtils.getInstance().showGenericErrorDialogWithMessage(this, mandatoryMessage);
            return;
        }

        // For a date picked as day/month/year, the value sent is year-month-day, the format the
        // fields were parsed from.
        SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd", Locale.ITALIAN);
        String data = dateFormatter.format(myCalendar.getTime());


        HashMap<String, String> map = new HashMap<String, String>();
        map.put("id_utente", loggedUser.optString("id"));
        map.put("id_classe", classe.optString("id"));
        map.put("titolo", titolo);
        map.put("descrizione", descrizione);
        map.put("data", data);

        if(regalo!=null)
        {
            // Sent only in edit mode, together with all the other fields.
            map.put("id_regalo", regalo.optString("id"));
        }
        if(evento!=null)
        {
            map.put("id_evento", evento.optString("id"));
        }

        // The loader stays up until onCreationResponse or onCreationError hides it.
        DialogUtils.getInstance().showLoader(this);
        // The map is handed to a background thread, where the picture is also compressed to JPEG.
        new SendThread(map).start();
    }

    /**
     * A result of 1 counts as success. Editing then closes this screen, while creating opens the
     * detail of the new gift.
     */
    private void onCreationResponse(JSONObject response)
    {
        DialogUtils.getInstance().hideLoader();
        if(response.optInt("result")==1)
        {
            createdRegalo = response.optJSONObject("content");
            if(regalo!=null)
            {
                DialogUtils.getInstance().showGenericMessageWithTitle(this, "Successo", "Modifica effettuata con successo.", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        goBack(null);
                    }
                });
            }
            else
            {
                DialogUtils.getInstance().showGenericMessageWithTitle(this, "Successo", "Creazione effettuata con successo.", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        goEvento();
                    }
                });
            }
        }
        else
        {
            DialogUtils.getInstance().showGenericErrorDialog(this);
        }
    }

    /**
     * finish comes before startActivity, so pressing back from the detail screen does not return
     * to this form.
     */
    private void goEvento()
    {
        Intent goDetail = new Intent(this, DettaglioRegaloActivity.class);
        goDetail.putExtra("categoria", idCategoria);
        goDetail.putExtra("regalo", createdRegalo.toString());
        goDetail.putExtra("classe", classe.toString());

        finish();
        startActivity(goDetail);
    }

    private void onCreationError()
    {
        DialogUtils.getInstance().hideLoader();
        DialogUtils.getInstance().showGenericErrorDialog(this);
    }

    /**
     * Reads loadedImage when run executes, not when conferma was called.
     */
    private class SendThread extends Thread
    {
        private HashMap<String, String> map;
        public SendThread(HashMap<String, String> map)
        {
            this.map = map;
        }
        @Override
        public void run()
        {
            if (loadedImage != null)
            {
                ArrayList<Map<String, Object>> files = new ArrayList<Map<String, Object>>();
                Map<String, Object> imageMap = new HashMap<String, Object>();
                imageMap.put("name", "picture");
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                // JPEG at quality 80 into an in-memory stream, which is passed as the "file"
                // value.
                loadedImage.compress(Bitmap.CompressFormat.JPEG, 80, stream);
                imageMap.put("file", stream);
                imageMap.put("type", "image/jpeg");
                // The current time in milliseconds gives each upload a distinct file name.
                imageMap.put("filename", "picture_" + System.currentTimeMillis() + ".jpg");
                files.add(imageMap);
                RESTClient.doPostRequestWithAttachments(CreaRegaloActivity.this, WebServices.WS_METHOD_REGALI_CARICA, map, files, new com.android.volley.Response.Listener<JSONObject>()
                {
                    @Override
                    public void onResponse(JSONObject response)
                    {
                        onCreationResponse(response);
                    }
                }, new com.android.volley.Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error)
                    {
                        onCreationError();
                    }
                });
            }
            else
            {
                RESTClient.doPostRequest(CreaRegaloActivity.this, WebServices.WS_METHOD_REGALI_CARICA, map, new com.android.volley.Response.Listener<JSONObject>()
                {
                    @Override
                    public void onResponse(JSONObject response)
                    {
                        onCreationResponse(response);
                    }
                }, new com.android.volley.Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error)
                    {
                        onCreationError();
                    }
                });
            }
        }
    }
}
