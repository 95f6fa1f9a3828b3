package com.peltevel.android.model;

/** Stand-in for the OIS SDK's own ad views (VPAID, display, web); the stand-in makes none. */
public class OISview {
    public void close() {
    }
}
