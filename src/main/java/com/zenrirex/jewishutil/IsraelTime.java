/*
 * Returns the current time as a Calendar in the Asia/Jerusalem time zone.
 */
package com.zenrirex.jewishutil;

import java.util.Calendar;
import java.util.TimeZone;

public class IsraelTime {

    public static Calendar now() {
        return Calendar.getInstance(TimeZone.getTimeZone("Asia/Jerusalem"));
    }
}
