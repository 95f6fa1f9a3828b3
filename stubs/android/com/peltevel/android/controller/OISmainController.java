package com.peltevel.android.controller;

import com.peltevel.android.model.OISmodel;

/** Stand-in for the OIS SDK's main controller: before the content it loads the prerolls. */
public class OISmainController {

    private final OISmodel model;

    public OISmainController(OISmodel model) {
        this.model = model;
    }

    public void onBeforeContent() {
        model.loadPrerolls();
    }

    public void onAfterContent() {
    }

    public void checkForMidroll() {
    }
}
