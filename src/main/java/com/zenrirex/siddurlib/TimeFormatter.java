package com.zenrirex.siddurlib;

import java.util.Locale;

/**
 * Formats coordinates for display, such as "31.7690° N, 35.2163° E".
 */
public class TimeFormatter {
    public static String formatLatLong(double latitude, double longitude) {
        return String.format(Locale.US, "%.4f° %s, %.4f° %s",
                Math.abs(latitude), latitude < 0 ? "S" : "N",
                Math.abs(longitude), longitude < 0 ? "W" : "E");
    }
}
