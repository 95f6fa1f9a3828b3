/*
 * Collects surname, name, birth date, sex and birth town, sends them to a server-side calculation,
 * hands the returned string to a registered listener and closes. The first time the dialog
 * resumes, it fetches the province list into a spinner whose first entry is blank. Choosing a
 * non-blank province fetches that province's towns into a second spinner, which stays disabled
 * until towns arrive. The date field opens a picker and does not accept typing, and the two sex
 * buttons toggle a flag that is shown by fading the unselected button. The calculate button checks
 * that every field is filled, posts the values and, when the result is 1, passes content.cf to the
 * listener.
 */
package com.veldanex.schoolworld.dialogs;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.Spinner;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.veldanex.schoolworld.R;
import com.veldanex.schoolworld.net.RESTClient;
import com.veldanex.schoolworld.net.WebServices;
import com.veldanex.schoolworld.utils.CustomButton;
import com.veldanex.schoolworld.utils.CustomEditText;
import com.veldanex.schoolworld.utils.DialogUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CFDialogFragment extends DialogFragment implements AdapterView.OnItemSelectedListener,
        View.OnClickListener {

    private CustomEditText dataNascitaEditText;
    /**
     * Holds the chosen birth date. It starts at the current date, seeds every picker that opens,
     * and updateLabel formats it into the date field.
     */
    private Calendar myCalendar = Calendar.getInstance();
    private CustomEditText cognomeEditText;
    private CustomEditText nomeEditText;

    /**
     * Prefill values for the surname and name fields, applied in onCreateView only when non-null,
     * so they must be set before the view is created.
     */
    public String nome;
    public String cognome;
    private ImageButton maleButton;
    private ImageButton femaleButton;
    private Spinner provinciaSpinner;
    private Spinner comuneSpinner;
    /**
     * Province and town records in server order. Spinner position p maps to list index p - 1,
     * because position 0 is always the blank entry.
     */
    private ArrayList<JSONObject> province;
    private ArrayList<JSONObject> comuni;
    private CustomButton calcolaButton;
    /**
     * Optional receiver of the calculated string. When it is null the result is dropped, but the
     * dialog still dismisses.
     */
    private CFCalculatedListener listener;

    /**
     * Copies the picked year, zero-based month and day into myCalendar, then rewrites the field
     * text from it.
     */
    DatePickerDialog.OnDateSetListener date = new DatePickerDialog.OnDateSetListener() {

        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear,
                              int dayOfMonth) {
            myCalendar.set(Calendar.YEAR, year);
            myCalendar.set(Calendar.MONTH, monthOfYear);
            myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            updateLabel();
        }

    };

    private AlphaAnimation showAnimation;
    private AlphaAnimation hideAnimation;

    /**
     * Sent as M when true and F when false. It starts true, which matches the female button being
     * dimmed at creation.
     */
    private boolean isMale = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(
                R.layout.dialog_codice_fiscale, container, false);

        dataNascitaEditText = ((CustomEditText) rootView.findViewById(R.id.data_nascita));
        // Returning true consumes every touch, so the field never handles it itself. The picker
        // opens only on ACTION_UP, which gives one picker per tap rather than one on press and one
        // on release.
        dataNascitaEditText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    new DatePickerDialog(getActivity(), date, myCalendar
                            .get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
                            myCalendar.get(Calendar.DAY_OF_MONTH)).show();
                }
                return true;
            }
        });

        // Opens the picker on every focus gain as well, not only on touches.
        dataNascitaEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    new DatePickerDialog(getActivity(), date, myCalendar
                            .get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
                            myCalendar.get(Calendar.DAY_OF_MONTH)).show();
                }
            }
        });

        // A null key listener blocks typed input, so the text can only come from the picker and
        // always has the dd/MM/yyyy form.
        dataNascitaEditText.setKeyListener(null);
        cognomeEditText = ((CustomEditText) rootView.findViewById(R.id.cognome));
        nomeEditText = ((CustomEditText) rootView.findViewById(R.id.nome));

        maleButton = (ImageButton) rootView.findViewById(R.id.maleButton);
        maleButton.setOnClickListener(this);
        femaleButton = (ImageButton) rootView.findViewById(R.id.femaleButton);
        femaleButton.setOnClickListener(this);

        provinciaSpinner = (Spinner) rootView.findViewById(R.id.provincia);
        comuneSpinner = (Spinner) rootView.findViewById(R.id.comune);


        calcolaButton = (CustomButton) rootView.findViewById(R.id.calcola_button);
        calcolaButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickCalcola();
            }
        });

        // Alpha 1 marks the selected sex button and 0.5 the other one. setFillAfter keeps the
        // final alpha after the animation ends instead of snapping back.
        showAnimation = new AlphaAnimation(0.5f, 1f);
        showAnimation.setFillAfter(true);
        hideAnimation = new AlphaAnimation(1f, 0.5f);
        hideAnimation.setFillAfter(true);

        // Male is the default, so only the female button is dimmed at start.
        femaleButton.startAnimation(hideAnimation);

        if (cognome != null) {
            cognomeEditText.setText(cognome);
        }

        if (nome != null) {
            nomeEditText.setText(nome);
        }

        getDialog().setTitle("Calcolo codice fiscale");

        return rootView;
    }

    public void setCFListener(CFCalculatedListener listener) {
        this.listener = listener;
    }

    /**
     * Example: 5 March 2010 in myCalendar becomes 05/03/2010, which is the string later sent as
     * dataNascita.
     */
    private void updateLabel() {
        String myFormat = "dd/MM/yyyy";
        SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.ITALIAN);
        dataNascitaEditText.setText(sdf.format(myCalendar.getTime()));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Stretches the dialog window to fill the screen in both directions each time it resumes.
        WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        getDialog().getWindow().setAttributes((android.view.WindowManager.LayoutParams) params);

        // Provinces load once: coming back to the dialog keeps the choices made.
        if (province == null) {
            // This loader is hidden by initView on success or by the error handler on failure.
            DialogUtils.getInstance().showLoader(getActivity());

            loadProvince();
        }
    }

    /**
     * Posts with no parameters, stores each entry of the content array in province, then builds
     * the spinner. On failure province stays null, so the next onResume tries again.
     */
    private void loadProvince() {

        RESTClient.doPostRequest(getActivity(), WebServices.WS_METHOD_GET_PROVINCE, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        JSONArray arrProvince = response.optJSONArray("content");
                        province = new ArrayList<>();
                        for (int i = 0; i < arrProvince.length(); i++) {
                            province.add(arrProvince.optJSONObject(i));
                        }
                        initView();
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        DialogUtils.getInstance().hideLoader();
                        DialogUtils.getInstance().showGenericErrorDialog(getActivity());
                    }
                });
    }

    private void initView() {
        // One extra slot holds the leading blank entry. For example, three provinces give four
        // labels: blank, then each nomeprovincia value.
        String[] strProvince = new String[province.size() + 1];
        int i = 0;
        strProvince[i++] = "";
        for (JSONObject c : province) {
            strProvince[i++] = c.optString("nomeprovincia");
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_item, strProvince);
        provinciaSpinner.setAdapter(adapter);
        provinciaSpinner.setOnItemSelectedListener(this);

        // Until a province is picked, the town spinner holds a single disabled blank entry, so its
        // position stays 0.
        comuneSpinner.setEnabled(false);
        comuneSpinner.setClickable(false);
        comuneSpinner.setAdapter(new ArrayAdapter(getActivity(), R.layout.spinner_item, new String[]{""}));

        DialogUtils.getInstance().hideLoader();
    }

    /**
     * Sends the selected record's siglaprovincia value as the provincia parameter. A missing
     * content array yields an empty list, which initComuni shows as the disabled blank state.
     */
    private void loadComuniByProvincia(String prov) {
        DialogUtils.getInstance().showLoader(getActivity());
        Map<String, String> params = new HashMap<>();
        params.put("provincia", prov);

        RESTClient.doPostRequest(getActivity(), WebServices.WS_METHOD_COMUNI_BY_PROVINCIA, params,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        JSONArray arr = response.optJSONArray("content");
                        comuni = new ArrayList<>();
                        for (int i = 0; arr != null && i < arr.length(); i++) {
                            comuni.add(arr.optJSONObject(i));
                        }
                        initComuni();
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        DialogUtils.getInstance().hideLoader();
                        DialogUtils.getInstance().showGenericErrorDialog(getActivity());
                    }
                });


    }

    /**
     * With no towns, the spinner returns to one disabled blank entry. Otherwise it lists a blank
     * and then each Comune value, and it is enabled. Either branch hides the loader.
     */
    private void initComuni() {
        if (comuni.size() == 0) {
            comuneSpinner.setEnabled(false);
            comuneSpinner.setClickable(false);
            comuneSpinner.setAdapter(new ArrayAdapter(getActivity(), R.layout.spinner_item, new String[]{""}));
        } else {

            String[] strContent = new String[comuni.size() + 1];
            strContent[0] = "";
            int i = 1;
            for (JSONObject c : comuni) {
                strContent[i++] = c.optString("Comune");
            }

            ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_item, strContent);

            comuneSpinner.setAdapter(adapter);

            comuneSpinner.setEnabled(true);
            comuneSpinner.setClickable(true);
        }
        DialogUtils.getInstance().hideLoader();
    }

    @Override
    public void onClick(View v) {
        // Compares identity with the two stored buttons. These two are the only views that
        // register this listener.
        if (v == maleButton) {
            maleButton.startAnimation(showAnimation);
            femaleButton.startAnimation(hideAnimation);
            isMale = true;
        } else if (v == femaleButton) {
            femaleButton.startAnimation(showAnimation);
            maleButton.startAnimation(hideAnimation);
            isMale = false;
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        if (parent == provinciaSpinner) {
            // Position 0 is the blank entry, and it clears the towns only once a town list has
            // been loaded. For example, position 2 loads the towns of province index 1, the second
            // server record.
            int pos = provinciaSpinner.getSelectedItemPosition();
            if (pos == 0) {
                if (comuni != null) {
                    comuni.clear();
                    initComuni();
                }
            } else {
                loadComuniByProvincia(province.get(pos - 1).optString("siglaprovincia"));
            }
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    /**
     * Blank text and the blank town entry both fail validation. A disabled town spinner stays at
     * position 0, so no request goes out until towns are loaded and one is picked.
     */
    private void onClickCalcola() {

        String cognome = cognomeEditText.getText().toString().trim();
        String nome = nomeEditText.getText().toString().trim();
        String dataNascita = dataNascitaEditText.getText().toString().trim();
        int posComune = comuneSpinner.getSelectedItemPosition();

        if (cognome.length() == 0 || nome.length() == 0 || dataNascita.length() == 0 || posComune == 0) {
            DialogUtils.getInstance().showGenericErrorDialogWithMessage(
                    getActivity(), "Tutti i campi sono obbligatori");
        } else {
            DialogUtils.getInstance().showLoader(getActivity());

            // posComune - 1 skips the blank entry; for example, the first real town at position 1
            // is comuni index 0.
            JSONObject comune = comuni.get(posComune - 1);

            Map<String, String> params = new HashMap<>();
            params.put("nome", nome);
            params.put("cognome", cognome);
            params.put("dataNascita", dataNascita);
            params.put("sesso", isMale ? "M" : "F");
            // The birth place is sent as the town's name from its Comune field.
            params.put("comuneNascita", comune.optString("Comune"));
            RESTClient.doPostRequest(getActivity(), WebServices.WS_METHOD_CALCOLO_CF, params,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            DialogUtils.getInstance().hideLoader();
                            // Only result 1 counts as success. Any other value, including a
                            // missing result that optInt reads as 0, shows the generic error and
                            // keeps the dialog open so the user can try again.
                            if (response.optInt("result") == 1) {
                                String cf = response.optJSONObject("content").optString("cf");
                                if (listener != null) {
                                    listener.onCFCalculated(cf);
                                }
                                // Dismisses whether or not a listener is set.
                                dismiss();
                            } else {
                                DialogUtils.getInstance().showGenericErrorDialog(
                                        getActivity());
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            DialogUtils.getInstance().hideLoader();
                            DialogUtils.getInstance().showGenericErrorDialog(getActivity());
                        }
                    });
        }
    }

    /**
     * Implemented by the caller to receive the content.cf string after a successful calculation.
     */
    public interface CFCalculatedListener {
        void onCFCalculated(String codiceFiscale);
    }

}
