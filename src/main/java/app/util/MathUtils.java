package app.util;

/**
 * Numeric helpers.
 */
public final class MathUtils {
    private MathUtils() {
    }

    /** The value kept within [min, max]; null stays null. */
    public static Double clamp(Double value, int min, int max) {
        if (value == null) {
            return null;
        }
        return Math.max(min, Math.min(max, value));
    }
}
