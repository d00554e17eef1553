package com.zenrirex.jewishutil;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import java.util.Calendar;

/**
 * The Hebrew page of DualCalendarDialog: day, month and year pickers of the Hebrew date. It is set
 * and reports in secular dates (months counting from 0, as in Calendar).
 */
public class CustomHebrewDatePicker extends LinearLayout {
    // Hebrew months (JewishCalendar numbering) in the order of the year, from Tishrei
    private static final int[] MONTHS = {6, 7, 8, 9, 10, 11, 0, 1, 2, 3, 4, 5};
    private static final int[] LEAP_YEAR_MONTHS = {6, 7, 8, 9, 10, 12, 13, 0, 1, 2, 3, 4, 5};
    // Place of each month in the year, from Tishrei; Adar shares Adar II's place
    private static final int[] MONTH_PLACE = {7, 8, 9, 10, 11, 12, 0, 1, 2, 3, 4, 6, 5, 6};

    public interface OnDateChangedListener {
        void onDateChanged(CustomHebrewDatePicker view, int year, int month, int day);
    }

    private final NumberPicker dayPicker;
    private final NumberPicker monthPicker;
    private final NumberPicker yearPicker;
    private final Calendar date = Calendar.getInstance();
    private final JewishCalendar hebrewDate = new JewishCalendar(date.getTime());
    private int[] months = MONTHS;
    private OnDateChangedListener listener;

    public CustomHebrewDatePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        dayPicker = addPicker(context);
        monthPicker = addPicker(context);
        yearPicker = addPicker(context);
        dayPicker.setMinValue(1);
        // the years of DatePicker's default range, 1900 to 2100
        yearPicker.setMinValue(5661);
        yearPicker.setMaxValue(5860);
    }

    private NumberPicker addPicker(Context context) {
        NumberPicker picker = new NumberPicker(context);
        picker.setWrapSelectorWheel(false);
        picker.setOnValueChangedListener((view, oldValue, newValue) -> onPickerChanged());
        addView(picker, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        return picker;
    }

    public void init(int year, int month, int day, OnDateChangedListener listener) {
        this.listener = listener;
        setDate(year, month, day);
    }

    public void setDate(int year, int month, int day) {
        date.set(year, month, day);
        hebrewDate.setCalendar(date);
        months = hebrewDate.isHebrewLeapYear(hebrewDate.hebrewYear) ? LEAP_YEAR_MONTHS : MONTHS;
        String[] names = new String[months.length];
        int monthIndex = 0;
        for (int i = 0; i < months.length; i++) {
            names[i] = JewishCalendar.monthNamesEnglish[months[i]];
            if (months[i] == hebrewDate.hebrewMonth) {
                monthIndex = i;
            }
        }
        monthPicker.setDisplayedValues(null);
        monthPicker.setMaxValue(months.length - 1);
        monthPicker.setDisplayedValues(names);
        monthPicker.setValue(monthIndex);
        dayPicker.setMaxValue(monthLength());
        dayPicker.setValue(hebrewDate.hebrewDay);
        yearPicker.setValue(hebrewDate.hebrewYear);
    }

    // 30 when the 30th of the date's Hebrew month exists, else 29
    private int monthLength() {
        Calendar day30 = (Calendar) date.clone();
        day30.add(Calendar.DATE, 30 - hebrewDate.hebrewDay);
        JewishCalendar other = (JewishCalendar) hebrewDate.clone();
        other.setCalendar(day30);
        return other.hebrewDay == 30 ? 30 : 29;
    }

    private void onPickerChanged() {
        int year = yearPicker.getValue();
        int month = months[monthPicker.getValue()];
        int day = dayPicker.getValue();
        // Adar and Adar II stand for each other between common and leap years, Adar I becomes Adar
        boolean leapYear = hebrewDate.isHebrewLeapYear(year);
        if (!leapYear && month > 11) {
            month = 11;
        } else if (leapYear && month == 11) {
            month = 13;
        }

        // Step towards the first of the month by the estimated distance until it is reached
        while (hebrewDate.hebrewYear != year || hebrewDate.hebrewMonth != month || hebrewDate.hebrewDay != 1) {
            int monthsApart = (year - hebrewDate.hebrewYear) * 13 + MONTH_PLACE[month] - MONTH_PLACE[hebrewDate.hebrewMonth];
            date.add(Calendar.DATE, (int) Math.round(monthsApart * 29.5) + 1 - hebrewDate.hebrewDay);
            hebrewDate.setCalendar(date);
        }
        date.add(Calendar.DATE, Math.min(day, monthLength()) - 1);

        setDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DATE));
        listener.onDateChanged(this, date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DATE));
    }
}
