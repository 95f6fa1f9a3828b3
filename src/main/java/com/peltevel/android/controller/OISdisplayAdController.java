/*
 * Drives a standalone display ad by building one set of ad sub-controllers over a shared OISmodel
 * and exposing start, resize, skip and listener setup. Listeners are stored on the model, so any
 * component holding it can reach them, and skipAllAds tears every visual component down in one
 * pass.
 */
package com.peltevel.android.controller;

import android.widget.RelativeLayout;

import com.peltevel.android.OIS;
import com.peltevel.android.model.OISmodel;
import com.peltevel.android.utils.OISlog;

public class OISdisplayAdController {
    // MARK: Properties

    private OISmodel model;
    private OISmainController mainController;
    private OISdisplayAdConfigController configController;
    private OISlinearController linearController;
    private OISnonLinearController nonLinearController;
    private OIScountdownController countdownController;
    private OIScloseButtonController closeButtonController;
    private OISsponsorController sponsorController;
    private OISvpaidController vpaidController;
    private OISdisplayController displayAdController;
    private OISlinearMenuController linearMenuController;

    // MARK: Public Interface

    public interface ResponseListener {
        void willShowAd();
        void didFailLoad();
        int[] updateDimensions(int width, int height);
        boolean handleClickThru(String url);
    }

    /**
     * Every sub-controller receives the same model; the config controller gets only the model's
     * config object.
     */
    public OISdisplayAdController(OISmodel model) {
        this.model = model;

        mainController = new OISmainController(model);
        configController = new OISdisplayAdConfigController(model.getConfig());
        linearController = new OISlinearController(model);
        nonLinearController = new OISnonLinearController(model);
        countdownController = new OIScountdownController(model);
        closeButtonController = new OIScloseButtonController(model);
        sponsorController = new OISsponsorController(model);
        vpaidController = new OISvpaidController(model);
        displayAdController = new OISdisplayController(model);
        linearMenuController = new OISlinearMenuController(model);

        OISlog.i("Init OIS Android v1.13.3");
    }

    public void resize() {
        OISlog.d("resize");
        // The dimension recalculation lives in the model; this method only logs and forwards the
        // call.
        model.updateDimensions();
    }

    public void startAd() {
        OISlog.d("onBeforeContent");
        // The display flow starts through the same onBeforeContent entry that the instream
        // controller uses for pre-roll, and it has no after-content step.
        mainController.onBeforeContent();
    }

    public OISdisplayAdConfigController config() {
        return configController;
    }

    public void setTrackingListener(OIS.TrackingListener listener) {
        model.tListener = listener;
    }

    public void setResponseListener(ResponseListener listener) {
        // Display ads use the model's darListener field, which is separate from the rListener used
        // by OISinstreamController.
        model.darListener = listener;
    }

    public void skipAllAds() {
        OISlog.d("skipAllAds");
        // The skip tracker fires only when a current ad exists; the component teardown below runs
        // whether or not it does, and also regardless of playback state.
        if (model != null && model.getCurrentAd() != null) {
            model.getCurrentAd().callTracker("skip");
        }
        linearController.skip();
        nonLinearController.skip();
        countdownController.skip();
        closeButtonController.skip();
        sponsorController.skip();
        if (model.getVpaidView() != null) {
            model.getVpaidView().close();
        }
        if (model.getDisplayAdView() != null) {
            model.getDisplayAdView().close();
        }
        if (model.getWebView() != null) {
            model.getWebView().close();
        }
        linearMenuController.skip();
    }

    public void fireClickThruTracker() {
        // Requires a current ad on the model; getCurrentAd is called without a null check.
        model.getCurrentAd().callTracker("click");
    }

    public RelativeLayout getAdHolder() {
        return model.getAdHolder();
    }
}
