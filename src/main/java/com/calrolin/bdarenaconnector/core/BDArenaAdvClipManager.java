/*
 * Walks an ordered list of ad tags, asking each in turn for a video clip ad until one loads, using
 * either the OIS instream SDK or the internal MTK VAST player depending on the tag's
 * "video_player" value. startJob resets the index and requestAdForNextIndex advances it; every
 * error or passback callback calls requestAdForNextIndex again, and running past the last tag
 * reports error 801 and removes this manager from the connector. Player creation runs in a
 * Runnable posted to a main-looper Handler and ends by storing its listener in vastPlayer.
 * playClipInView, skipClipInView and resizeClipInView find the player through that field, and the
 * listeners forward ready, progress, ready-to-skip and finish events to advConnector.listener.
 */
package com.calrolin.bdarenaconnector.core;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.widget.RelativeLayout;

import com.calrolin.bdarenaconnector.data.BDArenaAdClipConfigData;
import com.calrolin.bdarenaconnector.exception.BDArenaError;
import com.calrolin.bdarenaconnector.utils.BDArenaFrequencyCapManager;
import com.calrolin.bdarenaconnector.utils.BDLogger;
import com.mobiletoolkit.MTKVastPlayer;
import com.mobiletoolkit.MTKVastPlayerListener;
import com.mobiletoolkit.config.VastPlayerConfiguration;
import com.mobiletoolkit.exceptions.MTKError;
import com.peltevel.android.OIS;
import com.peltevel.android.controller.OISinstreamController;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

public class BDArenaAdvClipManager {

    private Context context;
    private BDArenaAdvConnector advConnector;

    /**
     * Each map is one tag read through the keys "vast_url" and "video_player"; list order is the
     * fallback order in which tags are tried.
     */
    private ArrayList<TreeMap<String, String>> tagsList;
    /**
     * Index of the tag being tried; it is -1 before the first request so that the pre-increment
     * lands on 0.
     */
    private int currentTagIndex;
    private Handler handler;

    /**
     * Holds the active listener (OISResponseListener or InternalVastPlayerListener), not the
     * player itself; the play, skip and resize methods use instanceof on it to reach the
     * controller.
     */
    private Object vastPlayer;
    private RelativeLayout clipContainerView;
    private BDArenaAdClipConfigData clipConfigData;



	public BDArenaAdvClipManager(Context context, BDArenaAdvConnector advConnector, ArrayList<TreeMap<String, String>> tagsList, RelativeLayout clipContainerView, BDArenaAdClipConfigData clipConfigData) {
		this.context = context;
		this.advConnector = advConnector;
		this.tagsList = tagsList;
		this.clipContainerView = clipContainerView;
		this.clipConfigData = clipConfigData;
		// Bound to the main looper so that player and view creation runs on the UI thread whatever
		// thread calls startJob.
		this.handler = new Handler(context.getMainLooper());
	}



	/**
	 * Resetting to -1 makes each call start again from the first tag.
	 */
	protected void startJob() {
		currentTagIndex = -1;
		requestAdForNextIndex();
	}



	private void requestAdForNextIndex() {
		// With three tags, successive calls try indexes 0, 1 and 2; the fourth call gives 3 >= 3
		// and takes the failure branch.
		currentTagIndex++;

		// The failure is reported once and the manager is removed; the return keeps any player
		// from being posted.
		if (tagsList == null || currentTagIndex >= tagsList.size()) {
			BDArenaError error = new BDArenaError("ArenaErrorDomain", 801);
			error.addParam("description", "No ad available");
			advConnector.listener.arenaAdvConnectorClipDidFailToReceiveAd(clipContainerView, error);
			advConnector.removeManagerFromArray(this);
			return;
		}

		Map<String, String> currentTag = tagsList.get(currentTagIndex);
		final String tagURL = currentTag.get("vast_url");
		final String playerType = currentTag.get("video_player");

        // playerType is dereferenced without a null check, so every tag must carry "video_player".
        // A smartclip tag with no "vast_url" moves on to the next tag.
        if (playerType.equalsIgnoreCase("smartclip")) {
            if (tagURL != null) {
                final String adCall = tagURL;
                // The Runnable runs later on the main thread, so this method returns before any
                // player exists.
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        // SmartClip ad request
                        OISinstreamController instreamSDK = new OIS(context).instreamController(clipContainerView);
                        // The listener is attached before the preroll is configured, so every SDK
                        // callback for this request reaches it.
                        final OISResponseListener respListener = new OISResponseListener(instreamSDK, clipConfigData.getFrequencyCapSlotIdentifier());
                        instreamSDK.setResponseListener(respListener);

                        // in sandbox mode the tag URL is used unchanged
                        Random random = new Random();
                        // Eight random decimal digits built by string concatenation, for example
                        // "04719382", so leading zeros are kept.
                        String randomString = "" +
                                random.nextInt(10) +
                                random.nextInt(10) +
                                random.nextInt(10) +
                                random.nextInt(10) +
                                random.nextInt(10) +
                                random.nextInt(10) +
                                random.nextInt(10) +
                                random.nextInt(10);
                        String tagURL;
                        if (BDArenaConnectorCore.getInstance().isRunningInSandbox()) {
                            tagURL = adCall;
                        }
                        else {
                            //make it unique
                            tagURL = adCall + "&rnd=" + randomString;
                        }
                        // Autostart is off, so the ad only starts once playClipInView calls
                        // startLinearAd.
                        instreamSDK.config().addPreroll(tagURL);
                        instreamSDK.config().setLinearAutostart(false);
                        instreamSDK.config().setCountdownEnabled(true);
                        instreamSDK.config().setCountdownText("Please wait [remaining] seconds...");

                        // -1 means no skip setting for this slot; otherwise the listener's
                        // progress callback announces ready-to-skip once elapsed seconds reach
                        // skipAfter.
                        int skipAfter = BDArenaFrequencyCapManager.getSkipAfterSecsValueForItem(context, clipConfigData.getFrequencyCapSlotIdentifier());
                        if (skipAfter != -1) {
                            //allow skip overrides the presented skip-button and the skip itself at the declared time
                            respListener.allowSkipAfterDelay = skipAfter;
                            respListener.allowSkipElapsedTime = 0;

                            // When the core asks to keep the skip button hidden, the SDK's
                            // close-button delay is left unset and only the ready-to-skip callback
                            // signals the skip point.
                            if (!BDArenaConnectorCore.getInstance().advKeepSkipButtonHiddenAfterDelay()) {
                                instreamSDK.config().setLinearCloseButtonDelay(skipAfter);
                            }
                        }

                        // A null config value keeps the earlier setting; a non-null countdown text
                        // replaces the default set above.
                        if (clipConfigData.getCountdownText() != null) {
                            instreamSDK.config().setCountdownText(clipConfigData.getCountdownText());
                        }
                        if (clipConfigData.getClickThruAlertTitle() != null) {
                            instreamSDK.config().setClickThruAlertTitle(clipConfigData.getClickThruAlertTitle());
                        }
                        if (clipConfigData.getClickThruAlertMessage() != null) {
                            instreamSDK.config().setClickThruAlertMessage(clipConfigData.getClickThruAlertMessage());
                        }
                        if (clipConfigData.getClickThruAlertOpenButtonTitle() != null) {
                            instreamSDK.config().setClickThruAlertOpenButtonTitle(clipConfigData.getClickThruAlertOpenButtonTitle());
                        }
                        if (clipConfigData.getClickThruAlertCancelButtonTitle() != null) {
                            instreamSDK.config().setClickThruAlertCancelButtonTitle(clipConfigData.getClickThruAlertCancelButtonTitle());
                        }
                        instreamSDK.config().setShowLoadingView(clipConfigData.isShowLoadingView());

                        // Starts the preroll request; its outcome arrives through respListener's
                        // callbacks.
                        instreamSDK.onBeforeContent();

                        // Assigned last, so until this runs, play and skip find no matching
                        // controller and return false.
                        vastPlayer = respListener;
                    }

                });
            }
            else {
                // A smartclip tag without a URL is skipped synchronously in the same call stack.
                requestAdForNextIndex();
            }
        }
		else if (playerType.equalsIgnoreCase("internal")) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    // Internal player ad request
                    InternalVastPlayerListener playerListener = new InternalVastPlayerListener(clipContainerView, clipConfigData.getFrequencyCapSlotIdentifier());

                    // Create VAST player configuration
                    VastPlayerConfiguration playerConfig = new VastPlayerConfiguration();

                    // Same skip rule as the smartclip branch, applied to the internal player's
                    // configuration.
                    int skipAfter = BDArenaFrequencyCapManager.getSkipAfterSecsValueForItem(context, clipConfigData.getFrequencyCapSlotIdentifier());
                    if (skipAfter != -1) {
                        //allow skip overrides the presented skip-button and the skip itself at the declared time
                        playerListener.allowSkipAfterDelay = skipAfter;
                        playerListener.allowSkipElapsedTime = 0;

                        if (!BDArenaConnectorCore.getInstance().advKeepSkipButtonHiddenAfterDelay()) {
                            playerConfig.setSkipButtonDelay(skipAfter);
                        }
                    }

                    if (clipConfigData.getCountdownText() != null) {
                        playerConfig.setOverlayTitle(clipConfigData.getCountdownText());
                    }
                    if (clipConfigData.getClickThruAlertTitle() != null) {
                        playerConfig.setClickAlertMessage(clipConfigData.getClickThruAlertTitle());
                    }
                    if (clipConfigData.getClickThruAlertMessage() != null) {
                        playerConfig.setClickAlertMessage(clipConfigData.getClickThruAlertMessage());
                    }
                    if (clipConfigData.getClickThruAlertOpenButtonTitle() != null) {
                        playerConfig.setClickAlertOkButton(clipConfigData.getClickThruAlertOpenButtonTitle());
                    }
                    if (clipConfigData.getClickThruAlertCancelButtonTitle() != null) {
                        playerConfig.setClickAlertCancelButton(clipConfigData.getClickThruAlertCancelButtonTitle());
                    }

                    // Create and load player
                    MTKVastPlayer mVastPlayer = new MTKVastPlayer(context, tagURL, playerConfig, clipContainerView, playerListener);
                    mVastPlayer.loadPlayer();

                    // The controller is set before vastPlayer is assigned, so play and skip always
                    // find it once this listener is stored.
                    playerListener.setController(mVastPlayer);

                    vastPlayer = playerListener;
                }

            });
		}
		else {
			// Any unrecognised player type moves on to the next tag.
			requestAdForNextIndex();
		}
	}



	/**
	 * Matches by reference equality between the stored player's container and containerView,
	 * checking the OIS player first and then the internal one; returns false if neither matches.
	 */
	protected boolean playClipInView(RelativeLayout containerView) {
		boolean result = true;
		boolean controllerFound = false;
		if (vastPlayer instanceof OISResponseListener) {
			OISResponseListener contr = (OISResponseListener)vastPlayer;
			if (contr.getController().getAdHolder() == containerView) {
				contr.getController().startLinearAd();
				controllerFound = true;
			}
		}

		if (!controllerFound) {
			if (vastPlayer instanceof InternalVastPlayerListener) {
				InternalVastPlayerListener contr = (InternalVastPlayerListener)vastPlayer;
				if (contr.getController().getClipContainerLayout() == containerView) {
					contr.getController().showPlayer();
					controllerFound = true;
				}
			}

			if (!controllerFound) {
				result = false;
			}
		}

		return result;
	}



	protected boolean skipClipInView(RelativeLayout containerView) {
		boolean result = true;
		boolean controllerFound = false;
		if (vastPlayer instanceof OISResponseListener) {
			OISResponseListener contr = (OISResponseListener)vastPlayer;
			if (contr.getController().getAdHolder() == containerView) {
				// The skip only happens after ready-to-skip was announced; the method still
				// returns true for a matching container even when nothing was skipped.
				if(contr.canSkipNotified) {
					contr.getController().skipAllAds();
				}

				controllerFound = true;
			}
		}

		if (!controllerFound) {
			if (vastPlayer instanceof InternalVastPlayerListener) {
				InternalVastPlayerListener contr = (InternalVastPlayerListener)vastPlayer;
				if (contr.getController().getClipContainerLayout() == containerView) {
					if(contr.canSkipNotified) {
						contr.getController().stopPlayer();
					}

					controllerFound = true;
				}
			}

			if (!controllerFound) {
				result = false;
			}
		}

		return result;
	}



    /**
     * Only OIS clips are resized; the fixed size stored here is what updateDimensions returns when
     * the SDK asks.
     */
    protected void resizeClipInView(RelativeLayout containerView, int newWidth, int newHeight) {
        if (vastPlayer instanceof OISResponseListener) {
            OISResponseListener contr = (OISResponseListener)vastPlayer;
            if (contr.getController().getAdHolder() == containerView) {
                contr.setFixedDimensions(newWidth, newHeight);
                contr.getController().resize();
            }
        }
    }



	protected class InternalVastPlayerListener implements MTKVastPlayerListener {

		private MTKVastPlayer controller;
		private RelativeLayout clipContainer;
        private String freqCapID;
        /**
         * -1 disables the ready-to-skip notification, because the check requires
         * allowSkipAfterDelay >= 0.
         */
        public int allowSkipAfterDelay = -1;
        public int allowSkipElapsedTime = -1;
        private boolean canSkipNotified = false;



		public InternalVastPlayerListener(RelativeLayout clipContainer, String freqCapID) {
			this.clipContainer = clipContainer;
            this.freqCapID = freqCapID;
		}



		public void setController(MTKVastPlayer controller) {
			this.controller = controller;
		}



		public MTKVastPlayer getController() {
			return this.controller;
		}



		/* OVERRIDDEN INTERNAL PLAYER METHODS */

		@Override
		public void onPlayerReady() {
			advConnector.listener.arenaAdvConnectorClipReadyToPlay(clipContainer);
		}



		@Override
		public void onPlayerPassback() {
			// A passback reuses the same manager for the next tag; vastPlayer is overwritten when
			// the next Runnable runs.
			requestAdForNextIndex();
		}



		@Override
		public void onPlayerError(MTKError mtkError) {
			requestAdForNextIndex();
		}



		@Override
		public void onPlayerDidSkip() {
            // The frequency cap is marked consumed before the finish callback and removal.
            BDArenaFrequencyCapManager.setDisplayConsumedForItem(context, freqCapID);

			// finish reason 2: skipped
			advConnector.listener.arenaAdvConnectorClipDidFinishPlayback(clipContainer, 2);
			advConnector.removeManagerFromArray(BDArenaAdvClipManager.this);
		}



		@Override
		public void onPlayerDidFinishPlayback() {
            BDArenaFrequencyCapManager.setDisplayConsumedForItem(context, freqCapID);

			// finish reason 1: finished
			advConnector.listener.arenaAdvConnectorClipDidFinishPlayback(clipContainer, 1);
			advConnector.removeManagerFromArray(BDArenaAdvClipManager.this);
		}



		@Override
		public void onPlayerUpdatePlaybackTime(double current, double duration, int quartileIndexReached) {

            // The cast applies to current before the division, so integer division truncates:
            // 5999.9 becomes 5999, then 5.
            allowSkipElapsedTime = (int)current/1000;

            BDLogger.d("BDArenaAdvConnector", "Skip after: " + allowSkipAfterDelay + " - Elapsed time: " + allowSkipElapsedTime, BDArenaSettings.isEnabledArenaAdvConsoleLog());

            // canSkipNotified makes this fire once; with a delay of 5, a time of 4999 gives 4
            // (no), 5000 gives 5 (fires), and later updates are ignored.
            if(!canSkipNotified && allowSkipAfterDelay >= 0 && allowSkipElapsedTime >= allowSkipAfterDelay) {
                canSkipNotified = true;

                advConnector.listener.arenaAdvConnectorClipReadyToSkip(clipContainer);
            }

			advConnector.listener.arenaAdvConnectorClipDidUpdateAdPlaybackTimeAndDuration(clipContainer, current, duration);
		}



        @Override
        public void onPresentingLandingScreen() {
            // Opening the landing screen is reported as a normal finish with reason 1.
            onPlayerDidFinishPlayback();
        }


	}



	protected class OISResponseListener implements OISinstreamController.ResponseListener {

		private OISinstreamController instreamSDK;
		/**
		 * Stays true unless linearPreparedToPlay runs; proceedStart uses it to choose between
		 * trying the next tag and reporting a finish.
		 */
		private boolean didReceivePassback = true;
        private Object layoutListener = null;
        /**
         * -1 means no fixed size; updateDimensions uses the fixed values only when both are set.
         */
        private int fixedW = -1;
        private int fixedH = -1;
        private String freqCapID;
        public int allowSkipAfterDelay = -1;
        public int allowSkipElapsedTime = -1;
        private boolean canSkipNotified = false;



		public OISResponseListener(OISinstreamController controller, String freqCapID) {
			this.instreamSDK = controller;
            this.freqCapID = freqCapID;

            // The layout listener is created by reflection on API 11 and above; any failure only
            // prints the stack trace and leaves layoutListener null, so later detach steps are
            // skipped.
            if (Build.VERSION.SDK_INT >= 11) {
                try {
                    Class cl = Class.forName("com.calrolin.bdarenaconnector.utils.BDClipLayoutChangeListener");

                    // create the instance of the listener
                    layoutListener = cl.newInstance();

                    // add OIS controller to the listener
                    Method setControllerMethod = cl.getDeclaredMethod("addListenerOnController", new Class[] { OISinstreamController.class });
                    setControllerMethod.invoke(layoutListener, instreamSDK);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
		}



        public void setFixedDimensions(int w, int h) {
            this.fixedW = w;
            this.fixedH = h;
        }



		public OISinstreamController getController() {
			return this.instreamSDK;
		}



		/* OVERRIDDEN OIS METHODS */

		@Override
		public void didFailLoad() {
            // The layout listener is detached before moving to the next tag.
            if(layoutListener != null) {
                try {
                    Class cl = Class.forName("com.calrolin.bdarenaconnector.utils.BDClipLayoutChangeListener");

                    // remove OIS controller from the listener
                    Method setControllerMethod = cl.getDeclaredMethod("removeListenerOnController", new Class[] {});
                    setControllerMethod.invoke(layoutListener);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }

			requestAdForNextIndex();
		}



		@Override
		public void willShowAd() {

		}



		@Override
		public void midrollIsActive(boolean active) {

		}



		@Override
		public void linearPreparedToPlay() {
			didReceivePassback = false;
			advConnector.listener.arenaAdvConnectorClipReadyToPlay(instreamSDK.getAdHolder());
		}



        @Override
        public void pauseContent(boolean pause) {

        }



		@Override
		public void proceedStart() {
            if(layoutListener != null) {
                try {
                    Class cl = Class.forName("com.calrolin.bdarenaconnector.utils.BDClipLayoutChangeListener");

                    // remove OIS controller from the listener
                    Method setControllerMethod = cl.getDeclaredMethod("removeListenerOnController", new Class[] {});
                    setControllerMethod.invoke(layoutListener);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }

			// Both branches detach the layout listener first; no prepared linear ad means a
			// passback, so the next tag is tried.
			if (didReceivePassback) {
				// we need a passback
				requestAdForNextIndex();
			}
			else {
                BDArenaFrequencyCapManager.setDisplayConsumedForItem(context, freqCapID);

				// finish reason 1: finished
				advConnector.listener.arenaAdvConnectorClipDidFinishPlayback(instreamSDK.getAdHolder(), 1);
				advConnector.removeManagerFromArray(BDArenaAdvClipManager.this);
			}
		}



		@Override
		public void proceedEnd() {

		}



		@Override
		public void showControls() {

		}



		@Override
		public void hideControls() {

		}



		@Override
		public boolean handleClickThru(String url) {
            return false;
		}



        @Override
        public int[] updateDimensions(int videoW, int videoH) {
            int w;
            int h;

            // check if a fixed dimension has been assigned
            if (fixedW != -1 && fixedH != -1) {
                w = fixedW;
                h = fixedH;
            }
            else {
                // get the holder view dimensions and assign
                w = instreamSDK.getAdHolder().getWidth();
                h = instreamSDK.getAdHolder().getHeight();
            }

            return new int[] {w, h};
        }



		@Override
		public void updateProgress(int duration, int playtime, int buffered) {
            // Integer division: a playtime of 7450 gives 7 elapsed seconds for the skip check.
            allowSkipElapsedTime = playtime/1000;

            BDLogger.d("BDArenaAdvConnector", "Skip after: " + allowSkipAfterDelay + " - Elapsed time: " + allowSkipElapsedTime, BDArenaSettings.isEnabledArenaAdvConsoleLog());

            if(!canSkipNotified && allowSkipAfterDelay >= 0 && allowSkipElapsedTime >= allowSkipAfterDelay) {
                canSkipNotified = true;

                advConnector.listener.arenaAdvConnectorClipReadyToSkip(instreamSDK.getAdHolder());
            }

			// playtime is passed before duration, matching the (current, duration) order used by
			// the internal player.
			advConnector.listener.arenaAdvConnectorClipDidUpdateAdPlaybackTimeAndDuration(instreamSDK.getAdHolder(), playtime, duration);
		}

	}

}
