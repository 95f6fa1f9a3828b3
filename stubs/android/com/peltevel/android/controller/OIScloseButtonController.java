package com.peltevel.android.controller;

import com.peltevel.android.model.OISmodel;

/** Stand-in for an OIS SDK overlay controller; the stand-in draws no overlay. */
public class OIScloseButtonController {

    public OIScloseButtonController(OISmodel model) {
    }

    public void skip() {
    }
}
