package com.peltevel.android;

import android.content.Context;
import android.widget.RelativeLayout;

import com.peltevel.android.controller.OISinstreamController;
import com.peltevel.android.model.OISmodel;

/**
 * Stand-in for the OIS video-ad SDK (not served): the entry point that builds an instream
 * controller for an ad holder.
 */
public class OIS {

    /** Ad tracking events; the stand-in reports none. */
    public interface TrackingListener {
    }

    private final Context context;

    public OIS(Context context) {
        this.context = context;
    }

    public OISinstreamController instreamController(RelativeLayout adHolder) {
        return new OISinstreamController(new OISmodel(context, adHolder));
    }
}
