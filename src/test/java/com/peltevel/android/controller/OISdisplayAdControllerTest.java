/*
 * Drives the display-ad controller over a model built on an empty layout, recording each listener
 * callback in order. It starts an ad and waits for the failure callback. It then lays the holder
 * out and resizes, asserting that the callbacks came as the failure, then the new size, and
 * nothing else.
 */
package com.peltevel.android.controller;

import static org.junit.Assert.assertEquals;

import android.widget.RelativeLayout;

import com.peltevel.android.model.OISmodel;
import com.veldanex.schoolworld.StandInTestBase;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The display-ad controller as its caller uses it, on the OIS stand-in. */
@RunWith(RobolectricTestRunner.class)
public class OISdisplayAdControllerTest {

    @Test
    public void withNothingToShowItFailsAndResizeAsksForTheNewSize() {
        // A copy-on-write list lets waitFor read it while callbacks append.
        List<String> heard = new CopyOnWriteArrayList<>();
        RelativeLayout holder = new RelativeLayout(RuntimeEnvironment.getApplication());
        OISdisplayAdController controller = new OISdisplayAdController(new OISmodel(RuntimeEnvironment.getApplication(), holder));
        controller.setResponseListener(new OISdisplayAdController.ResponseListener() {
            public void willShowAd() {
                heard.add("show");
            }

            public void didFailLoad() {
                heard.add("failed");
            }

            // Returns the size unchanged, so the test sees exactly what resize asked for.
            public int[] updateDimensions(int width, int height) {
                heard.add(width + "x" + height);
                return new int[] {width, height};
            }

            public boolean handleClickThru(String url) {
                return false;
            }
        });
        controller.startAd();
        // With nothing to show, only the failure callback is expected; willShowAd must not fire.
        StandInTestBase.waitFor(() -> heard.contains("failed"));

        // Gives the holder 300 by 250, the size that resize is expected to report.
        holder.layout(0, 0, 300, 250);
        controller.resize();
        assertEquals(List.of("failed", "300x250"), heard);
    }
}
