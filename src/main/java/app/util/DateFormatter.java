package app.util;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * The date-time format of sync stamps, e.g. "2024-03-01 18:05:00".
 */
public final class DateFormatter {
    public static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

    private DateFormatter() {
    }
}
