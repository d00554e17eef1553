/*
 * Thin factories for Calendar instances set to the current time, in the default or a given locale.
 */
package com.zenrirex.jewishutil;

import java.util.Calendar;
import java.util.Locale;

public class CalendarUtil {

    public static Calendar getCalendar(Locale locale) {
        return Calendar.getInstance(locale);
    }

    public static Calendar today() {
        return Calendar.getInstance();
    }
}
