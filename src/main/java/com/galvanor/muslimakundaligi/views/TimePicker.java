/*
 * Wraps the platform time picker so that the clock mode and the width of its hour and minute
 * spinners can be set from layout attributes. The constructors read pickerLayoutWidth and
 * timeFormat into fields, then init() applies them; the one-argument constructor skips the reading
 * and applies the defaults.
 */
package com.galvanor.muslimakundaligi.views;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.galvanor.muslimakundaligi.R;

/**
 * Replaces Android's TimePicker with custom-size one.
 * Time format - 1: 24-hour, otherwise 12-hour
 * Layout width - Layout width of minute and hour spinners
 */
public class TimePicker extends android.widget.TimePicker {
    /**
     * Holds only timeFormat, so its value is read at index 0.
     */
    private static final int[] ATTRS = new int[]{R.attr.timeFormat};

    /**
     * Width in pixels for each spinner; 72 is used when pickerLayoutWidth is absent, and
     * getDimension converts the attribute to pixels.
     */
    private float mPickerLayoutWidth = 72;
    private int mPickerLayoutHeight;
    /**
     * 1 selects 24-hour mode; any other value selects 12-hour mode.
     */
    private int mTimeFormat = 1;

    public TimePicker(Context context) {
        super(context);
        init();
    }

    public TimePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public TimePicker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.TimePicker, 0, 0);
        try {
            mPickerLayoutWidth = a.getDimension(R.styleable.TimePicker_pickerLayoutWidth, mPickerLayoutWidth);
        } finally {
            a.recycle();
        }

        a = context.getTheme().obtainStyledAttributes(attrs, ATTRS, 0, 0);
        try {
            mTimeFormat = a.getInt(0, mTimeFormat);
        } finally {
            a.recycle();
        }

        // Must run after both reads, since it applies the fields they fill.
        init();
    }

    private void init() {
        setIs24HourView(mTimeFormat == 1);

        Resources systemResources = Resources.getSystem();
        // The spinners are the platform's internal views named hour and minute. Where the current
        // picker has no such view, findViewById gives null and that spinner keeps its width.
        int hourNumberPickerId = systemResources.getIdentifier("hour", "id", "android");
        int minuteNumberPickerId = systemResources.getIdentifier("minute", "id", "android");

        View layout = findViewById(hourNumberPickerId);
        if (layout != null) {
            ViewGroup.LayoutParams layoutParams = layout.getLayoutParams();
            // The cast drops the fraction, so 72.6 pixels becomes 72.
            layoutParams.width = (int) mPickerLayoutWidth;
            layout.setLayoutParams(layoutParams);
        }

        layout = findViewById(minuteNumberPickerId);
        if (layout != null) {
            ViewGroup.LayoutParams layoutParams = layout.getLayoutParams();
            layoutParams.width = (int) mPickerLayoutWidth;
            layout.setLayoutParams(layoutParams);
        }
    }
}
