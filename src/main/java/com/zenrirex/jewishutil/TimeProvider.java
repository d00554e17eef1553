/*
 * Returns the current time as a Calendar in the device's default zone.
 */
package com.zenrirex.jewishutil;

import java.util.Calendar;

public class TimeProvider {

    public static Calendar now() {
        return Calendar.getInstance();
    }
}
