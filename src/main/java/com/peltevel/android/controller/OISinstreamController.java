/*
 * Couples in-stream video ads to the host's own content playback around one shared OISmodel. The
 * host reports progress through updateContentStatus, which feeds the model and triggers the
 * mid-roll check, and calls onBeforeContent and onAfterContent around its content. Linear start,
 * pause and resume go to the model, while stop and skip clear every ad component via resetDisplay
 * and hand control back with proceedStart on rListener.
 */
package com.peltevel.android.controller;

import android.widget.RelativeLayout;

import com.peltevel.android.OIS;
import com.peltevel.android.model.OISmodel;
import com.peltevel.android.utils.OISlog;

public class OISinstreamController {
    // MARK: Properties
    private OISmodel model;

    private OISmainController mainController;
    private OISInstreamConfigController configController;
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
        void proceedStart();
        void proceedEnd();
        void updateProgress(int duration, int position, int remaining);
        void pauseContent(boolean paused);
        void showControls();
        void hideControls();
        void linearPreparedToPlay();
        void midrollIsActive(boolean active);
    }

    public OISinstreamController(OISmodel model) {
        this.model = model;

        mainController = new OISmainController(model);
        configController = new OISInstreamConfigController(model.getConfig());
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
        model.updateDimensions();
    }

    public OISInstreamConfigController config() {
        return configController;
    }

    public void setResponseListener(ResponseListener listener) {
        // Stored on the model so the sub-controllers and the model can call the host back, for
        // example updateProgress or proceedStart.
        model.rListener = listener;
    }

    public void setTrackingListener(OIS.TrackingListener listener) {
        model.tListener = listener;
    }

    public void onBeforeContent() {
        OISlog.d("onBeforeContent");
        // Clears leftovers from any earlier ad before the pre-content flow begins.
        resetDisplay();
        mainController.onBeforeContent();
    }

    public void onAfterContent() {
        OISlog.d("onAfterContent");
        mainController.onAfterContent();
    }

    public boolean adIsPlaying() {
        // The model's state string must be non-null; only the "linear_play" state counts as an ad
        // playing.
        return model.getState().equals("linear_play");
    }

    public void fireClickThruTracker() {
        model.getCurrentAd().callTracker("click");
    }

    public void skipAllAds() {
        // When no linear ad is playing this does nothing at all, not even the skip tracker.
        if (adIsPlaying()) {
            OISlog.d("skipAllAds");
            if (model != null && model.getCurrentAd() != null) {
                model.getCurrentAd().callTracker("skip");
            }
            resetDisplay();
            if (model.rListener != null)
                model.rListener.proceedStart();
        }
    }

    /**
     * Skips each visual sub-controller, then closes whichever VPAID, display and web views the
     * model currently holds.
     */
    private void resetDisplay() {
        OISlog.d("resetDisplay");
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

    public void updateContentStatus(int duration, int position, boolean paused) {
        // Non-positive durations and negative positions are ignored, while the paused flag is
        // always stored. Example: (0, 30, false) keeps the old duration, sets the position to 30
        // and marks content as playing, after which the mid-roll check runs.
        if (duration > 0) {
            model.setContentDuration(duration);
        }
        if (position >= 0) {
            model.setContentPosition(position);
        }
        model.setContentPaused(paused);
        mainController.checkForMidroll();
    }

    public void startLinearAd() {
        OISlog.d("startLinearAd");
        model.startLinear();
    }

    public void pauseLinearAd() {
        OISlog.d("pauseLinearAd");
        model.pauseLinear();
    }

    public void resumeLinearAd() {
        OISlog.d("resumeLinearAd");
        model.resumeLinear();
    }

    public void stopLinearAd() {
        OISlog.d("stopLinearAd");
        // Unlike skipAllAds, this runs whatever the state is and fires no skip tracker.
        resetDisplay();
        if (model.rListener != null)
            model.rListener.proceedStart();
    }

    public RelativeLayout getAdHolder() {
        return model.getAdHolder();
    }
}
