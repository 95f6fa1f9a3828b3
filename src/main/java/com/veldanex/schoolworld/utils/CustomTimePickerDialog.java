/*
 * Works with minute indexes instead of minutes. The constructor passes minute / minuteInterval to
 * the picker, onAttachedToWindow relabels the system minute spinner with one entry per step, and
 * onClick multiplies the selected index back into minutes. It finds the spinner through the
 * platform's own view ids. The parent gets a null listener, so only this onClick reports the time.
 */
package com.veldanex.schoolworld.utils;

import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.widget.NumberPicker;
import android.widget.TimePicker;

/**
 * Spinner time picker whose minutes go in steps of minuteInterval (e.g. 00 and 30); the listener
 * gets the real minutes.
 */
public class CustomTimePickerDialog extends TimePickerDialog {

    /**
     * Kept here because the parent constructor receives null as its listener.
     */
    private final OnTimeSetListener timeSetListener;
    private final int minuteInterval;
    private TimePicker timePicker;

    public CustomTimePickerDialog(Context context, OnTimeSetListener listener, int hourOfDay, int minute, boolean is24HourView, int minuteInterval) {
        // For example, minute 45 with interval 30 starts the picker at index 1, which is shown as
        // 30.
        super(context, android.R.style.Theme_Holo_Light_Dialog_NoActionBar, null, hourOfDay, minute / minuteInterval, is24HourView);
        this.timeSetListener = listener;
        this.minuteInterval = minuteInterval;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        timePicker = (TimePicker) findViewById(Resources.getSystem().getIdentifier("timePicker", "id", "android"));
        NumberPicker minutePicker = (NumberPicker) timePicker.findViewById(Resources.getSystem().getIdentifier("minute", "id", "android"));
        // One entry per step, 60 / minuteInterval in all; an interval of 30 gives "00" and "30".
        String[] values = new String[60 / minuteInterval];
        for (int i = 0; i < values.length; i++) {
            values[i] = String.format("%02d", i * minuteInterval);
        }
        minutePicker.setMinValue(0);
        minutePicker.setMaxValue(values.length - 1);
        minutePicker.setDisplayedValues(values);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == BUTTON_POSITIVE && timeSetListener != null) {
            // The selected index times the interval, so index 1 with interval 30 reports 30
            // minutes.
            timeSetListener.onTimeSet(timePicker, timePicker.getHour(), timePicker.getMinute() * minuteInterval);
        }
    }
}
