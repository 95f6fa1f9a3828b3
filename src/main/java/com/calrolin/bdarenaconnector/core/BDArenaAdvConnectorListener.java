/*
 * Declares the callbacks through which the ad code reports on banners, fullscreen ads, landing
 * pages and clips. BDArenaConnectorCore hands BDArenaAdvConnector a listener built by
 * BDArenaConnector's dispatcher. Each call made here is posted to the main thread and repeated on
 * every registered BDArenaConnectorAdapter.
 */
package com.calrolin.bdarenaconnector.core;

import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.calrolin.bdarenaconnector.exception.BDArenaError;

/**
 * The outcomes of BDArenaAdvConnector's banners, fullscreen ads and clips.
 */
public interface BDArenaAdvConnectorListener {

	void arenaAdvConnectorWillStartRequestForBannerViewWithParams(LinearLayout bannerView);

	void arenaAdvConnectorWillStartRequestForFullscreenBannerView(LinearLayout bannerView);

	void arenaAdvConnectorDidReceiveAdForBannerView(LinearLayout bannerView);

	void arenaAdvConnectorDidReceiveAdForFullscreenBannerView(LinearLayout bannerView);

	void arenaAdvConnectorDidFailToReceiveAdForBannerViewWithError(LinearLayout bannerView, BDArenaError error);

	void arenaAdvConnectorDidFailToReceiveAdForFullscreenBannerViewWithError(LinearLayout bannerView, BDArenaError error);

	void arenaAdvConnectorWillPresentLandingScreen(WebView adView);

	void arenaAdvConnectorClipDidFailToReceiveAd(RelativeLayout clipView, BDArenaError error);

	/**
	 * This arrives on the main thread even though advRequestAdClip runs the request on a
	 * background thread, so an observer may call advPlayClipInView from here.
	 */
	void arenaAdvConnectorClipReadyToPlay(RelativeLayout clipView);

	void arenaAdvConnectorClipReadyToSkip(RelativeLayout clipView);

	/** reason 1: played to the end, 2: skipped. */
	void arenaAdvConnectorClipDidFinishPlayback(RelativeLayout clipView, int reason);

	void arenaAdvConnectorClipDidUpdateAdPlaybackTimeAndDuration(RelativeLayout clipView, double current, double duration);
}
