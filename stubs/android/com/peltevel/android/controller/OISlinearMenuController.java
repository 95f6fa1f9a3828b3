package com.peltevel.android.controller;

import com.peltevel.android.model.OISmodel;

/** Stand-in for an OIS SDK overlay controller; the stand-in draws no overlay. */
public class OISlinearMenuController {

    public OISlinearMenuController(OISmodel model) {
    }

    public void skip() {
    }
}
