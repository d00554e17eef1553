package app.util;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Shared date formats. SimpleDateFormat is not thread-safe: format on one thread at a time.
 */
public final class DateFormats {
    /** The date-time the siddur server stores, e.g. "2024-03-01 18:05:00". */
    public static final SimpleDateFormat dateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

    /** The civil date in English, e.g. "March 1, 2024". */
    public static final SimpleDateFormat englishDate = new SimpleDateFormat("MMMM d, yyyy", Locale.US);

    private DateFormats() {
    }
}
