package com.peltevel.android.model;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the OIS SDK's configuration: the preroll tags and how the linear ad behaves. */
public class OISconfig {
    public final List<String> prerolls = new ArrayList<>();
    public boolean linearAutostart = true;
    public int closeButtonDelay = -1;
}
