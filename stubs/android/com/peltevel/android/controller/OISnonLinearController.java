package com.peltevel.android.controller;

import com.peltevel.android.model.OISmodel;

/** Stand-in for an OIS SDK overlay controller; the stand-in draws no overlay. */
public class OISnonLinearController {

    public OISnonLinearController(OISmodel model) {
    }

    public void skip() {
    }
}
