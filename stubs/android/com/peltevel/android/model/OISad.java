package com.peltevel.android.model;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for an OIS ad: the tracking events fired for it. */
public class OISad {
    public final List<String> trackedEvents = new ArrayList<>();

    public void callTracker(String event) {
        trackedEvents.add(event);
    }
}
