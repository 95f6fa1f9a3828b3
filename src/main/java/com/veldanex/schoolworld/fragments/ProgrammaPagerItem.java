/*
 * Fills one program page from the JSON string passed in the programma argument: the text, the
 * subject title, an optional book box and an optional attachment row. If the string fails to
 * parse, the inflated layout is returned with none of these filled. The attachment row opens its
 * URL through an ACTION_VIEW intent, so another app handles the file.
 */
package com.veldanex.schoolworld.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.veldanex.schoolworld.R;
import com.veldanex.schoolworld.configuration.Configuration;
import com.veldanex.schoolworld.utils.CustomTextView;

import org.json.JSONException;
import org.json.JSONObject;

public class ProgrammaPagerItem extends Fragment {

    private CustomTextView text;
    private CustomTextView materia;
    private CustomTextView textLibro;
    private LinearLayout allegatiContainer;
    /**
     * Parsed once in onCreateView. initProgramma runs only after parsing succeeds.
     */
    private JSONObject programma;
    private LinearLayout boxLibro;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        ViewGroup rootView = (ViewGroup) inflater.inflate(
                R.layout.programma_pager_item, container, false);

        text = (CustomTextView) rootView.findViewById(R.id.text);
        materia = (CustomTextView) rootView.findViewById(R.id.materia);
        allegatiContainer = (LinearLayout) rootView.findViewById(R.id.container_allegati);
        textLibro = (CustomTextView) rootView.findViewById(R.id.text_libro);
        boxLibro = (LinearLayout) rootView.findViewById(R.id.box_libro);

        String datiProgramma = getArguments().getString("programma");

        try {
            programma = new JSONObject(datiProgramma);
            initProgramma();
        } catch (JSONException ignored) {
        }

        return rootView;
    }

    private void initProgramma() {
        text.setText(programma.optString("testo"));

        materia.setText(programma.optString("titolo"));

        // The box is hidden both for a JSON null and for an empty string. isNull is checked first
        // because optString on a JSON null yields the text null, which would otherwise be shown.
        if (programma.isNull("libri_testo") || programma.optString("libri_testo").length() <= 0) {
            boxLibro.setVisibility(View.GONE);
        } else {
            textLibro.setText(programma.optString("libri_testo"));
            boxLibro.setVisibility(View.VISIBLE);
        }

        LayoutInflater inflater = LayoutInflater.from(getContext());
        String keyAllegato = "allegato";
        // At most one attachment row is added, and its label is the fixed text, centred and set in
        // the default typeface.
        if (!programma.isNull(keyAllegato) && programma.optString(keyAllegato).length() > 0) {

            View allegatoView = inflater.inflate(R.layout.allegato_list_item, null);
            allegatoView.setOnClickListener(new OnClickAllegato(programma.optString(keyAllegato)));
            TextView label = (TextView) allegatoView.findViewById(R.id.title);
            label.setText("Scarica allegato");
            label.setGravity(Gravity.CENTER);
            label.setTypeface(Configuration.getDefaultTypeface(getContext()));
            allegatiContainer.addView(allegatoView);
        }

    }

    /**
     * Holds the URL for its own row so the click needs no lookup into the program JSON.
     */
    private class OnClickAllegato implements View.OnClickListener {

        private String allegatoUrl;

        public OnClickAllegato(String url) {
            allegatoUrl = url;
        }

        @Override
        public void onClick(View v) {
            // Uri.parse takes the stored string as it is, and the intent hands it to whichever app
            // handles that kind of link, such as a browser.
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(allegatoUrl));
            startActivity(browserIntent);

        }
    }
}
