/*
 * Holds two shared formatters with the same pattern and US locale, so either can be used for the
 * same output.
 */
package app.util;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Date-time formats for logs and reports, e.g. "2024-03-01 18:05:00".
 */
public final class DateUtils {
    /**
     * Shared instance: format on one thread at a time.
     */
    public static final SimpleDateFormat DATE_TIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

    public static final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

    private DateUtils() {
    }
}
