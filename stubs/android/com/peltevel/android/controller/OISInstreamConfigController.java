/*
 * Writes prerolls, autostart and close delay into OISconfig; the other seven setters ignore their
 * argument.
 */
package com.peltevel.android.controller;

import com.peltevel.android.model.OISconfig;

/** Stand-in for the OIS SDK's instream configuration: the stand-in plays the prerolls and keeps the timings. */
public class OISInstreamConfigController {

    private final OISconfig config;

    public OISInstreamConfigController(OISconfig config) {
        this.config = config;
    }

    public void addPreroll(String url) {
        config.prerolls.add(url);
    }

    public void setLinearAutostart(boolean autostart) {
        config.linearAutostart = autostart;
    }

    public void setLinearCloseButtonDelay(int seconds) {
        config.closeButtonDelay = seconds;
    }

    public void setCountdownEnabled(boolean enabled) {
    }

    public void setCountdownText(String text) {
    }

    public void setClickThruAlertTitle(String title) {
    }

    public void setClickThruAlertMessage(String message) {
    }

    public void setClickThruAlertOpenButtonTitle(String title) {
    }

    public void setClickThruAlertCancelButtonTitle(String title) {
    }

    public void setShowLoadingView(boolean show) {
    }
}
