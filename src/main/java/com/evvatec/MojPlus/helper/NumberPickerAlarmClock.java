/*
 * Subclasses NumberPicker with only the three standard view constructors, each passing straight to
 * the superclass. It therefore behaves as a plain NumberPicker and can be named in layout XML.
 */
package com.evvatec.MojPlus.helper;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.NumberPicker;

/**
 * The hour and minute pickers of the alarm clock screen (activity_alarm_clock).
 */
public class NumberPickerAlarmClock extends NumberPicker {

    public NumberPickerAlarmClock(Context context) {
        super(context);
    }

    public NumberPickerAlarmClock(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NumberPickerAlarmClock(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
