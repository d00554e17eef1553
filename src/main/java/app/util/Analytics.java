package app.util;

import android.util.Log;

/**
 * A local analytics helper: keys and screen views go to the log through ErrorLogger, nothing is
 * sent anywhere.
 */
public final class Analytics {
    private static final String TAG = "Analytics";

    private Analytics() {
    }

    /** Whether tracking is on: when ErrorLogger's level writes info lines (2 or more). */
    public static boolean isEnabled() {
        return ErrorLogger.getLogLevel() >= Log.ERROR - Log.INFO;
    }

    public static void setKey(String key, String value) {
        ErrorLogger.info(TAG, "key " + key + " = " + value);
    }

    /**
     * Records the screen being shown; with track set it also counts as a screen view.
     */
    public static void trackScreen(String name, String title, boolean track, String subtitle) {
        String text = "screen " + name + " title=" + title + " subtitle=" + subtitle;
        if (track) {
            ErrorLogger.info(TAG, "ScreenView: " + text);
        } else {
            ErrorLogger.debug(TAG, text);
        }
    }
}
