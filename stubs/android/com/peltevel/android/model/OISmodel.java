package com.peltevel.android.model;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.RelativeLayout;

import com.peltevel.android.OIS;
import com.peltevel.android.controller.OISdisplayAdController;
import com.peltevel.android.controller.OISinstreamController;
import com.peltevel.android.utils.OISlog;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the OIS SDK's model: it fetches the first preroll's VAST document, tells the
 * listener (the instream one, or else the display-ad one, which has no prerolls and so nothing to
 * show) whether a linear ad is prepared or failed to load, and plays it by the duration the
 * document gives, reporting the progress each second, as the SDK does (asynchronously).
 */
public class OISmodel {

    public OIS.TrackingListener tListener;
    public OISdisplayAdController.ResponseListener darListener;
    public OISinstreamController.ResponseListener rListener;

    private final RelativeLayout adHolder;
    private final OISconfig config = new OISconfig();
    private final Handler main = new Handler(Looper.getMainLooper());
    private volatile String state = "idle";
    private OISad currentAd;
    private int durationMs;
    private volatile Thread playback;

    public OISmodel(Context context, RelativeLayout adHolder) {
        this.adHolder = adHolder;
    }

    public OISconfig getConfig() {
        return config;
    }

    public RelativeLayout getAdHolder() {
        return adHolder;
    }

    public String getState() {
        return state;
    }

    public OISad getCurrentAd() {
        return currentAd;
    }

    public OISview getVpaidView() {
        return null;
    }

    public OISview getDisplayAdView() {
        return null;
    }

    public OISview getWebView() {
        return null;
    }

    /** Asks the listener for the ad's size and applies it (logs it: the stand-in draws no video). */
    public void updateDimensions() {
        int[] size = rListener != null ? rListener.updateDimensions(adHolder.getWidth(), adHolder.getHeight())
                : darListener != null ? darListener.updateDimensions(adHolder.getWidth(), adHolder.getHeight()) : null;
        if (size != null) {
            OISlog.d("ad size " + size[0] + "x" + size[1]);
        }
    }

    public void setContentDuration(int duration) {
    }

    public void setContentPosition(int position) {
    }

    public void setContentPaused(boolean paused) {
    }

    /** Loads the first preroll: prepared when its VAST document holds a linear ad. */
    public void loadPrerolls() {
        state = "loading";
        new Thread(() -> {
            durationMs = config.prerolls.isEmpty() ? -1 : vastDurationMs(config.prerolls.get(0));
            main.post(() -> {
                if (durationMs <= 0) {
                    state = "idle";
                    if (rListener != null) {
                        rListener.didFailLoad();
                    } else {
                        darListener.didFailLoad();
                    }
                } else {
                    state = "linear_ready";
                    currentAd = new OISad();
                    rListener.linearPreparedToPlay();
                    if (config.linearAutostart) {
                        startLinear();
                    }
                }
            });
        }).start();
    }

    /** The linear ad's duration in ms from its VAST document, -1 when there is none. */
    private static int vastDurationMs(String url) {
        try (InputStream in = new URL(url).openStream()) {
            String vast = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            Matcher duration = Pattern.compile("<Duration>(\\d+):(\\d+):(\\d+)").matcher(vast);
            if (!vast.contains("<Linear") || !duration.find()) {
                return -1;
            }
            return (Integer.parseInt(duration.group(1)) * 3600 + Integer.parseInt(duration.group(2)) * 60
                    + Integer.parseInt(duration.group(3))) * 1000;
        } catch (Exception e) {
            return -1;
        }
    }

    public void startLinear() {
        if (!state.equals("linear_ready")) {
            return;
        }
        state = "linear_play";
        rListener.willShowAd();
        playback = new Thread(() -> {
            try {
                for (int position = 1000; position <= durationMs; position += 1000) {
                    Thread.sleep(1000);
                    final int played = position;
                    main.post(() -> rListener.updateProgress(durationMs, played, (durationMs - played) / 1000));
                }
                main.post(this::endLinear);
            } catch (InterruptedException e) {
                // stopped: the ad was skipped
            }
        });
        playback.start();
    }

    private void endLinear() {
        if (state.equals("linear_play")) {
            state = "idle";
            rListener.proceedStart();
        }
    }

    /** Stops the linear ad where it is. */
    public void stopLinear() {
        if (playback != null) {
            playback.interrupt();
        }
        state = "idle";
    }

    public void pauseLinear() {
    }

    public void resumeLinear() {
    }
}
