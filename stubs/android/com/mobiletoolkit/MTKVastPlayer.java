package com.mobiletoolkit;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.RelativeLayout;

import com.mobiletoolkit.config.VastPlayerConfiguration;
import com.mobiletoolkit.exceptions.MTKError;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the MTK VAST player (not served): it fetches the VAST document, reports ready, a
 * passback (no ad in it) or an error, and plays the linear ad by its duration, reporting the
 * playback time each second, as a player does (asynchronously, on the main thread).
 */
public class MTKVastPlayer {

    private final String vastUrl;
    private final RelativeLayout container;
    private final MTKVastPlayerListener listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    private int durationMs;
    private volatile Thread playback;

    public MTKVastPlayer(Context context, String vastUrl, VastPlayerConfiguration configuration, RelativeLayout container, MTKVastPlayerListener listener) {
        this.vastUrl = vastUrl;
        this.container = container;
        this.listener = listener;
    }

    public RelativeLayout getClipContainerLayout() {
        return container;
    }

    public void loadPlayer() {
        new Thread(() -> {
            String vast;
            try (InputStream in = new URL(vastUrl).openStream()) {
                vast = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            } catch (Exception e) {
                main.post(() -> listener.onPlayerError(new MTKError(1, "VAST document not loaded: " + e)));
                return;
            }
            Matcher duration = Pattern.compile("<Duration>(\\d+):(\\d+):(\\d+)").matcher(vast);
            if (!vast.contains("<Linear") || !duration.find()) {
                main.post(listener::onPlayerPassback);
                return;
            }
            durationMs = (Integer.parseInt(duration.group(1)) * 3600 + Integer.parseInt(duration.group(2)) * 60
                    + Integer.parseInt(duration.group(3))) * 1000;
            main.post(listener::onPlayerReady);
        }).start();
    }

    public void showPlayer() {
        playback = new Thread(() -> {
            try {
                for (int position = 1000; position <= durationMs; position += 1000) {
                    Thread.sleep(1000);
                    final int played = position;
                    main.post(() -> listener.onPlayerUpdatePlaybackTime(played, durationMs, 4 * played / durationMs));
                }
                main.post(listener::onPlayerDidFinishPlayback);
            } catch (InterruptedException e) {
                main.post(listener::onPlayerDidSkip);
            }
        });
        playback.start();
    }

    /** Stops the ad where it is: the listener hears it was skipped. */
    public void stopPlayer() {
        if (playback != null) {
            playback.interrupt();
        }
    }
}
