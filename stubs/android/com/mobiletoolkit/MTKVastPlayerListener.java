package com.mobiletoolkit;

import com.mobiletoolkit.exceptions.MTKError;

/** Stand-in for the MTK VAST player's listener (the player is not served). */
public interface MTKVastPlayerListener {

    void onPlayerReady();

    void onPlayerPassback();

    void onPlayerError(MTKError error);

    void onPlayerDidSkip();

    void onPlayerDidFinishPlayback();

    void onPlayerUpdatePlaybackTime(double currentMs, double durationMs, int quartileIndexReached);

    void onPresentingLandingScreen();
}
