package com.zenrirex.jewishutil;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.DatePicker;

/**
 * The secular page of DualCalendarDialog: a DatePicker reporting its date to its own listener.
 * Months count from 0, as in Calendar.
 */
public class CustomDatePicker extends DatePicker {

    public interface OnDateChangedListener {
        void onDateChanged(CustomDatePicker view, int year, int month, int day);
    }

    public CustomDatePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void init(int year, int month, int day, final OnDateChangedListener listener) {
        super.init(year, month, day, (view, y, m, d) -> listener.onDateChanged(this, y, m, d));
    }

    // DatePicker reports programmatic changes too, so an unchanged date is left alone
    public void setDate(int year, int month, int day) {
        if (year != getYear() || month != getMonth() || day != getDayOfMonth()) {
            updateDate(year, month, day);
        }
    }
}
