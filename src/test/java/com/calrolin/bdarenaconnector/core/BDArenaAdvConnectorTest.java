/*
 * Drives the BDArena ad connector end to end under Robolectric and reads each outcome from the
 * events the connector reports. It covers banners, fullscreen banners, banner rotation and video
 * clips. Setup waits for an authenticated local player, registers one observer that turns every ad
 * callback into a short string in a shared list, and waits until the banner views exist. Each test
 * requests from a background thread and plays the web engine's part by reporting the ad page
 * finished. It then waits for the expected strings and checks frequency-cap counts and started
 * intents.
 */
package com.calrolin.bdarenaconnector.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.calrolin.bdarenaconnector.BDArenaConnector;
import com.calrolin.bdarenaconnector.data.BDArenaAdClipConfigData;
import com.calrolin.bdarenaconnector.exception.BDArenaError;
import com.calrolin.bdarenaconnector.utils.BDArenaFrequencyCapManager;
import com.veldanex.schoolworld.StandInTestBase;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/**
 * The ad connector as the core starts it, against the ad server stand-in and the video player
 * stand-ins. The test plays the device's web engine, which reports a page as loaded.
 */
public class BDArenaAdvConnectorTest extends StandInTestBase {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Callbacks add to this list from the connector's threads while the test thread polls it, and
     * a copy-on-write list lets both happen without ConcurrentModificationException. Failures
     * carry their error code, so a test can wait for one exact failure.
     */
    private final List<String> heard = new CopyOnWriteArrayList<>();
    private BDArenaAdvConnector adv;

    @Before
    public void authenticate() {
        waitFor(() -> BDArenaConnectorCore.getInstance().isLocalPlayerAuthenticated());
        // The observer is registered on the shared connector instance, so every request from a
        // test is heard here: banners, fullscreen banners, landing pages and clips.
        BDArenaConnector.getInstance().registerEventsObserver(new BDArenaConnectorAdapter() {
            @Override
            public void arenaAdvConnectorDidReceiveAdForBannerView(LinearLayout bannerView) {
                heard.add("banner");
            }

            @Override
            public void arenaAdvConnectorDidFailToReceiveAdForBannerViewWithError(LinearLayout bannerView, BDArenaError error) {
                heard.add("banner failed " + error.getCode());
            }

            @Override
            public void arenaAdvConnectorDidReceiveAdForFullscreenBannerView(LinearLayout bannerView) {
                heard.add("fullscreen");
            }

            @Override
            public void arenaAdvConnectorDidFailToReceiveAdForFullscreenBannerViewWithError(LinearLayout bannerView, BDArenaError error) {
                heard.add("fullscreen failed " + error.getCode());
            }

            @Override
            public void arenaAdvConnectorWillPresentLandingScreen(WebView adView) {
                heard.add("landing");
            }

            @Override
            public void arenaAdvConnectorClipReadyToPlay(RelativeLayout clipView) {
                heard.add("clip ready");
            }

            @Override
            public void arenaAdvConnectorClipReadyToSkip(RelativeLayout clipView) {
                heard.add("clip skippable");
            }

            @Override
            public void arenaAdvConnectorClipDidFinishPlayback(RelativeLayout clipView, int reason) {
                heard.add("clip finished " + reason);
            }

            @Override
            public void arenaAdvConnectorClipDidFailToReceiveAd(RelativeLayout clipView, BDArenaError error) {
                heard.add("clip failed " + error.getCode());
            }
        });
        adv = BDArenaConnector.getInstance().getAdvConnector();
        // Tests take banner views right away, so setup goes on only once the connector has built
        // them.
        waitFor(() -> adv.getBannerViewForFormat320x53() != null);
    }

    /** Asks off the main thread, as a caller must: the request blocks on its socket. */
    private void inBackground(Runnable request) {
        new Thread(request).start();
    }

    /**
     * The ad's web view is the banner layout's first child. The cast fails if the connector lays
     * the banner out differently.
     */
    private static BDArenaAdvWebView webView(LinearLayout banner) {
        return (BDArenaAdvWebView) banner.getChildAt(0);
    }

    /** The web engine has the ad's page: it reports it loaded. */
    private static void pageLoaded(LinearLayout banner) {
        BDArenaAdvWebView view = webView(banner);
        // onPageFinished is called only after the connector has handed the ad's markup to
        // loadDataWithBaseURL, just as a real engine finishes a page only after it has loaded it.
        waitFor(() -> shadowOf(view).getLastLoadDataWithBaseURL() != null);
        // The test calls the web client's callback itself, because the Robolectric web view never
        // finishes a page on its own.
        shadowOf(view).getWebViewClient().onPageFinished(view, null);
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void aBannerArrivesCountsAgainstItsCapAndTheCapBlocksTheNext() {
        LinearLayout banner = adv.getBannerViewForFormat320x53();
        // The request runs on its own thread so this thread stays free to answer for the web
        // engine.
        inBackground(() -> adv.requestBannerWithFormat(BDArenaAdvConnector.BDArenaAdvBannerFormat.BDArenaAdvBannerFormat320x53));
        pageLoaded(banner);
        waitFor(() -> heard.contains("banner"));
        assertTrue(shadowOf(webView(banner)).getLastLoadDataWithBaseURL().data.contains("Libreria Scolastica"));
        // the page lays the ad out in the format's own width, whatever the screen's density
        assertTrue(shadowOf(webView(banner)).getLastLoadDataWithBaseURL().data.contains("width:320px"));
        // One display used the item's whole allowance, so the count left is 0 right after the
        // first banner.
        assertEquals(0, BDArenaFrequencyCapManager.getNumberOfDisplaysStillAvailableForItem(app, "DEFAULT_BANNER_320x53"));

        inBackground(() -> adv.requestBannerWithFormat(BDArenaAdvConnector.BDArenaAdvBannerFormat.BDArenaAdvBannerFormat320x53));
        // The second request fails with no page loaded, so no pageLoaded call is needed here.
        waitFor(() -> heard.contains("banner failed 804"));
    }

    @Test
    public void aClickOpensTheLandingPage() {
        LinearLayout banner = adv.getBannerViewForFormat300x250();
        inBackground(() -> adv.requestBannerWithFormat(BDArenaAdvConnector.BDArenaAdvBannerFormat.BDArenaAdvBannerFormat300x250));
        pageLoaded(banner);
        // A link the ad's page follows is intercepted through shouldOverrideUrlLoading. After the
        // landing callback it must start an ACTION_VIEW activity for the same address.
        shadowOf(webView(banner)).getWebViewClient().shouldOverrideUrlLoading(webView(banner), "https://www.cartoleria.example/");
        waitFor(() -> heard.contains("landing"));
        // Robolectric records the intents the application starts, so the assertions check both the
        // action and the unchanged address.
        Intent landing = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, landing.getAction());
        assertEquals("https://www.cartoleria.example/", landing.getDataString());
    }

    /**
     * Covers three outcomes. A smartphone fullscreen ad is shown, a tablet one is refused by its
     * time cap with code 804, and a 728x90 banner, a format with no ad, fails with code 801.
     */
    @Test
    public void aFullscreenAdAndAFormatWithNoAd() {
        LinearLayout fullscreen = adv.getFullscreenSmartphoneBannerView();
        inBackground(() -> adv.requestFullscreenBannerAdWithFormat(BDArenaAdvConnector.BDArenaAdvFullscreenBannerFormat.BDArenaAdvFullscreenBannerSmartphone));
        pageLoaded(fullscreen);
        waitFor(() -> heard.contains("fullscreen"));
        // a tablet ad was shown a moment ago: the hour between ads has not passed
        BDArenaFrequencyCapManager.setDisplayConsumedForItem(app, "DEFAULT_BANNER_FULLSCREEN_TABLET");
        // Because the tablet item is marked as just displayed, this request fails without any page
        // being loaded.
        inBackground(() -> adv.requestFullscreenBannerAdWithFormat(BDArenaAdvConnector.BDArenaAdvFullscreenBannerFormat.BDArenaAdvFullscreenBannerTablet));
        waitFor(() -> heard.contains("fullscreen failed 804"));

        // This request fails with 801, the code for a format with no ad, not with the cap code.
        inBackground(() -> adv.requestBannerWithFormat(BDArenaAdvConnector.BDArenaAdvBannerFormat.BDArenaAdvBannerFormat728x90));
        waitFor(() -> heard.contains("banner failed 801"));
    }

    /**
     * Once rotation is enabled for 300x250 and started, the connector loads that banner by itself.
     * A single request for the same format is then refused with code 800.
     */
    @Test
    public void rotationKeepsItsFormatFromSingleRequests() {
        adv.enableRotationForBannerFormat(BDArenaAdvConnector.BDArenaAdvBannerFormat.BDArenaAdvBannerFormat300x250);
        adv.startBannerRotation();
        LinearLayout banner = adv.getBannerViewForFormat300x250();
        // Rotation issues its own request, so the test only answers for the web engine here, with
        // no inBackground call.
        pageLoaded(banner);
        waitFor(() -> heard.contains("banner"));

        inBackground(() -> adv.requestBannerWithFormat(BDArenaAdvConnector.BDArenaAdvBannerFormat.BDArenaAdvBannerFormat300x250));
        waitFor(() -> heard.contains("banner failed 800"));
    }

    /**
     * A clip request walks a waterfall of tags: the first yields no ad, and the second becomes
     * ready, plays, turns skippable and finishes with reason 1. That uses up one display of the
     * default clip item.
     */
    @Test
    public void aClipFallsThroughTheWaterfallPlaysAndFinishes() {
        RelativeLayout holder = new RelativeLayout(app);
        // The clip request is made on the test thread, unlike the banner requests.
        BDArenaConnector.getInstance().advRequestAdClip(app, holder, new BDArenaAdClipConfigData());
        // the first tag's document has no ad; the second plays
        waitFor(() -> heard.contains("clip ready"));
        BDArenaConnector.getInstance().advPlayClipInView(holder);
        waitFor(() -> heard.contains("clip skippable"));
        waitFor(() -> heard.contains("clip finished 1"));
        // After one played clip, one display remains for the default item.
        assertEquals(1, BDArenaFrequencyCapManager.getNumberOfDisplaysStillAvailableForItem(app, "DEFAULT"));

        // a tag for the OIS player without a document's address falls through as well
        TreeMap<String, String> noAddress = new TreeMap<>();
        // A single-tag waterfall whose only tag names a player but has no document address. With
        // no tag left to fall through to, it must end in clip failure code 801.
        noAddress.put("video_player", "smartclip");
        ArrayList<TreeMap<String, String>> tags = new ArrayList<>(List.of(noAddress));
        // The manager is built over that list and started by hand, outside the server's waterfall.
        // Because it is given the same connector, its failure reaches the same observer.
        new BDArenaAdvClipManager(app, adv, tags, holder, new BDArenaAdClipConfigData()).startJob();
        waitFor(() -> heard.contains("clip failed 801"));
    }

    /**
     * The player must resize its ad along with its container. The holder is laid out at 320x180
     * before playing, then 640x360, and the OIS log tag must report the new size.
     */
    @Test
    public void anOISClipFollowsTheSizeOfItsContainer() throws Exception {
        // the waterfall's first tag, for the OIS player, now holds the linear spot
        arena.seed.getJSONArray("ads").getJSONObject(3).getJSONArray("tags").getJSONObject(0).put("vast", "spot");
        RelativeLayout holder = new RelativeLayout(app);
        // layout sets the holder's bounds directly, since no window measures views in this test.
        holder.layout(0, 0, 320, 180);
        BDArenaConnector.getInstance().advRequestAdClip(app, holder, new BDArenaAdClipConfigData());
        waitFor(() -> heard.contains("clip ready"));
        BDArenaConnector.getInstance().advPlayClipInView(holder);
        // The container is resized after playback has started, and the condition below looks for
        // the player's log of the new size.
        holder.layout(0, 0, 640, 360);
        waitFor(() -> ShadowLog.getLogsForTag("OIS").stream().anyMatch(log -> log.msg.equals("ad size 640x360")));
        waitFor(() -> heard.contains("clip finished 1"));
    }
}
