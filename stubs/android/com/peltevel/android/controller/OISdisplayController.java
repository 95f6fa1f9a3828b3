package com.peltevel.android.controller;

import com.peltevel.android.model.OISmodel;

/** Stand-in for an OIS SDK controller the stand-in does not use. */
public class OISdisplayController {

    public OISdisplayController(OISmodel model) {
    }
}
