package app.util;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.util.TypedValue;

import com.zenrirex.siddurlib.sync.SiddurApi;

import java.util.Collection;
import java.util.List;

/**
 * Small helpers: null-safe comparisons, network state, collections and conversions.
 */
public final class CountryUtils {
    private CountryUtils() {
    }

    /** Null-safe equals: two nulls are equal. Used for Strings and Integers. */
    public static boolean areEqual(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    public static boolean areEqual(String a, String b, boolean ignoreCase) {
        if (a == null || b == null) {
            return a == b;
        }
        return ignoreCase ? a.equalsIgnoreCase(b) : a.equals(b);
    }

    public static boolean isEqual(String a, String b) {
        return TextUtils.equals(a, b);
    }

    public static boolean isEqualString(String a, String b) {
        return TextUtils.equals(a, b);
    }

    public static boolean textEquals(String a, String b) {
        return TextUtils.equals(a, b);
    }

    /** Whether a country name or code matches the given code, ignoring case and blanks. */
    public static boolean matchesCountry(String country, String code) {
        if (country == null || code == null) {
            return false;
        }
        return country.trim().equalsIgnoreCase(code.trim());
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** Whether syncing is on: a user is signed in (a token is stored). */
    public static boolean isEnabled(Context context) {
        return !TextUtils.isEmpty(SiddurApi.getToken(context));
    }

    /**
     * Whether location requests ask for high accuracy instead of the balanced power default.
     * The app asks for balanced accuracy.
     */
    public static boolean preferHighAccuracy() {
        return false;
    }

    /** Null-safe size. */
    public static int count(Collection<?> collection) {
        return collection == null ? 0 : collection.size();
    }

    /** Joins the items with the separator; null gives "". */
    public static String join(List<String> items, String separator) {
        if (items == null) {
            return "";
        }
        return TextUtils.join(separator, items);
    }

    public static int dpToPx(int dp, Activity activity) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                activity.getResources().getDisplayMetrics()));
    }

    /** "Y", "1" and "true" (any case) are true; anything else, and null, is false. */
    public static boolean toBoolean(String value) {
        if (value == null) {
            return false;
        }
        String v = value.trim();
        return v.equalsIgnoreCase("Y") || v.equals("1") || v.equalsIgnoreCase("true");
    }
}
