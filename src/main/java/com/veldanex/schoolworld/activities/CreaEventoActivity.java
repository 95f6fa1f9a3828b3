/*
 * Lets the user create or edit a class event or birthday and send it to the web service. The
 * intent carries the category, the class as JSON text and, only when editing, the event as JSON
 * text; an event switches the screen to edit mode, filling the fields and loading its picture. A
 * picture from the camera or gallery is kept in loadedImage, and a date dialog followed by a time
 * dialog fills the shared myCalendar. conferma checks the fields, builds the parameter map and
 * starts SendThread, which posts with or without a JPEG attachment. The response handlers hide the
 * loader, then go back after an edit or open the detail page after a creation.
 */
package com.veldanex.schoolworld.activities;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.veldanex.schoolworld.R;
import com.veldanex.schoolworld.net.RESTClient;
import com.veldanex.schoolworld.net.WebServices;
import com.veldanex.schoolworld.utils.CustomButton;
import com.veldanex.schoolworld.utils.CustomEditText;
import com.veldanex.schoolworld.utils.CustomTextView;
import com.veldanex.schoolworld.utils.CustomTimePickerDialog;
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

/**
 * Implementing the photo loader listener routes camera and gallery results back through
 * onPhotoLoaded and onPhotoLoadError.
 */
public class CreaEventoActivity extends BaseActivity implements FKDevicePhotoLoader.FKDevicePhotoLoaderListener {

    /**
     * Read once in onCreate; only its id is used, sent as id_utente in conferma.
     */
    private JSONObject loggedUser;
    private RoundedImageView uploadedImage;
    private CustomEditText nomeEditText, descrizioneEditText, luogoEditText;
    private CustomTextView dataTextView;
    private CustomButton pubblicaButton;
    private FKDevicePhotoLoader devicePhotoLoader;
    /** Picasso holds its target weakly: this keeps the event's picture loading. */
    private Target immagineTarget;
    /**
     * Picture to upload, or null when there is none; the image menu and SendThread both branch on
     * it, and it is set by a picked photo or by the event's remote picture.
     */
    private Bitmap loadedImage;
    /**
     * idCategoria is expected to be "eventi" or "compleanni" and picks the titles, the hint,
     * mandatoryMessage and the tipo sent; mandatoryMessage is the error text conferma shows when
     * input is missing.
     */
    private String idCategoria, mandatoryMessage;
    /**
     * A non-null evento means edit mode throughout the class; createdEvento holds the server's
     * copy after a successful save and is passed on by goEvento.
     */
    private JSONObject classe, evento, createdEvento;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crea_evento);

        // Only the id of this user is used, as id_utente in conferma.
        this.loggedUser = UserManager.getUserData(this); //Get logged user

        CustomTextView navigatorTitle = (CustomTextView)findViewById(R.id.navigator_title);
        uploadedImage = (RoundedImageView) findViewById(R.id.immagine);
        nomeEditText = (CustomEditText)findViewById(R.id.nome);
        descrizioneEditText = (CustomEditText)findViewById(R.id.descrizione);
        luogoEditText = (CustomEditText)findViewById(R.id.luogo);
        dataTextView = (CustomTextView)findViewById(R.id.data);
        pubblicaButton = (CustomButton)findViewById(R.id.pubblica_button);

        //Recupero l'identificativo della categoria, quindi capisco se devo crearle compleanni o eventi
        idCategoria = getIntent().getStringExtra("categoria");

        // classe is parsed before evento, so a malformed classe string also leaves evento
        // unparsed; a parse failure leaves the field null.
        try //Recupero classe ed evento
        {
            this.classe = new JSONObject(getIntent().getStringExtra("classe"));
            if(getIntent().hasExtra("evento")) //Se è in modifica
            {
                this.evento = new JSONObject(getIntent().getStringExtra("evento"));
            }
        }
        catch(JSONException e) {}

        //A seconda di se sono eventi o compleanni, imposto i vari testi
        if(idCategoria.equals("eventi"))
        {
            // In edit mode the button reads "Modifica" instead of its layout text.
            if(evento!=null)
            {
                navigatorTitle.setText("Modifica evento");
                pubblicaButton.setText("Modifica");
            }
            else {navigatorTitle.setText("Nuovo evento");}
            nomeEditText.setHint("Titolo evento");
            // Shown by conferma when the title, description, place or date is missing.
            mandatoryMessage = "Inserire titolo, descrizione, luogo e data";
        }
        else if(idCategoria.equals("compleanni"))
        {
            if(evento!=null)
            {
                navigatorTitle.setText("Modifica compleanno");
                pubblicaButton.setText("Modifica");
            }
            else {navigatorTitle.setText("Nuovo compleanno");}
            nomeEditText.setHint("Nome festeggiato/a");
            mandatoryMessage = "Inserire nome festeggiato/a, descrizione, luogo e data";
        }

        // initFields needs the views bound and evento parsed, so it runs last in onCreate.
        if(evento!=null) //Siamo in modifica, bisogna fillare i campi
        {
            initFields();
        }
    }

    private void initFields()
    {
        // optString returns an empty string for a missing key, so absent fields leave the inputs
        // blank.
        nomeEditText.setText(evento.optString("titolo"));
        descrizioneEditText.setText(evento.optString("descrizione"));
        luogoEditText.setText(evento.optString("luogo"));

        // Joins the date and time as "yyyy-MM-dd HH:mm:ss"; for example an ora of "18:30:00" ends
        // the label with "alle 18:30".
        String data = evento.optString("data")+" "+evento.optString("ora");
        SimpleDateFormat stringFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ITALIAN);
        SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy 'alle' HH:mm", Locale.ITALIAN);

        // myCalendar is created before parsing, so if parsing fails it still holds the current
        // time and conferma treats the date as filled.
        myCalendar = Calendar.getInstance();
        try {
            dataTextView.setText(formatter.format(stringFormat.parse(data)));
            myCalendar.setTime(stringFormat.parse(data)); //Inizializzo il calendar con la data già presente
        } catch (Exception e) { }

        // The value of "immagine" is loaded as an image address; only an event with a non-null
        // picture triggers the load.
        if(!evento.isNull("immagine") && evento.optString("immagine")!=null) //L'evento ha l'immagine, la carico
        {
            // The Target is kept in a field while it loads; loadedImage is set here so that
            // "Rimuovi" and the upload see the remote picture too.
            Picasso.with(CreaEventoActivity.this).load(evento.optString("immagine")).into(immagineTarget = new Target() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                    loadedImage = bitmap;
                    uploadedImage.setImageBitmap(bitmap);
                }

                @Override
                public void onBitmapFailed(Drawable errorDrawable) {

                }

                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {

                }
            });
        }

    }

    //Azione back
    public void goBack(View v)
    {
        onBackPressed();
    }

    //Caricamento immagine (selezioni scatta immagine/gallery/rimuovi)
    public void caricaImmagine(View v)
    {
        // "Rimuovi" is offered only when a picture is present, so index 2 can only be chosen then.
        String[] menu;
        if(loadedImage==null)
        {
            menu = new String[]{"Scatta", "Carica"};
        }
        else
        {
            menu = new String[]{"Scatta", "Carica", "Rimuovi"};
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setItems(menu, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if(which==0) //Scatta
                {
                    pictureFromShot();
                }
                else if(which==1) //Carica da gallery
                {
                    pictureFromGallery();
                }
                else if(which==2) //Rimuovi
                {
                    removePicture();
                }
            }
        });
        // A null listener lets "Annulla" just close the dialog.
        builder.setNegativeButton("Annulla",null);
        builder.create().show();
    }
    private void pictureFromShot() //SCATTA
    {
        // Each action replaces the loader field, so onActivityResult forwards the result to the
        // loader that started it.
        devicePhotoLoader = new FKDevicePhotoLoader(this, this);
        devicePhotoLoader.startTakePhoto(1024, 768);
    }
    private void pictureFromGallery() //GALLERY
    {
        devicePhotoLoader = new FKDevicePhotoLoader(this, this);
        devicePhotoLoader.startPhotoFromGallery(1024, 768);
    }
    private void removePicture() //RIMUOVI
    {
        // Clearing loadedImage makes the next save send no attachment and removes "Rimuovi" from
        // the menu.
        loadedImage = null;
        uploadedImage.setImageResource(R.drawable.default_image_rounded);
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) //Gestisco il ritorno del caricamento immagine
    {
        // devicePhotoLoader is set by the photo actions; an activity recreated while the camera or
        // gallery was open gets a new one for the result.
        if (devicePhotoLoader == null)
            devicePhotoLoader = new FKDevicePhotoLoader(this, this);
        // The loader decodes the result and calls back onPhotoLoaded or onPhotoLoadError on this
        // activity.
        devicePhotoLoader.onActivityResult(requestCode, resultCode, data);
    }
    @Override
    public void onPhotoLoaded(FKDevicePhotoLoader loader, Bitmap bitmap)
    {
        // Replaces any earlier picture, including one loaded from the event being edited.
        this.loadedImage = bitmap;
        uploadedImage.setImageBitmap(bitmap);
    }
    /**
     * A failed load keeps the previous picture and loadedImage unchanged.
     */
    @Override
    public void onPhotoLoadError(FKDevicePhotoLoader loader) {}

    //Apre il calendario
    public void openCalendar(View v)
    {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // getCurrentFocus() returns null when no view holds focus; the keyboard is then closed.
        View focused = getCurrentFocus();
        if (focused != null) {
            imm.hideSoftInputFromWindow(focused.getWindowToken(), 0);
        }

        Calendar t = Calendar.getInstance();
        // t then points to myCalendar itself, so the dialog opens on the last chosen or loaded
        // date, otherwise on today.
        if(myCalendar!=null) {t = myCalendar;}
        DatePickerDialog dateDialog = new DatePickerDialog(this, date, t.get(Calendar.YEAR), t.get(Calendar.MONTH), t.get(Calendar.DAY_OF_MONTH));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // The earliest selectable moment is one second before now, which blocks past days
            // while keeping today selectable.
            dateDialog.getDatePicker().setMinDate(Calendar.getInstance().getTimeInMillis() - 1000);
        }
        dateDialog.show();
    }
    /**
     * Null until a date is picked or an event is loaded; shared by the date and time listeners,
     * updateLabel, showTimePicker and conferma, where null means no date was chosen.
     */
    private Calendar myCalendar = null;
    /**
     * Stores the picked day in myCalendar and chains to the time dialog.
     */
    private DatePickerDialog.OnDateSetListener date = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
        {
            if(myCalendar==null) //Inizializzo il calendar se è la prima volta che uso il DatePicker
            {
                myCalendar = Calendar.getInstance();
            }
            // Only year, month and day change here; hour and minute keep their earlier value, the
            // loaded time or the moment the calendar was created.
            myCalendar.set(Calendar.YEAR, year);
            myCalendar.set(Calendar.MONTH, monthOfYear);
            myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

            // The date is stored either way, but the label update and time dialog follow only
            // while the picker view is shown.
            if(view.isShown()) //E' stata selezionata una data, quindi apro il TimePicker
            {
                updateLabel();
                showTimePicker();
            }
        }
    };
    public void showTimePicker()
    {
        // Reads myCalendar without a null check; onDateSet sets it before calling this, so the
        // dialog opens on its hour and minute.
        int h = myCalendar.get(Calendar.HOUR_OF_DAY);
        CustomTimePickerDialog timeDialog = new CustomTimePickerDialog(CreaEventoActivity.this, time, h, myCalendar.get(Calendar.MINUTE), true, 30);
        timeDialog.show();
    }
    /**
     * Completes the chosen moment by writing hour and minute into myCalendar, then refreshes the
     * label.
     */
    private TimePickerDialog.OnTimeSetListener time = new TimePickerDialog.OnTimeSetListener() {
        @Override
        public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute)
        {
            myCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
            myCalendar.set(Calendar.MINUTE, minute);

            updateLabel();
        }
    };
    /**
     * Formats myCalendar in Italian style, for example 18:30 on the fifth of a month shows as
     * "05/..." followed by "alle 18:30".
     */
    private void updateLabel() //Aggiorna il campo di testo con la data selezionata
    {
        String myFormat = "dd/MM/yyyy 'alle' HH:mm";
        SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.ITALIAN);
        dataTextView.setText(sdf.format(myCalendar.getTime()));
    }

    //Azione conferma
    public void conferma(View v)
    {
        String titolo = nomeEditText.getText().toString().trim();
        String descrizione = descrizioneEditText.getText().toString().trim();
        String luogo = luogoEditText.getText().toString().trim();

        // Fields are trimmed first, so input made only of spaces counts as empty; a null
        // myCalendar means no date was ever set.
        if(titolo.length()==0 || descrizione.length()==0 || luogo.length()==0 || myCalendar==null)
        {
            DialogUtils.getInstance().showGenericErrorDialogWithMessage(this, mandatoryMessage);
        }
        else
        {
            //Estraggo data e ora selezionati
            SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd", Locale.ITALIAN);
            // The server gets date and time separately, for example "yyyy-MM-dd" and "18:30";
            // seconds are dropped.
            String data = dateFormatter.format(myCalendar.getTime());
            SimpleDateFormat dateFormatter1 = new SimpleDateFormat("HH:mm", Locale.ITALIAN);
            String ora = dateFormatter1.format(myCalendar.getTime());

            //Recupero id utente loggato e classe (se modifica recupero anche idEvento)
            HashMap<String, String> map = new HashMap<>();
            map.put("id_utente", loggedUser.optString("id"));
            map.put("id_classe", classe.optString("id"));
            // Maps the category "eventi" to "evento" and any other value to "compleanno".
            map.put("tipo", idCategoria.equals("eventi")?"evento":"compleanno");
            map.put("titolo", titolo);
            map.put("descrizione", descrizione);
            map.put("luogo", luogo);
            map.put("data", data);
            map.put("ora", ora);
            // The same request serves both cases; id_evento is sent only when editing.
            if(evento!=null) {map.put("id_evento", evento.optString("id"));}

            // The loader stays up until onCreationResponse or onCreationError hides it.
            DialogUtils.getInstance().showLoader(this);
            (new SendThread(map)).start(); //Creo il thread che invia i dati al WS
        }
    }
    //Thread che fa partire la richiesta di creazione evento/compleanno
    private class SendThread extends Thread
    {
        private HashMap<String, String> map;

        public SendThread(HashMap<String, String> map)
        {
            this.map=map;
        }

        @Override
        public void run() //Chiamo il WS di creazione evento
        {
            // loadedImage is read when the thread runs, not when conferma was pressed.
            if(loadedImage!=null) //Ho caricato un'immagine, uso la richiesta con allegato
            {
                ArrayList<Map<String, Object>> files = new ArrayList<>();
                Map<String, Object> file = new HashMap<>();
                file.put("name", "picture");
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                // The bitmap is encoded as JPEG at quality 80 into memory and the stream itself is
                // handed to the client under "file".
                loadedImage.compress(Bitmap.CompressFormat.JPEG, 80, bos);
                file.put("file", bos);
                file.put("type", "image/jpeg");
                // The current time in milliseconds makes each upload's file name distinct, for
                // example picture_1700000000000.jpg.
                file.put("filename", "picture_"+System.currentTimeMillis()+".jpg");
                files.add(file);
                // Both branches call the same endpoint and the same handlers, differing only in
                // the attached picture.
                RESTClient.doPostRequestWithAttachments(CreaEventoActivity.this, WebServices.WS_METHOD_EVENTI_CARICA, map, files, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response)
                    {
                        onCreationResponse(response);
                    }
                }, new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error)
                    {
                        onCreationError();
                    }
                });
            }
            else //Non ho caricato immagini, uso la richiesta senza allegato
            {
                RESTClient.doPostRequest(CreaEventoActivity.this, WebServices.WS_METHOD_EVENTI_CARICA, map, new Response.Listener<JSONObject>()
                {
                    @Override
                    public void onResponse(JSONObject response)
                    {
                        onCreationResponse(response);
                    }
                }, new Response.ErrorListener()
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
    private void onCreationResponse(JSONObject response) //Ritorno creazione da parte del WS
    {
        DialogUtils.getInstance().hideLoader();

        // Only a result of 1 counts as success; a missing result reads as 0 and shows the generic
        // error.
        if(response.optInt("result")==1) //Esito positivo
        {
            // optJSONObject returns null when "content" is missing or not an object.
            createdEvento = response.optJSONObject("content"); //Recupero i dati dell'evento creato

            if(evento!=null) //Modifica effettuata con successo
            {
                DialogUtils.getInstance().showGenericMessageWithTitle(this, "Successo", "Modifica effettuata con successo.", new AlertDialog.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int pos)
                    {
                        // goBack ignores its view argument, so null is enough here.
                        goBack(null);
                    }
                });
            }
            else //Creazione effettuata con successo, apro la pagina di dettaglio evento
            {
                DialogUtils.getInstance().showGenericMessageWithTitle(this, "Successo", "Creazione effettuata con successo.", new AlertDialog.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int pos)
                    {
                        goEvento();
                    }
                });
            }
        }
        else //Esito negativo
        {
            DialogUtils.getInstance().showGenericErrorDialog(this);
        }
    }
    private void goEvento() //Apro la pagina di dettaglio evento appena creato
    {
        // Passes the category, the created event and the class as JSON strings, the same extras
        // this screen reads.
        Intent goDetail = new Intent(this, DettaglioEventoActivity.class);
        goDetail.putExtra("categoria", idCategoria);
        goDetail.putExtra("evento", createdEvento.toString());
        goDetail.putExtra("classe", classe.toString());
        startActivity(goDetail);
        // Finishing removes the form from the back stack, so back from the detail page does not
        // return to it.
        this.finish();
    }
    private void onCreationError() //Ritorno errore da parte del WS
    {
        // Hides the loader before the error dialog, so the form can be sent again.
        DialogUtils.getInstance().hideLoader();
        DialogUtils.getInstance().showGenericErrorDialog(this);
    }
}
