/*
 * Shows one institute as a pager page, with its name and a count badge, and opens the institute
 * screen when tapped. The name, the institute's JSON text and the badge count all come from the
 * fragment arguments. On a tap, the fragment stores the codice_scuola value as the selected
 * institute and then starts the activity with the raw JSON as an extra.
 */
package com.veldanex.schoolworld.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.veldanex.schoolworld.R;
import com.veldanex.schoolworld.activities.IstitutoActivity;
import com.veldanex.schoolworld.configuration.Configuration;
import com.veldanex.schoolworld.utils.CustomTextView;
import com.veldanex.schoolworld.utils.UserManager;
import com.jauker.widget.BadgeView;

import org.json.JSONObject;

public class IstitutoPagerItem extends Fragment implements View.OnClickListener {

    public Activity mainActivity;

    /**
     * Kept from the arguments so that onClick can forward it and parse it.
     */
    private String datiIstituto;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        ViewGroup rootView = (ViewGroup) inflater.inflate(
                R.layout.istituto_pager_item, container, false);

        String nome = getArguments().getString("nome_istituto");
        datiIstituto = getArguments().getString("dati_istituto");
        // Bundle.getInt yields 0 when the key is absent.
        int badgeCount = getArguments().getInt("badge_count");

        CustomTextView nomeTextView = ((CustomTextView) rootView.findViewById(R.id.nome_istituto));
        nomeTextView.setText(nome);

        BadgeView badge = new BadgeView(getContext());
        badge.setTargetView(nomeTextView);
        badge.setBadgeCount(badgeCount);
        // setBackground exists only from API 16 onward, so older devices use
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT < 16) {
            badge.setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.rounded_badge_istituto));
        } else{
            badge.setBackground(getContext().getResources().getDrawable(R.drawable.rounded_badge_istituto));
        }
        badge.setTypeface(Configuration.getBoldTypeface(getContext()));

        rootView.setOnClickListener(this);

        return rootView;
    }

    @Override
    public void onClick(View v) {
        Intent wallIstituto = new Intent(getContext(), IstitutoActivity.class);
        wallIstituto.putExtra("istituto", datiIstituto);

        // If the JSON cannot be parsed, the stored selection is left unchanged, but the activity
        // still starts with the same text.
        try {
            JSONObject istituto = new JSONObject(datiIstituto);
            UserManager.setSelectedIstituto(getContext(), istituto.optString("codice_scuola"));
        } catch (Exception e) {
        }

        startActivity(wallIstituto);
    }
}
