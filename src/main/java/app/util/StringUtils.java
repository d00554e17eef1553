/*
 * Both methods call TextUtils.equals, so two nulls compare equal and a null never equals a
 * non-null string.
 */
package app.util;

import android.text.TextUtils;

/**
 * Null-safe string comparisons.
 */
public final class StringUtils {
    private StringUtils() {
    }

    public static boolean areEqual(String a, String b) {
        return TextUtils.equals(a, b);
    }

    public static boolean isEqual(String a, String b) {
        return TextUtils.equals(a, b);
    }
}
