package com.veldanex.schoolworld.adapters;

import android.content.Context;
import android.widget.SimpleAdapter;

import java.util.List;
import java.util.Map;

/**
 * Rows of the classes a user may ask to join: the class name and a check mark bound to its
 * "selected" flag.
 */
public class ClassiAdapter extends SimpleAdapter {

    public ClassiAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
        // Adds no behaviour: each key in from is bound to the view id at the same index in to.
        super(context, data, resource, from, to);
    }
}
