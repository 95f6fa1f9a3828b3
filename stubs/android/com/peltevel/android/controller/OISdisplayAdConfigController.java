package com.peltevel.android.controller;

import com.peltevel.android.model.OISconfig;

/** Stand-in for the OIS SDK's display-ad configuration. */
public class OISdisplayAdConfigController {

    public OISdisplayAdConfigController(OISconfig config) {
    }
}
