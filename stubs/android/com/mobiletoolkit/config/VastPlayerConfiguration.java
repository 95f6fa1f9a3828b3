/*
 * Setters only store values; nothing reads them; skip delay starts at -1.
 */
package com.mobiletoolkit.config;

/** Stand-in for the MTK VAST player's settings: the skip delay and the texts it shows. */
public class VastPlayerConfiguration {

    private int skipButtonDelay = -1;
    private String overlayTitle;
    private String clickAlertMessage;
    private String clickAlertOkButton;
    private String clickAlertCancelButton;

    public void setSkipButtonDelay(int seconds) {
        skipButtonDelay = seconds;
    }

    public void setOverlayTitle(String title) {
        overlayTitle = title;
    }

    public void setClickAlertMessage(String message) {
        clickAlertMessage = message;
    }

    public void setClickAlertOkButton(String title) {
        clickAlertOkButton = title;
    }

    public void setClickAlertCancelButton(String title) {
        clickAlertCancelButton = title;
    }
}
