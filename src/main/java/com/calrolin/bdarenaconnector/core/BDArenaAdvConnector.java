/*
 * Requests ads from a socket-based ad backend and shows the returned HTML in web views for four
 * banner sizes and two fullscreen sizes, and also requests video clip campaigns that it hands to
 * clip managers. Every request goes through performAdRequestWithParams, which is synchronized
 * because the rotation thread and caller threads share one socket, reader and writer. That method
 * opens the connection, sends one JSON request, reads one reply and maps it to ad markup or to a
 * listener error. Per-format CustomBoolean flags mark a request as in flight so that rotation and
 * single requests skip a busy slot. Frequency capping is checked before each request and recorded
 * when a page finishes loading.
 */
package com.calrolin.bdarenaconnector.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.calrolin.bdarenaconnector.data.BDArenaAdClipConfigData;
import com.calrolin.bdarenaconnector.exception.BDArenaError;
import com.calrolin.bdarenaconnector.utils.BDArenaFrequencyCapManager;
import com.calrolin.bdarenaconnector.utils.BDBase64;
import com.calrolin.bdarenaconnector.utils.BDConnectivity;
import com.calrolin.bdarenaconnector.utils.BDLogger;
import com.calrolin.bdarenaconnector.utils.BDParams;
import com.calrolin.bdarenaconnector.utils.BDUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Must be constructed before anything else runs, because the views, handler, flags and rotation
 * thread only exist once init has run on the main looper.
 */
public class BDArenaAdvConnector {

	protected static final String TAG = "BDArenaAdvConnector";
	
	/**
	 * Background loop that runs for the connector's lifetime and refreshes every rotation-enabled
	 * banner slot about every 10 seconds while rotation is active and the local player is
	 * authenticated.
	 */
	protected class RotationThread extends Thread {
		@Override
		public void run() {
			boolean isBannerRequestInAction;
			boolean isRotationEnabled;
			int bannerWidth;
			LinearLayout targetView;
			BDArenaAdvWebView targetWebView;
			int bannerFormat;
			String adResultString;
			String finalHtml;
			
			// Array of banner formats to be processed during rotation
			int[] formats = {BDArenaAdvBannerFormat.BDArenaAdvBannerFormat320x53, BDArenaAdvBannerFormat.BDArenaAdvBannerFormat300x250, BDArenaAdvBannerFormat.BDArenaAdvBannerFormat468x60, BDArenaAdvBannerFormat.BDArenaAdvBannerFormat728x90};
			
			// Each pass either does a full round over the formats and then sleeps 10 s, or idles
			// for 1 s, so a call to startBannerRotation takes effect within about a second.
			while (!isCanceled) {
				
				// Ensure the Connector is authenticated (local player logged in)
				if ((BDArenaConnectorCore.getInstance() != null) && BDArenaConnectorCore.getInstance().isLocalPlayerAuthenticated() && isRotationActive) {
					
					// Reset per pass so a value left over from an earlier pass or format cannot
					// leak into this round.
					bannerWidth = 0;
					isBannerRequestInAction = false;
					isRotationEnabled = false;
					targetWebView = null;
					targetView = null;
					
					// Process all available banner formats
					for (int i = 0; i < formats.length; i++) {
						bannerFormat = formats[i];
						
						// Retrieve the associated manager objects based on their format
						switch (bannerFormat) {
							case BDArenaAdvBannerFormat.BDArenaAdvBannerFormat320x53:
								targetWebView = bannerWebView320x53;
								targetView = bannerView320x53;
								bannerWidth = 320;
								// The flag objects are null until init has run on the main thread,
								// so null counts as no request in flight.
								if (isBanner320x53RequestInAction != null)
									isBannerRequestInAction = isBanner320x53RequestInAction.getResult();
								else
									isBannerRequestInAction = false;
								isRotationEnabled = isRotationForBanner320x53Enabled;
								break;
								
							case BDArenaAdvBannerFormat.BDArenaAdvBannerFormat300x250:
								targetWebView = bannerWebView300x250;
								targetView = bannerView300x250;
								bannerWidth = 300;
								if (isBanner300x250RequestInAction != null)
									isBannerRequestInAction = isBanner300x250RequestInAction.getResult();
								else
									isBannerRequestInAction = false;
								isRotationEnabled = isRotationForBanner300x250Enabled;
								break;
								
							case BDArenaAdvBannerFormat.BDArenaAdvBannerFormat468x60:
								targetWebView = bannerWebView468x60;
								targetView = bannerView468x60;
								if (isBanner468x60RequestInAction != null)
									isBannerRequestInAction = isBanner468x60RequestInAction.getResult();
								else
									isBannerRequestInAction = false;
								isRotationEnabled = isRotationForBanner468x60Enabled;
								bannerWidth = 468;
								break;
								
							case BDArenaAdvBannerFormat.BDArenaAdvBannerFormat728x90:
								targetWebView = bannerWebView728x90;
								targetView = bannerView728x90;
								if (isBanner728x90RequestInAction != null)
									isBannerRequestInAction = isBanner728x90RequestInAction.getResult();
								else
									isBannerRequestInAction = false;
								isRotationEnabled = isRotationForBanner728x90Enabled;
								bannerWidth = 728;
								break;
								
							default:
								targetWebView = null;
								targetView = null;
						}
						
						// Proceed only if there's no backend request in action and if banner rotation mode is enabled
						// for the current banner format
						if (!isBannerRequestInAction && isRotationEnabled) {
							
							// Check whether the current banner slot can display an ad based on the frequency capping rules
							if (targetWebView != null && !BDArenaFrequencyCapManager.canDisplayAdForItem(context, targetWebView.getFrequencyCapSlotIdentifier())) {
								// Error 804 is reported for this slot, and the loop moves on to
								// the next format without any network call.
								BDArenaError error = new BDArenaError("ArenaErrorDomain", 804);
								error.addParam("description", "Blocked by frequency capping rules");
								listener.arenaAdvConnectorDidFailToReceiveAdForBannerViewWithError(targetView, error);
							}
							else {
								
								// Blocks this thread for the whole socket round trip; a null
								// result means the failure was already reported through
								// callListener.
								adResultString = performAdRequestForBanner(bannerFormat);
								
								if (adResultString != null) {
									
									// Format the BannerData returned by the ARENA backend
									finalHtml = String.format(bannerHtmlBaseContentString, bannerWidth, adResultString);
									
									// The HTML is loaded on the main thread via the handler; the
									// frequency cap is only consumed later, when onPageFinished
									// fires.
									updateWebView(targetWebView, finalHtml, bannerWidth);
								}
							}	
						}
					}
					// Suspend banner rotation for 10 seconds
					try {
						// Interruption just ends the sleep early; the loop then checks isCanceled
						// again.
						Thread.sleep(10000);
					} catch (InterruptedException e) {}
				}
				else {
					// Suspend banner rotation for 1 second
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {}
				}
			}
		}
	}
	
	/**
	 * One instance is attached to each of the six web views, and it maps a web view back to its
	 * container to pick the right listener callback.
	 */
	private class CustomWebClient extends WebViewClient {
	    @Override
	    public boolean shouldOverrideUrlLoading(WebView view, String url) {
	    	// Clicks in any of the six ad views are passed to the listener and opened through the
	    	// core's ad activity instead of inside the banner.
	    	if (view == bannerWebView320x53 || view == bannerWebView300x250 || view == bannerWebView468x60 || view == bannerWebView728x90 || view == fullscreenSmartphoneWebView || view == fullscreenTabletWebView) {
	    		listener.arenaAdvConnectorWillPresentLandingScreen(view);
	    		BDArenaConnectorCore.getInstance().showAdvAcitivty(url);
	    	}
	    	// Returning true for every URL keeps the web view from ever navigating away from the
	    	// loaded ad.
	    	return true;
	    }
	    @Override
	    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
	      // Banner load errors go to the banner failure callback with the container view;
	      // fullscreen errors go to the fullscreen one below.
	      if (view == bannerWebView320x53 || view == bannerWebView300x250 || view == bannerWebView468x60 || view == bannerWebView728x90) {
	    	  LinearLayout targetView = null;
		      if (view == bannerWebView320x53)
					targetView = bannerView320x53;
		      else if (view == bannerWebView300x250)
					targetView = bannerView300x250;
		      else if (view == bannerWebView468x60)
					targetView = bannerView468x60;
		      else if (view == bannerWebView728x90)
					targetView = bannerView728x90;
		      // Any page load error is reported as 801, whatever the WebView error code was.
		      BDArenaError error = new BDArenaError("ArenaErrorDomain", 801);
		      error.addParam("description", "No ad available");
		      listener.arenaAdvConnectorDidFailToReceiveAdForBannerViewWithError(targetView, error);
	      }
	      else if (view == fullscreenSmartphoneWebView || view == fullscreenTabletWebView) {
			// For fullscreen views the target is the LinearLayout that wraps the web view,
			// matching what the fullscreen getters return.
			LinearLayout targetView = null;
	    	  if (view == fullscreenSmartphoneWebView)
	    		  targetView = fullscreenSmartphoneBannerView;
		      else if (view == fullscreenTabletWebView)
		    	  targetView = fullscreenTabletBannerView;
	    	  BDArenaError error = new BDArenaError("ArenaErrorDomain", 801);
	   	      error.addParam("description", "No ad available");
	   	      listener.arenaAdvConnectorDidFailToReceiveAdForFullscreenBannerViewWithError(targetView, error);
	      }
	    }
	    
	    @Override
		public void onPageFinished(WebView view, String url) {
			
			// Consume a display on the appropriate slot
			if (view instanceof BDArenaAdvWebView) {
				// Every loaded page uses up one display of its slot, for example
				// "DEFAULT_BANNER_320x53", before the listener is told.
				BDArenaAdvWebView arenaWebView = (BDArenaAdvWebView) view;
				BDArenaFrequencyCapManager.setDisplayConsumedForItem(context, arenaWebView.getFrequencyCapSlotIdentifier());
			}
			
			// Notify the current event (ad received) to the Connector
	    	if (view == bannerWebView320x53 || view == bannerWebView300x250 || view == bannerWebView468x60 || view == bannerWebView728x90) {
	    		// The container, not the web view, is passed to the listener so the caller gets
	    		// the same object as the banner getters return.
	    		LinearLayout targetView = null;
	    		if (view == bannerWebView320x53)
					targetView = bannerView320x53;
	    		else if (view == bannerWebView300x250)
					targetView = bannerView300x250;
	    		else if (view == bannerWebView468x60)
					targetView = bannerView468x60;
	    		else if (view == bannerWebView728x90)
					targetView = bannerView728x90;
	    		listener.arenaAdvConnectorDidReceiveAdForBannerView(targetView);
	    	}
	    	else if (view == fullscreenSmartphoneWebView || view == fullscreenTabletWebView) {
		    	// Fullscreen success is reported with the smartphone or tablet container, chosen
		    	// by which web view finished.
		    	if (view == fullscreenSmartphoneWebView)
		    		listener.arenaAdvConnectorDidReceiveAdForFullscreenBannerView(fullscreenSmartphoneBannerView);
		    	else if (view == fullscreenTabletWebView)
		    		listener.arenaAdvConnectorDidReceiveAdForFullscreenBannerView(fullscreenTabletBannerView);
	    	}
		}
	}
	
	/**
	 * Mutable boolean holder used as a per-slot in-flight flag, so the request code can keep a
	 * reference and clear it after the network call.
	 */
	protected class CustomBoolean {
		private boolean result;
		
		public CustomBoolean(boolean b) {
			result = b;
		}
		
	    public void setResult(boolean value) {
	    	this.result = value;
	    }
	     
	    public boolean getResult(){
	    	return result;
	    }
	}
	
	/*
	 * List of global variables
	 */
	
	protected int port;
	/**
	 * Host and port are read once from BDArenaSettings in the constructor; connectToAdv opens a
	 * new socket to them for each request.
	 */
	protected String host;
	/**
	 * The socket and its reader and writer are shared state, only valid between connectToAdv and
	 * closeConnection, and guarded by the synchronized request method.
	 */
	protected Socket socket;
	protected BufferedWriter out;
	protected BufferedReader in;
	protected RotationThread rotationThread;
	/**
	 * A carriage return ends each message in both directions: sender appends it and receiver stops
	 * reading at it.
	 */
	protected final String lineSeparator = "\r";
	protected BDArenaAdvConnectorListener listener;
	/**
	 * Containers handed to the app; each holds exactly one web view of the matching size, added in
	 * init.
	 */
	protected LinearLayout bannerView320x53, bannerView728x90, bannerView300x250, bannerView468x60;
	protected LinearLayout fullscreenSmartphoneBannerView, fullscreenTabletBannerView;
	protected BDArenaAdvWebView bannerWebView320x53, bannerWebView728x90, bannerWebView300x250, bannerWebView468x60;
	protected BDArenaAdvWebView fullscreenSmartphoneWebView, fullscreenTabletWebView;
	/**
	 * errorListener selects which failure callback callListener uses: BannerListener,
	 * FullscreenBannerListener or ClipListener, set at the start of each request.
	 */
	protected int bannerFormat, fullscreenBannerFormat, errorListener;
	/**
	 * In-flight flags per slot; performAdRequestWithParams replaces them with a new true flag and
	 * clears it after the round trip.
	 */
	protected CustomBoolean isBanner320x53RequestInAction, isBanner728x90RequestInAction, isBanner300x250RequestInAction, isBanner468x60RequestInAction;
	protected CustomBoolean isFullscreenBannerSmartphoneRequestInAction, isFullscreenBannerTabletRequestInAction;
	/**
	 * Read by the rotation loop as its stop condition.
	 */
	protected boolean isCanceled;
	protected boolean isRotationForBanner320x53Enabled;
	protected boolean isRotationForBanner728x90Enabled;
	protected boolean isRotationForBanner300x250Enabled;
	protected boolean isRotationForBanner468x60Enabled;
	/**
	 * The first placeholder is the div width in CSS pixels and the second is the ad markup; for
	 * example, width 320 and "<img src=x>" give a 320px centered cell on a transparent body.
	 */
	protected String bannerHtmlBaseContentString = "<html><head></head><body style=\"margin:0; background-color:transparent\"><div style=\"width:%dpx; height:auto; display:table-cell; vertical-align:middle; text-align:center;\">%s</div></body></html>";
	/**
	 * Global switch for the rotation thread; each format also needs its own
	 * isRotationFor...Enabled flag before it is rotated.
	 */
	protected boolean isRotationActive;
	/**
	 * Converts density-independent pixels to device pixels and truncates; for example, 53 dp at
	 * density 1.5 is 79.5, which becomes 79 px.
	 */
	protected int dpToPx (int dps){
		return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dps, context.getResources().getDisplayMetrics());
	}
	/**
	 * Values stored in errorListener; they only choose a callback and are not sent to the backend.
	 */
	protected final static int BannerListener = 0;
	protected final static int FullscreenBannerListener = 1;
	protected final static int ClipListener = 2;
	/**
	 * Null until init runs, so methods that use it must not be called before the posted init has
	 * executed.
	 */
	protected Context context;
	/**
	 * Created inside init on the main thread, so updateWebView posts run on the main looper where
	 * WebView calls are allowed.
	 */
	protected Handler handler;
	/**
	 * Sent with every ad request; it is taken from the first banner web view and falls back to an
	 * empty string if that is null.
	 */
	protected String userAgent;
	/**
	 * Clip managers created by requestAdClip; play, skip and resize calls are forwarded to them,
	 * and managers leave through removeManagerFromArray.
	 */
	private ArrayList<BDArenaAdvClipManager> clipManagerArray;
	
	
	/*
	 * Public interface of BDArenaAdvConnector class
	 */
	
	protected BDArenaAdvConnector(final Context _context, BDArenaAdvConnectorListener _listener) {
		// Host and port are captured at construction, so later changes in BDArenaSettings do not
		// affect this connector.
		port = BDArenaSettings.getArenaAdvPort();
		host = BDArenaSettings.getArenaAdvHost();
		listener = _listener;
		
		// Views and web views must be created on the main thread, so init is posted to the main
		// looper instead of run here, even when the constructor is called from another thread.
		Handler mainHandler = new Handler(_context.getMainLooper());
		Runnable myRunnable = new Runnable() {
			@Override
			public void run() {
				init(_context);
			}
		};
		mainHandler.post(myRunnable);
    }
	
	/**
	 * Builds the six container views and web views, sets all in-flight and rotation flags to
	 * false, reads the user agent and starts the rotation thread.
	 */
	private void init(Context _context) {
		context = _context;
		// A no-argument Handler binds to the current thread's looper, which is the main looper
		// because init is posted there.
		handler = new Handler();
		bannerView320x53 = new LinearLayout(context);
		bannerView320x53.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		bannerView300x250 = new LinearLayout(context);
		bannerView300x250.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		bannerView468x60 = new LinearLayout(context);
		bannerView468x60.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		bannerView728x90 = new LinearLayout(context);
		bannerView728x90.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		fullscreenSmartphoneBannerView = new LinearLayout(context);
		fullscreenSmartphoneBannerView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		fullscreenTabletBannerView = new LinearLayout(context);
		fullscreenTabletBannerView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		bannerWebView320x53 = new BDArenaAdvWebView(context);
		// Each web view gets its own client instance, but all clients read the same connector
		// fields to identify the view.
		bannerWebView320x53.setWebViewClient(new CustomWebClient());
		bannerWebView320x53.setLayoutParams(new LinearLayout.LayoutParams(dpToPx(320), dpToPx(53)));
		// The slot identifier is the key the frequency-cap manager uses both for the capping check
		// and for recording a consumed display.
		bannerWebView320x53.setFrequencyCapSlotIdentifier("DEFAULT_BANNER_320x53");
		bannerView320x53.addView(bannerWebView320x53);
		bannerWebView300x250 = new BDArenaAdvWebView(context);
		bannerWebView300x250.setWebViewClient(new CustomWebClient());
		bannerWebView300x250.setLayoutParams(new LinearLayout.LayoutParams(dpToPx(300), dpToPx(250)));
		bannerWebView300x250.setFrequencyCapSlotIdentifier("DEFAULT_BANNER_300x250");
		bannerView300x250.addView(bannerWebView300x250);
		bannerWebView468x60 = new BDArenaAdvWebView(context);
		bannerWebView468x60.setWebViewClient(new CustomWebClient());
		bannerWebView468x60.setLayoutParams(new LinearLayout.LayoutParams(dpToPx(468), dpToPx(60)));
		bannerWebView468x60.setFrequencyCapSlotIdentifier("DEFAULT_BANNER_468x60");
		bannerView468x60.addView(bannerWebView468x60);
		bannerWebView728x90 = new BDArenaAdvWebView(context);
		bannerWebView728x90.setWebViewClient(new CustomWebClient());
		bannerWebView728x90.setLayoutParams(new LinearLayout.LayoutParams(dpToPx(728), dpToPx(90)));
		bannerWebView728x90.setFrequencyCapSlotIdentifier("DEFAULT_BANNER_728x90");
		bannerView728x90.addView(bannerWebView728x90);
		fullscreenSmartphoneWebView = new BDArenaAdvWebView(context);
		fullscreenSmartphoneWebView.setWebViewClient(new CustomWebClient());
		fullscreenSmartphoneWebView.setLayoutParams(new LinearLayout.LayoutParams(dpToPx(320), dpToPx(480)));
		fullscreenSmartphoneWebView.setFrequencyCapSlotIdentifier("DEFAULT_BANNER_FULLSCREEN_SMARTPHONE");
		fullscreenSmartphoneBannerView.addView(fullscreenSmartphoneWebView);
		fullscreenTabletWebView = new BDArenaAdvWebView(context);
		fullscreenTabletWebView.setWebViewClient(new CustomWebClient());
		// Tablet fullscreen is 1024 by 768 dp and smartphone fullscreen is 320 by 480 dp;
		// requestFullscreenBannerAdWithFormat derives the HTML width from these layout widths.
		fullscreenTabletWebView.setLayoutParams(new LinearLayout.LayoutParams(dpToPx(1024), dpToPx(768)));
		fullscreenTabletWebView.setFrequencyCapSlotIdentifier("DEFAULT_BANNER_FULLSCREEN_TABLET");
		fullscreenTabletBannerView.addView(fullscreenTabletWebView);
		isRotationActive = false;
		// Until these lines run, the request flags are null, which is why readers check for null
		// before calling getResult.
		isBanner320x53RequestInAction = new CustomBoolean(false);
		isBanner300x250RequestInAction = new CustomBoolean(false);
		isBanner468x60RequestInAction = new CustomBoolean(false);
		isBanner728x90RequestInAction = new CustomBoolean(false);
		isRotationForBanner320x53Enabled = false;
		isRotationForBanner300x250Enabled = false;
		isRotationForBanner468x60Enabled = false;
		isRotationForBanner728x90Enabled = false;
		isFullscreenBannerSmartphoneRequestInAction = new CustomBoolean(false);
		isFullscreenBannerTabletRequestInAction = new CustomBoolean(false);
		// Read only after the web view exists, since the default user agent comes from its
		// settings.
		userAgent = bannerWebView320x53.getSettings().getUserAgentString();
		if (userAgent == null)
			userAgent = "";
		// Started once per connector, after every field it reads has been set, so the first pass
		// cannot see null flags.
		rotationThread = new RotationThread();
		rotationThread.start();
		// Created after the thread starts; clip calls made before init finishes would find this
		// list null.
		clipManagerArray = new ArrayList<BDArenaAdvClipManager>();
	}
	
    /**
     * Starts the banner rotation loop for all banner formats with rotation enabled.
     */
    public void startBannerRotation() {
    	// Only flips the flag; the running thread notices it on its next wake-up.
    	if (!isRotationActive)
    		isRotationActive = true;
    }
    
    /**
     * Pauses the banner rotation loop.
     */
    public void stopBannerRotation() {
    	// A pass already in progress finishes its current round; no further rounds start until
    	// rotation is reactivated.
    	if (isRotationActive)
    		isRotationActive = false;
    }
    
	/**
	 * Returns whether or not the banner rotation is active.
	 */
	public boolean isAdvBannerRotationActive() {
    	return isRotationActive;
	}
	
	/* Request a single ad for the desired banner format.
	 * 
	 * @param bannerFormat
	 * The format of the banner ad that you request from ARENA.
	 */
	public void requestBannerWithFormat(final int bannerFormat) {
			
		// Unknown formats leave targetView null and bannerWidth 0, and the second switch then
		// returns without reporting anything.
		LinearLayout targetView = null;
		int bannerWidth = 0;
		BDArenaAdvWebView targetWebView;
		boolean isRotationEnabledForRequestedBannerView = false;
		
		switch (bannerFormat) {
		
			case BDArenaAdvBannerFormat.BDArenaAdvBannerFormat320x53:
				targetView = bannerView320x53;
				isRotationEnabledForRequestedBannerView = isRotationForBanner320x53Enabled; 
				bannerWidth = 320;
				break;
				
			case BDArenaAdvBannerFormat.BDArenaAdvBannerFormat300x250:
				targetView = bannerView300x250;
				isRotationEnabledForRequestedBannerView = isRotationForBanner300x250Enabled;
				bannerWidth = 300;
				break;
				
			case BDArenaAdvBannerFormat.BDArenaAdvBannerFormat468x60:
				targetView = bannerView468x60;
				isRotationEnabledForRequestedBannerView = isRotationForBanner468x60Enabled;
				bannerWidth = 468;
				break;
				
			case BDArenaAdvBannerFormat.BDArenaAdvBannerFormat728x90:
				targetView = bannerView728x90;
				isRotationEnabledForRequestedBannerView = isRotationForBanner728x90Enabled;
				bannerWidth = 728;
				break;
		}
		
		// A single request is refused with error 800 only when rotation is globally active and
		// also enabled for this format; with rotation disabled for the format, the request
		// proceeds.
		if (isRotationActive && isRotationEnabledForRequestedBannerView) {
		
			BDLogger.d(TAG, "BDArenaAdvConnector has banner rotation option activated. To perform single ad calls, first stop ad rotation.", BDArenaSettings.isEnabledArenaAdvConsoleLog());
			
			// The refusal reaches the listener synchronously on the calling thread.
			BDArenaError error = new BDArenaError("ArenaErrorDomain", 800);
			error.addParam("description", "Banner rotation option is active");
			listener.arenaAdvConnectorDidFailToReceiveAdForBannerViewWithError(targetView, error);
		}
		else {
			// If a request for the same slot is already in flight, the call returns silently
			// without any listener callback.
			switch (bannerFormat) {
				
				case BDArenaAdvBannerFormat.BDArenaAdvBannerFormat320x53:
					targetWebView = bannerWebView320x53;
					if (isBanner320x53RequestInAction != null)
						if (isBanner320x53RequestInAction.getResult())
							return;
					break;
					
				case BDArenaAdvBannerFormat.BDArenaAdvBannerFormat300x250:
					targetWebView = bannerWebView300x250;
					if (isBanner300x250RequestInAction != null)
						if (isBanner300x250RequestInAction.getResult())
							return;
					break;
					
				case BDArenaAdvBannerFormat.BDArenaAdvBannerFormat468x60:
					targetWebView = bannerWebView468x60;
					if (isBanner468x60RequestInAction != null)
						if (isBanner468x60RequestInAction.getResult())
							return;
					break;
					
				case BDArenaAdvBannerFormat.BDArenaAdvBannerFormat728x90:
					targetWebView = bannerWebView728x90;
					if (isBanner728x90RequestInAction != null)
						if (isBanner728x90RequestInAction.getResult())
							return;
					break;
					
				default:
					// Any value other than the four banner constants ends the call here.
					return;
			}
			
			String adResultString;
			
			// Check whether the current banner slot can display an ad based on the frequency capping rules
			if (targetWebView != null && !BDArenaFrequencyCapManager.canDisplayAdForItem(context, targetWebView.getFrequencyCapSlotIdentifier())) {
				// The capped case is reported with the container for this format, like other
				// banner errors.
				BDArenaError error = new BDArenaError("ArenaErrorDomain", 804);
				error.addParam("description", "Blocked by frequency capping rules");
				listener.arenaAdvConnectorDidFailToReceiveAdForBannerViewWithError(targetView, error);
			}
			else {
				
				// Runs the socket exchange on the calling thread, which can block up to the 30
				// second read timeout.
				adResultString = performAdRequestForBanner(bannerFormat);
				
				// A null result needs no further handling here, because performAdRequestWithParams
				// has already reported the error.
				if (adResultString != null) {
					
					// Format the BannerData returned by the ARENA backend
					String finalHtml = String.format(bannerHtmlBaseContentString, bannerWidth, adResultString);
					
					// bannerWidth is the format's CSS width, for example 300 for the 300x250 slot,
					// the same value used in the HTML div.
					updateWebView(targetWebView, finalHtml, bannerWidth);
				}
			}
		}
	}

	/*
	 * Request a single ad for the desired banner format.
	 * 
	 * @param bannerFormat
	 * The format of the banner ad that you request from ARENA.
	 */
	protected String performAdRequestForBanner(int _bannerFormat) {
		
		// Retrieve the associated manager objects based on their format
		LinearLayout targetView = null;
		// Resolves the container only to announce the start of the request; an unknown format
		// passes null to the listener.
		switch (_bannerFormat) {
		
			case BDArenaAdvBannerFormat.BDArenaAdvBannerFormat320x53:
				targetView = bannerView320x53;
				break;
				
			case BDArenaAdvBannerFormat.BDArenaAdvBannerFormat300x250:
				targetView = bannerView300x250;
				break;
				
			case BDArenaAdvBannerFormat.BDArenaAdvBannerFormat468x60:
				targetView = bannerView468x60;
				break;
				
			case BDArenaAdvBannerFormat.BDArenaAdvBannerFormat728x90:
				targetView = bannerView728x90;
				break;
				
			default:
				break;
		}
		
		// The listener hears about the start before any network work, on the thread that made the
		// request.
		listener.arenaAdvConnectorWillStartRequestForBannerViewWithParams(targetView);
		
		// adType "banner" makes performAdRequestWithParams pick the banner slot and the banner
		// failure callback.
		BDParams param = new BDParams();
		param.put("adType", "banner");
		// The format number is sent as text; for example, the 300x250 constant 2 becomes "2".
		param.put("bannerFormatString", ((Integer)_bannerFormat).toString());
		
		// Returns decoded ad markup or null.
		return performAdRequestWithParams(param);
	}
	
	/* Request a single ad for the desired Fullscreen banner format.
	 * 
	 * @param fullscreenBannerFormat
	 * The format of the Fullscreen banner ad that you request from ARENA.
	 */
	public void requestFullscreenBannerAdWithFormat(int _fullscreenBannerFormat) {
		
		BDArenaAdvWebView targetWebView = null;
		LinearLayout targetView = null;
		
		// Unknown formats leave both targets null, so the capping check is skipped and the request
		// still goes to the backend with that format.
		switch (_fullscreenBannerFormat) {
			
			case BDArenaAdvFullscreenBannerFormat.BDArenaAdvFullscreenBannerSmartphone:
				targetWebView = fullscreenSmartphoneWebView;
				targetView = fullscreenSmartphoneBannerView;
				break;
				
			case BDArenaAdvFullscreenBannerFormat.BDArenaAdvFullscreenBannerTablet:
				targetWebView = fullscreenTabletWebView;
				targetView = fullscreenTabletBannerView;
				break;
		}
		
		// While either fullscreen request is in flight, the call does nothing and no callback
		// fires, whichever format was asked for.
		if ( (isFullscreenBannerSmartphoneRequestInAction != null && isFullscreenBannerSmartphoneRequestInAction.getResult() ) || ( isFullscreenBannerTabletRequestInAction != null && isFullscreenBannerTabletRequestInAction.getResult() ) ) {
		}
		else {
			// Declared here so the capping and request branches below share it.
			String adResultString;
			
			// Check whether the current banner slot can display an ad based on the frequency capping rules
			if (targetWebView != null && !BDArenaFrequencyCapManager.canDisplayAdForItem(context, targetWebView.getFrequencyCapSlotIdentifier())) {
				BDArenaError error = new BDArenaError("ArenaErrorDomain", 804);
				error.addParam("description", "Blocked by frequency capping rules");
				listener.arenaAdvConnectorDidFailToReceiveAdForFullscreenBannerViewWithError(targetView, error);
			}
			else {
				
				// Blocks the caller for the whole round trip, like single banner requests.
				adResultString = performAdRequestForFullscreenBanner(_fullscreenBannerFormat);
				
				if (adResultString != null) {
						
					// Format the BannerData returned by the ARENA backend
					String finalHtml = String.format(bannerHtmlBaseContentString, (int)(targetWebView.getLayoutParams().width / context.getResources().getDisplayMetrics().density), adResultString);
					
					// The width argument is 0 here because the fullscreen width has already been
					// placed into the HTML.
					updateWebView(targetWebView, finalHtml, 0);
				}
			}
		}
	}

	/*
	 * Request a single ad for the desired Fullscreen banner format.
	 * 
	 * @param fullscreenBannerFormat
	 * The format of the Fullscreen banner ad that you request from ARENA.
	 */
	protected String performAdRequestForFullscreenBanner(int _fullscreenBannerFormat) {
		
		// Retrieve the associated manager objects based on their format
		LinearLayout targetView = null;
		// The container is used only for the start callback, so an unknown format passes null.
		switch (_fullscreenBannerFormat) {
		
			case BDArenaAdvFullscreenBannerFormat.BDArenaAdvFullscreenBannerSmartphone:
				targetView = fullscreenSmartphoneBannerView;
				break;
				
			case BDArenaAdvFullscreenBannerFormat.BDArenaAdvFullscreenBannerTablet:
				targetView = fullscreenTabletBannerView;
				break;
				
			default:
				break;
		}

		// Fullscreen requests use a start callback that is separate from the banner one.
		listener.arenaAdvConnectorWillStartRequestForFullscreenBannerView(targetView);
		
		BDParams param = new BDParams();
		// adType "fullscreen_image" selects the fullscreen slots and the fullscreen failure
		// callback downstream.
		param.put("adType", "fullscreen_image");
		param.put("bannerFormatString", ((Integer)_fullscreenBannerFormat).toString());
		
		return performAdRequestWithParams(param);
	}
	
	/*
	 * Request an ad based on the parameters
	 * 
	 * @param param
	 * The parameters of the ad request. It is your responsibility to put right values. ("adType" is String / type of ad, "bannerFormatString" is String / format of banner)
	 */
	protected synchronized String performAdRequestWithParams(BDParams param) {
		
		// Null is returned for every failure; each failure path except an unrecognized reply
		// string also reports through callListener before returning.
		String response = null;
		try {
			
			String adType = (String) param.get("adType");
			String bannerFormatString = (String) param.get("bannerFormatString");
		
			View targetView = null;
			BDArenaAdvWebView targetWebView = null;
			CustomBoolean requestInAction = null;
			// The ad type decides which failure callback callListener will use for the rest of
			// this call.
			if (adType.equals("clip")) {
				errorListener = ClipListener;
				targetView = (View) param.get("clipContainerView");
			}
			else if (adType.equals("banner")) {
				errorListener = BannerListener;
				// A non-numeric bannerFormatString throws NumberFormatException from
				// Integer.valueOf, which none of the catch blocks below handle.
				switch (Integer.valueOf(bannerFormatString)) {
					
					case BDArenaAdvBannerFormat.BDArenaAdvBannerFormat320x53:
						// A fresh true flag is stored in the field and kept locally, so that
						// exactly this object is cleared after the round trip.
						isBanner320x53RequestInAction = new CustomBoolean(true);
						requestInAction = isBanner320x53RequestInAction;
						targetWebView = bannerWebView320x53;
						targetView = bannerView320x53;
						break;
						
					case BDArenaAdvBannerFormat.BDArenaAdvBannerFormat300x250:
						isBanner300x250RequestInAction = new CustomBoolean(true); 
						requestInAction = isBanner300x250RequestInAction;
						targetWebView = bannerWebView300x250;
						targetView = bannerView300x250;
						break;
						
					case BDArenaAdvBannerFormat.BDArenaAdvBannerFormat468x60:
						isBanner468x60RequestInAction = new CustomBoolean(true);
						requestInAction = isBanner468x60RequestInAction;
						targetWebView = bannerWebView468x60;
						targetView = bannerView468x60;
						break;
						
					case BDArenaAdvBannerFormat.BDArenaAdvBannerFormat728x90:
						isBanner728x90RequestInAction = new CustomBoolean(true);
						requestInAction = isBanner728x90RequestInAction;
						targetWebView = bannerWebView728x90;
						targetView = bannerView728x90;
						break;
				}
			}
			else if (adType.equals("fullscreen_image")) {
				errorListener = FullscreenBannerListener;
				switch (Integer.valueOf(bannerFormatString)) {
					
					case BDArenaAdvFullscreenBannerFormat.BDArenaAdvFullscreenBannerSmartphone:
						isFullscreenBannerSmartphoneRequestInAction = new CustomBoolean(true); 
						requestInAction = isFullscreenBannerSmartphoneRequestInAction;
						targetWebView = fullscreenSmartphoneWebView;
						targetView = fullscreenSmartphoneBannerView;
						break;
						
					case BDArenaAdvFullscreenBannerFormat.BDArenaAdvFullscreenBannerTablet:
						isFullscreenBannerTabletRequestInAction = new CustomBoolean(true); 
						requestInAction = isFullscreenBannerTabletRequestInAction;
						targetWebView = fullscreenTabletWebView;
						targetView = fullscreenTabletBannerView;
						break;
				}
			}
			
			// Only recognized slots, or a clip with a container view, get a request; anything else
			// returns null without a callback.
			if ((targetView != null || targetWebView != null)) {
			
				/*---------------------------------------------
				 * Zero: Communicate with ARENA ad director
				 * ---------------------------------------------
				 */
				String runEnvironment = "live";
				// The environment name is sent to the backend and also turns on sandbox caching of
				// the last received ad.
				if (BDArenaSettings.isRunInSandbox()) {
					runEnvironment = "sandbox";
				}
				BDParams params = new BDParams();
				params.put("method", "get_ad");
				
				BDParams paramsData = new BDParams();
				// Token and device fields are sent only for an authenticated player; the other
				// fields go with every request.
				if(BDArenaConnectorCore.getInstance().isLocalPlayerAuthenticated()) {
					paramsData.put("access_token", BDArenaConnectorCore.getInstance().getAccessToken());
					// Device strings are Base64-encoded from their bytes before being placed in
					// the request.
					paramsData.put("device_system_name", BDBase64.encodeBytes(BDArenaConnectorCore.getInstance().getLocalPlayerData().getDeviceSystemName().getBytes()));
					paramsData.put("device_system_version", BDBase64.encodeBytes(BDArenaConnectorCore.getInstance().getLocalPlayerData().getDeviceSystemVersion().getBytes()));
					paramsData.put("device_model", BDBase64.encodeBytes(BDArenaConnectorCore.getInstance().getLocalPlayerData().getDeviceModel().getBytes()));
				}
				// The request is nested as {"method":"get_ad","params":{...}} and serialized by
				// connectToAdv.
				paramsData.put("user_agent", userAgent);
				paramsData.put("app_key", BDArenaConnectorCore.getInstance().getAppKey());
				paramsData.put("ad_type", adType);
				paramsData.put("environment", runEnvironment);
				paramsData.put("banner_format", bannerFormatString);
				paramsData.put("app_version", BDUtils.getAppVersion(context));
				paramsData.put("app_identifier", BDUtils.getAppPackageName(context));
				paramsData.put("sdk_version", "3.4.1");
				paramsData.put("udid", BDUtils.getUniqueDeviceIdentifier());
				// The same device identifier is sent under both keys.
				paramsData.put("advertising_id", BDUtils.getUniqueDeviceIdentifier());
				paramsData.put("network_reachability_status", BDConnectivity.getNetworkStatus(context));
				paramsData.put("telephony_radio_access_technology", BDConnectivity.getRadioAccessTechnology(context));
				
				params.put("params", paramsData);
				
				response = null;
				// A positive result means the greeting was accepted and the request was written,
				// with the socket still open for the reply.
				int success = connectToAdv(params);
				if (success > 0) {
				    // Reads one separator-terminated reply, then closes the connection, so each
				    // request uses its own socket.
				    response = receiver();
				    closeConnection();
				}		
				// The flag is cleared right after the network step and before parsing, so a later
				// parse error still frees the slot.
				if (requestInAction != null)
					requestInAction.setResult(false);
				
				// If the connection failed, response is still null here, and that ends up in the
				// NullPointerException handler as error 801.
				JSONObject json = new JSONObject(response);
				// The "response" field holds a status word that selects one of the branches below.
				response = json.getString("response");
				
				// With no ad available, sandbox mode falls back to the last ad cached for this
				// type and format; live mode reports 801.
				if (response == null || response.equals("no_ad_available")) {
					
					String responseString = null;
					
					if (runEnvironment.equalsIgnoreCase("sandbox")) {
						
						// Preference key example: a banner of format 2 uses
						// "arenadaemon_sandbox_banner_2", while other ad types have no format
						// suffix.
						String idPref = "arenadaemon" + "_sandbox_" + adType;
						
						if (adType.equalsIgnoreCase("banner")) {
							idPref += "_" + bannerFormatString;
						}
						
						// Retrieve the last banner data received for the requested format from preferences
						SharedPreferences pref = context.getSharedPreferences("arenadaemon", Context.MODE_PRIVATE);
						// Returns null when nothing has been cached yet, which leads to the 801
						// error below.
						responseString = pref.getString(idPref, null);
					}
					
					// A cached ad is returned as if it had just been received, with no error
					// callback.
					if (responseString != null) {
						response = responseString;
					}
					else {
						// Reported through callListener, which passes a null view to the chosen
						// callback.
						BDArenaError error = new BDArenaError("ArenaErrorDomain", 801);
						error.addParam("description", "No ad available");
						callListener(error);
						response = null;
					}
				}
				else if (response.equals("adv_not_enabled")) {
					// The feature is disabled for this app on the backend side; the caller gets
					// error 802 and a null result.
					BDLogger.d(TAG, "BDArenaConnector : ADV feature is currently not enabled for your application. If you like to activate the ADV feature, please contact us at support@adsupport.example", BDArenaSettings.isEnabledArenaAdvConsoleLog());
					BDArenaError error = new BDArenaError("ArenaErrorDomain", 802);
					error.addParam("description", "Adv not enabled");
					callListener(error);
					response = null;
				}
				else if (response.equals("ad_received")) {
					// The ad payload in "data" is Base64-encoded and is decoded into the string
					// returned to the caller.
					response = new String(BDBase64.decode(json.getString("data")));
					
					if (response != null) {
						
						if (runEnvironment.equalsIgnoreCase("sandbox")) {
							// Save the last banner data sent by the ARENA backend in preferences for sandbox mode
							
							String idPref = "arenadaemon" + "_sandbox_" + adType;
							
							// Must build the same key as the read path above, or sandbox fallback
							// would never find the stored ad.
							if (adType.equalsIgnoreCase("banner")) {
								idPref += "_" + bannerFormatString;
							}
							
							SharedPreferences pref = context.getSharedPreferences("arenadaemon", Context.MODE_PRIVATE);
							SharedPreferences.Editor prefEditor = pref.edit();
							prefEditor.putString(idPref, response);
							// apply writes the preference asynchronously, so the request thread
							// does not wait on disk.
							prefEditor.apply();
						}
					}
					else
						response = null;
				}
				else {
					// Any status word not handled above yields null with no listener callback.
					response = null;
				}
			}
		} catch (NullPointerException e) {
			// Null values anywhere in the request, such as a failed connection or missing core
			// data, are reported as a missing ad.
			BDArenaError error = new BDArenaError("ArenaErrorDomain", 801);
			error.addParam("description", "No ad available");
			callListener(error);
			response = null;
		} catch (JSONException e) {
			// A malformed reply or a missing "response" or "data" field also becomes error 801.
			BDArenaError error = new BDArenaError("ArenaErrorDomain", 801);
			error.addParam("description", "No ad available");
			callListener(error);
			response = null;
		} catch (IOException e) {
			// I/O failures surface as 801 through the same callback as the other errors.
			BDArenaError error = new BDArenaError("ArenaErrorDomain", 801);
			error.addParam("description", "No ad available");
			callListener(error);
			response = null;
		}
		// Holds decoded markup for banners and fullscreen ads, and a still-encoded payload for
		// clips.
		return response;
	}
	/**
	 * Reads one reply ending at the separator and returns the text before it, or null on end of
	 * stream, I/O error or a null reader.
	 */
	protected String receiver() {
		// Reads in blocks of up to 512 chars, so a long reply is built from several reads.
		char[] buffer = new char[512];
		
		try {
			String inString = "";
			// Ends only on the separator, end of stream, or an exception such as the socket read
			// timeout.
			while (true) {
				int readedByte = in.read(buffer, 0, buffer.length);
				if (readedByte == -1) break;
				String bufferString = new String(buffer, 0, readedByte);
				// Only the current block is searched; for example, blocks "{\"a\":1" and "}\r"
				// give "{\"a\":1}".
				int separatorIndex = bufferString.indexOf(lineSeparator);
				if (separatorIndex == -1) {
					inString += bufferString;
					continue;
				}

				// Characters after the separator in the same block are discarded.
				inString += bufferString.substring(0, separatorIndex);
				BDLogger.d(TAG, "response received -> " + inString, BDArenaSettings.isEnabledArenaAdvConsoleLog());
				return inString;
			} 
		}
		catch (NullPointerException e) {
		}
		catch (IOException e) {
		}
		// Reached on end of stream before a separator, or after a caught exception.
		return null;
	}

	/**
	 * Returns -2 for a null message, -1 when there is no connection or the write fails, and 0 once
	 * the message and separator have been flushed.
	 */
	protected int sender(String outputMessage) {
		if (outputMessage == null) {
			return -2;
		}
		// Both the socket and the writer must come from connectToAdv for this call to send
		// anything.
		if (socket == null || out == null) return -1;
		// The request carries the access token, so its content is not logged
		BDLogger.d(TAG, "request sent", BDArenaSettings.isEnabledArenaAdvConsoleLog());
		try {
			out.write(outputMessage);
			// The separator marks the end of the request for the server, mirroring how receiver
			// detects the end of the reply.
			out.write(lineSeparator);
			out.flush();
			return 0;
		} catch (IOException e) {
			return -1;
		}
	}
	/**
	 * Dispatches an error to the callback chosen by the current request's errorListener, always
	 * with a null view.
	 */
	protected void callListener(BDArenaError error) {
		if (errorListener == BannerListener)
			listener.arenaAdvConnectorDidFailToReceiveAdForBannerViewWithError(null, error);
		else if (errorListener == FullscreenBannerListener)
			listener.arenaAdvConnectorDidFailToReceiveAdForFullscreenBannerViewWithError(null, error);
		else if (errorListener == ClipListener)
			listener.arenaAdvConnectorClipDidFailToReceiveAd(null, error);
	}
	
	/**
	 * Opens a socket, checks the server greeting and sends the request JSON, returning 1 on
	 * success and -1 on any failure after closing the connection.
	 */
	protected int connectToAdv(BDParams params) {
		int _port = port;
		String _host = host;
		// _port is not changed inside the loop, so a mismatched greeting hits the port check below
		// and returns -1 after a single attempt.
		while (true) {
			try {
				// Each attempt replaces the shared socket, reader and writer fields that sender
				// and receiver use.
				socket = new Socket(_host, _port);
				// The timeout applies to every read on this socket, including the greeting read
				// and the later reply read in receiver.
				socket.setSoTimeout(30000); // Throws a timeout exception if no server response is received in 30 seconds
				out = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));
				in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
				
				/* Check that server send the appropriate reply when a connection is estabilished */
				char[] data = new char[1024];
				int length;
				// Only one read is done for the greeting, so it must arrive complete in that read
				// to match.
				length=  in.read(data, 0, data.length);
				// The server closed the connection before sending anything.
				if (length == -1) {
					closeConnection();
					return -1;
				}
				String responseMessage = new String(data, 0, length);
				// The greeting must match exactly, including the trailing newline; anything else
				// counts as not welcomed.
				if (responseMessage.equals("welcome to arena adv\n")) {
					BDLogger.d(TAG, "response received -> " + responseMessage, BDArenaSettings.isEnabledArenaAdvConsoleLog());
				
					// A JSONException from building the JSON is caught below and treated as a
					// connection failure.
					JSONObject json = params.getJSONObject();
					// Only -1 is checked; a null message would return -2 from sender and still
					// count as success here.
					if (sender(json.toString()) == -1) {
						closeConnection();
						return -1;
					}

					// The connection is left open on purpose so the caller can read the reply and
					// then close it.
					return 1;
				}
			}
			catch (UnknownHostException e) {
				// Every failure path closes whatever was opened so the next request starts from
				// null fields.
				closeConnection();
				return -1;
			}
			catch (SocketTimeoutException e) {
				closeConnection();
				return -1;
			}
			catch (IOException e) {
				closeConnection();
				return -1;
			} catch (JSONException e) {
				closeConnection();
				return -1;
			}
			// Reached only after a greeting mismatch; the connection is closed and the mismatch is
			// logged as server overload.
			if (port == _port) {
				BDLogger.d(TAG, "server overloaded", BDArenaSettings.isEnabledArenaAdvConsoleLog());
				closeConnection();
				return -1;
			}
		}
	}
	
	/**
	 * Closes and nulls the writer, reader and socket in that order; safe to call when some or all
	 * are already null.
	 */
	protected void closeConnection() {
		try {
			// An IOException on one close skips the closes after it, leaving those fields set.
			if (out != null) {
				out.close();
				out = null;
			}
			if (in != null) {
				in.close();
				in = null;
			}
			if (socket != null) {
				socket.close();
				socket = null;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	
	/* Getter method to obtain a reference to the banner view attached to the ARENA server for the format 320x53.
	 * You have to set a listener in order to be notified about the ad loading events. */
	public LinearLayout getBannerViewForFormat320x53() {
		// The returned container holds its web view from init, and its ad content changes whenever
		// a request for this slot succeeds.
		return bannerView320x53;
	}
	
	/* Getter method to obtain a reference to the banner view attached to the ARENA server for the format 300x250.
	 * You have to set a listener in order to be notified about the ad loading events. */
	public LinearLayout getBannerViewForFormat300x250() {
		return bannerView300x250;
	}
	
	/* Getter method to obtain a reference to the banner view attached to the ARENA server for the format 468x60.
	 * You have to set a listener in order to be notified about the ad loading events. */
	public LinearLayout getBannerViewForFormat468x60() {
		return bannerView468x60;
	}
	
	/* Getter method to obtain a reference to the banner view attached to the ARENA server for the format 728x90.
	 * You have to set a listener in order to be notified about the ad loading events. */
	public LinearLayout getBannerViewForFormat728x90() {
		return bannerView728x90;
	}
	
	/* Getter method to obtain a reference to the Fullscreen banner view for the format Smartphone.
	 * You have to set a listener in order to be notified about the ad loading events. */
	public LinearLayout getFullscreenSmartphoneBannerView() {
		return fullscreenSmartphoneBannerView;
	}
	
	/* Getter method to obtain a reference to the Fullscreen banner view for the format Tablet.
	 * You have to set a listener in order to be notified about the ad loading events. */
	public LinearLayout getFullscreenTabletBannerView() {
		return fullscreenTabletBannerView;
	}
	
	/* Returns a boolean value that indicates whether the rotation mode is enable or not for the desired banner format.
	 * 
	 * @param bannerFormat
	 * The format of the banner view whose running status you want to check.
	 */
	public boolean isRotationActiveForBannerFormat(int _bannerFormat) {
		// Unknown formats report false.
		boolean value = false;
		
		// Read the rotation flag of the requested banner format
		switch (_bannerFormat) {
			
			case BDArenaAdvBannerFormat.BDArenaAdvBannerFormat320x53:
				value = isRotationForBanner320x53Enabled;
				break;
				
			case BDArenaAdvBannerFormat.BDArenaAdvBannerFormat300x250:
				value = isRotationForBanner300x250Enabled;
				break;
				
			case BDArenaAdvBannerFormat.BDArenaAdvBannerFormat468x60:
				value = isRotationForBanner468x60Enabled;
				break;
				
			case BDArenaAdvBannerFormat.BDArenaAdvBannerFormat728x90:
				value = isRotationForBanner728x90Enabled;
				break;
		}
		
		return value;
	}
	
	/* Enable banner ad rotation mode for the desired banner format.
	 * 
	 * @param bannerFormat
	 * The format of the banner view for which you want to activate the rotation mode.
	 */
	public void enableRotationForBannerFormat(int _bannerFormat) {
		
		// Set the rotation flag of the requested banner format
		switch (_bannerFormat) {
			
			// Setting the flag alone does not start requests; startBannerRotation must also be
			// active for the thread to serve this slot.
			case BDArenaAdvBannerFormat.BDArenaAdvBannerFormat320x53:
				isRotationForBanner320x53Enabled = true;
				break;
				
			case BDArenaAdvBannerFormat.BDArenaAdvBannerFormat300x250:
				isRotationForBanner300x250Enabled = true;
				break;
				
			case BDArenaAdvBannerFormat.BDArenaAdvBannerFormat468x60:
				isRotationForBanner468x60Enabled = true;
				break;
				
			case BDArenaAdvBannerFormat.BDArenaAdvBannerFormat728x90:
				isRotationForBanner728x90Enabled = true;
				break;
		}
	}
	
	/* Disable the banner ad rotation mode for the desired banner size.
	 * 
	 * @param bannerFormat
	 * The format of the banner view for which you want to disable the rotation mode.
	 */
	public void disableRotationForBannerFormat(int _bannerFormat) {
		
		// Clear the rotation flag of the requested banner format
		switch (_bannerFormat) {
			
			case BDArenaAdvBannerFormat.BDArenaAdvBannerFormat320x53:
				isRotationForBanner320x53Enabled = false;
				break;
				
			case BDArenaAdvBannerFormat.BDArenaAdvBannerFormat300x250:
				isRotationForBanner300x250Enabled = false;
				break;
				
			case BDArenaAdvBannerFormat.BDArenaAdvBannerFormat468x60:
				isRotationForBanner468x60Enabled = false;
				break;
				
			case BDArenaAdvBannerFormat.BDArenaAdvBannerFormat728x90:
				isRotationForBanner728x90Enabled = false;
				break;
				
			default:
				break;
		}
	}
	
	/*
	 * Private methods
	 */
	protected void updateWebView(final BDArenaAdvWebView targetWebView, String finalHtml, final int bannerWidth) {
		// Posting to the main-thread handler lets rotation and caller threads update web views
		// safely; the bannerWidth argument is not read here.
		handler.post(new Runnable() {
			@Override
			public void run() {
				// A null base URL loads the markup as data; onPageFinished then consumes the
				// frequency cap and reports success.
				targetWebView.loadDataWithBaseURL(null, finalHtml, "text/html", "utf-8", null);
			}
		});
	}
	
	/**
	 * Only pauses rotation; the thread keeps running and idles in 1 second sleeps.
	 */
	protected void disconnect() {
		// Reset object state variables as needed
		isRotationActive = false;
	}

	/**
	 * Banner format codes 1 to 4 are sent as text in "bannerFormatString" and are used as switch
	 * keys throughout the class.
	 */
	public class BDArenaAdvBannerFormat {
		public static final int BDArenaAdvBannerFormat320x53 = 1;
		public static final int BDArenaAdvBannerFormat300x250 = 2;
		public static final int BDArenaAdvBannerFormat468x60 = 3;
		public static final int BDArenaAdvBannerFormat728x90 = 4;
	}
	
	/**
	 * Fullscreen codes 5 and 6 do not overlap the banner codes, so one format string cannot name
	 * both kinds.
	 */
	public class BDArenaAdvFullscreenBannerFormat {
		public static final int BDArenaAdvFullscreenBannerSmartphone = 5;
		public static final int BDArenaAdvFullscreenBannerTablet = 6;
	}
	
	public class ARENA_ADV_TYPE {
		public static final int ARENA_ADV_TYPE_BANNER = 0;
		public static final int ARENA_ADV_TYPE_FULLSCREEN_IMAGE = 1;
		public static final int ARENA_ADV_TYPE_FULLSCREEN_CLIP = 2;
	}

	/**
	 * Checks the clip slot's frequency cap, requests clip campaigns, keeps the entries that have
	 * both a VAST URL and a player, and starts a clip manager for them.
	 */
	protected void requestAdClip(final Context _context, final RelativeLayout containerView, final BDArenaAdClipConfigData configData) {
		
		// Perform a request to the backend to retrieve a list of available advertising campaigns
		
		BDArenaFrequencyCapManager.updateCurrentRequestPerSessionIndex(_context);
		
		// A null configData is replaced with a default config, so the code below always has an
		// object to read and update.
		BDArenaAdClipConfigData config;
		if (configData == null) {
			config = new BDArenaAdClipConfigData();
		}
		else {
			config = configData;
		}
		
		// Clips without a slot share the "DEFAULT" capping slot.
		if (config.getFrequencyCapSlotIdentifier() == null)
			config.setFrequencyCapSlotIdentifier("DEFAULT");
		
		// A capped request never contacts the backend and reports 804 with the container view.
		if (!BDArenaFrequencyCapManager.canDisplayAdForItem(context, config.getFrequencyCapSlotIdentifier())) {
			BDArenaError error = new BDArenaError("ArenaErrorDomain", 804);
			error.addParam("description", "Blocked by frequency capping rules");
			listener.arenaAdvConnectorClipDidFailToReceiveAd(containerView, error);
		}
		else {
		
			String adParamsRequest = null;
			
			BDParams params = new BDParams();
			params.put("adType", "clip");
			// The container goes into the params so performAdRequestWithParams accepts the clip
			// request and picks the clip callback.
			params.put("clipContainerView", containerView);
        	
			// Runs synchronously on the calling thread and returns the payload decoded once, or
			// null after an error has been reported.
			adParamsRequest = performAdRequestWithParams(params);
			
			if (adParamsRequest != null) {
				try {
					// The clip payload is Base64-decoded a second time here before it is parsed as
					// a JSON array.
					adParamsRequest = new String(BDBase64.decode(adParamsRequest));
					JSONArray responseJson = new JSONArray(adParamsRequest);
					// An empty array is reported as 801; a non-empty one goes on to the manager
					// even if the filter below keeps nothing.
					if (responseJson.length() != 0) {
						ArrayList<TreeMap<String, String>> tagsList = new ArrayList<TreeMap<String, String>>();
						JSONObject currentTagJson;
						TreeMap<String, String> currentTag;
						for (int i = 0; i < responseJson.length(); i++) {
							currentTagJson = responseJson.getJSONObject(i);
							// Entries missing either key are skipped silently.
							if (currentTagJson.has("vast_url") && currentTagJson.has("video_player")) {
								currentTag = new TreeMap<String, String>();
								currentTag.put("vast_url", currentTagJson.getString("vast_url"));
								currentTag.put("video_player", currentTagJson.getString("video_player"));
								tagsList.add(currentTag);
							}
						}
						
						// The manager receives this connector so it can later remove itself
						// through removeManagerFromArray.
						BDArenaAdvClipManager clipManager = new BDArenaAdvClipManager(_context, BDArenaAdvConnector.this, tagsList, containerView, config);
						clipManagerArray.add(clipManager);
						// The manager is added to the list before its job starts, so play and skip
						// calls can find it.
						clipManager.startJob();
					}
					else {
						BDArenaError error = new BDArenaError("ArenaErrorDomain", 801);
						error.addParam("description", "No ad available");
						listener.arenaAdvConnectorClipDidFailToReceiveAd(containerView, error);
					}
				 } catch (IOException e1) {
					 // Decode or parse failures are reported as 500 with the container view.
					 BDArenaError error = new BDArenaError("ArenaErrorDomain", 500);
					 error.addParam("description", "Internal Server Error");
					 listener.arenaAdvConnectorClipDidFailToReceiveAd(containerView, error);
				 } catch (JSONException e) {
					 BDArenaError error = new BDArenaError("ArenaErrorDomain", 500);
					 error.addParam("description", "Internal Server Error");
					 listener.arenaAdvConnectorClipDidFailToReceiveAd(containerView, error);
				 } 
			}
		}
		
	}
	
	protected void playClipInView(final RelativeLayout containerView) {
		// Forward the request for reproducing the clip to the appropriate BDArenaAdvClipManager
		boolean controllerFound = false;
		// Iterating over a copy keeps the loop from a ConcurrentModificationException if a manager
		// changes the list during the call.
		ArrayList<BDArenaAdvClipManager> controllers = new ArrayList<BDArenaAdvClipManager>(clipManagerArray);
		for (BDArenaAdvClipManager contr : controllers) {
			// The first manager that accepts the container handles it, and the others are not
			// asked.
			if (contr.playClipInView(containerView)) {
				controllerFound = true;
				break;
			}
		}
		// No manager claimed this container, so the caller gets error 803.
		if (! controllerFound) {
			BDLogger.d(TAG, "In order to play an ad clip within a RelativeLayout, you need to call 'advRequestAdClip' first.", BDArenaSettings.isEnabledArenaAdvConsoleLog());
			BDArenaError error = new BDArenaError("ArenaErrorDomain", 803);
			error.addParam("description", "Cannot play ad clip because the ad request missing");
			listener.arenaAdvConnectorClipDidFailToReceiveAd(containerView, error);
		}
	}
	
	protected void skipClipInView(final RelativeLayout containerView) {
		// Forward the request to skip the clip to the appropriate BDArenaAdvClipManager
		boolean controllerFound = false;
		// A copy is used for the same reason as in playClipInView.
		ArrayList<BDArenaAdvClipManager> controllers = new ArrayList<BDArenaAdvClipManager>(clipManagerArray);
		for (BDArenaAdvClipManager contr : controllers) {
			if (contr.skipClipInView(containerView)) {
				controllerFound = true;
				break;
			}
		}
		// Skipping with no matching manager reports 803, with the same log text and error as a
		// failed play.
		if (! controllerFound) {
			BDLogger.d(TAG, "In order to play an ad clip within a RelativeLayout, you need to call 'advRequestAdClip' first.", BDArenaSettings.isEnabledArenaAdvConsoleLog());
			BDArenaError error = new BDArenaError("ArenaErrorDomain", 803);
			error.addParam("description", "Cannot play ad clip because the ad request missing");
			listener.arenaAdvConnectorClipDidFailToReceiveAd(containerView, error);
		}
	}
	
	protected void resizeClipInView(final RelativeLayout containerView, final int newWidth, final int newHeight) {
		// Forward the request to resize the clip to every BDArenaAdvClipManager
		ArrayList<BDArenaAdvClipManager> controllers = new ArrayList<BDArenaAdvClipManager>(clipManagerArray);
		// Every manager is asked to resize; no error is raised when none of them holds this
		// container.
		for (BDArenaAdvClipManager contr : controllers) {
			contr.resizeClipInView(containerView, newWidth, newHeight);
		}
	}
	
	/**
	 * Called by a clip manager to drop itself, so later play, skip and resize calls no longer
	 * reach it.
	 */
	protected void removeManagerFromArray(BDArenaAdvClipManager manager) {
		clipManagerArray.remove(manager);
	}
}
