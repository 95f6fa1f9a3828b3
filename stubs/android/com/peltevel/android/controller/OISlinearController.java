package com.peltevel.android.controller;

import com.peltevel.android.model.OISmodel;

/** Stand-in for the OIS SDK's linear-ad controller: skipping stops the playing ad. */
public class OISlinearController {

    private final OISmodel model;

    public OISlinearController(OISmodel model) {
        this.model = model;
    }

    public void skip() {
        model.stopLinear();
    }
}
