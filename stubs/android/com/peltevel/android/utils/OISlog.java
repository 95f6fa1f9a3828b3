package com.peltevel.android.utils;

import android.util.Log;

/** Stand-in for the OIS SDK's log. */
public class OISlog {

    public static void i(String message) {
        Log.i("OIS", message);
    }

    public static void d(String message) {
        Log.d("OIS", message);
    }
}
