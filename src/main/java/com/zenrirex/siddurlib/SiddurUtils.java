/*
 * Reads app settings from the default SharedPreferences and repairs them as it goes. Each typed
 * getter checks the stored value, logs through ErrorLogger when the value is missing, malformed or
 * outside an allowed list, and writes a usable value back so the next read succeeds directly.
 * getValidStringPref checks against a string-array resource, getValidIntPref parses its result,
 * and getIntPref and getBooleanPref parse without a list. The named getters bind fixed keys and
 * resource defaults to these helpers, and getZmanimSettings combines four of them into a
 * JewishCalendar. All methods are static and share no state besides the preferences store.
 */
package com.zenrirex.siddurlib;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.annotation.ArrayRes;
import androidx.annotation.StringRes;

import com.zenrirex.jewishutil.JewishCalendar;

import app.util.ErrorLogger;

import java.util.Arrays;
import java.util.Locale;

public class SiddurUtils {
    /**
     * Returns the stored string only if it appears in the valuesId array. Otherwise the default
     * string resource replaces it, both in the return value and in storage. Example: values
     * {"0","1"}, stored "5", default "0" logs a warning, saves "0" and returns "0". When the array
     * cannot be loaded it returns null before preferences are read.
     */
    public static String getValidStringPref(Context context, String prefName, @StringRes int defaultPrefNameId, @ArrayRes int valuesId) {
        String[] entryValues = null;

        try {
            entryValues = context.getResources().getStringArray(valuesId);
        } catch (Exception ex) {
            ErrorLogger.logError("SiddurSettings", prefName + " values array not found", ex, true);
        }

        // Null is reached only when getStringArray threw, so callers get null rather than a
        // default.
        if (entryValues == null)
            return null;

        String defaultValue = context.getString(defaultPrefNameId);
        // An absent key yields the default, which then goes through the same membership check.
        String pref = getPrefs(context).getString(prefName, defaultValue);

        int index = Arrays.asList(entryValues).indexOf(pref);

        // The default itself is never checked against the list; whatever it is gets stored and
        // returned.
        if (index == -1) {
            ErrorLogger.logWarning("SiddurSettings", prefName + " Current value not found", true);
            getPrefs(context).edit().putString(prefName, defaultValue).apply();
            pref = defaultValue;
        }

        return pref;
    }

    /**
     * Parses the checked string. If parsing fails, including the null returned when the values
     * array is missing, it parses the default resource instead and stores that. If the default is
     * also not a number it returns 0 and leaves storage untouched. The initial -1 is always
     * overwritten before the return.
     */
    public static int getValidIntPref(Context context, String prefName, @StringRes int defaultPrefNameId, @ArrayRes int valuesId) {
        String strResult = getValidStringPref(context, prefName, defaultPrefNameId, valuesId);
        int result = -1;

        try {
            result = Integer.valueOf(strResult);
        }catch (Exception ex) {
            ErrorLogger.logError("SiddurSettings", prefName + " Pref not stored as parsable integer", ex, true);

            result = 0;
            String defaultValue = context.getString(defaultPrefNameId);

            try {
                result = Integer.valueOf(defaultValue);
                getPrefs(context).edit().putString(prefName, defaultValue).apply();
            } catch (Exception ex2) {
                ErrorLogger.logError("SiddurSettings", prefName + " Default not found or not integer", ex2, true);
            }
        }

        return result;
    }

    /**
     * Returns the stored boolean, or defaultValue when the key is absent. SharedPreferences throws
     * ClassCastException when the key holds another type; that path rereads the value as a string
     * and accepts "1", "y", "yes" or "true". Example: a stored string "Yes" yields true, and true
     * is saved back as a real boolean.
     */
    public static boolean getBooleanPref(Context context, String prefName, boolean defaultValue) {
        try
        {
            return getPrefs(context).getBoolean(prefName, defaultValue);
        }
        catch (Exception ex)
        {
            ErrorLogger.logException("SiddurSettings", prefName + " Pref not stored as boolean", ex);

            try {
                String prefString = getPrefs(context).getString(prefName, null);
                if (prefString != null)
                    defaultValue = parseBooleanString(prefString);
            } catch (Exception ex2) {
                ErrorLogger.logError("SiddurSettings", prefName + " Pref not stored as parsable string, falling back", ex2, true);
            }
            // Overwrites the mistyped entry with a boolean, even when recovery fell back to the
            // caller's default, so this path runs at most once per key.
            getPrefs(context).edit().putBoolean(prefName, defaultValue).apply();
        }
        return defaultValue;
    }

    /**
     * Integers are stored as strings, and defaultValue is a string resource id, not the number. An
     * unset key makes getString return null, and Integer.valueOf(null) throws, so the first read
     * of an unset key logs, parses the resource and stores it. Example: a resource "20" gives 20,
     * stored as "20". The extra "0" is a format argument to getString, not a fallback.
     */
    public static int getIntPref(Context context, String prefName, @StringRes int defaultValue) {
        int result = -1;

        try {
            result = Integer.valueOf(getPrefs(context).getString(prefName, null));
        }catch (Exception ex) {
            try {
                result = Integer.valueOf(context.getString(defaultValue, "0"));
            } catch (Exception ex2) {
                ErrorLogger.logError("SiddurSettings", prefName + " Default not found or not integer", ex2, true);
                result = 0;
            }

            ErrorLogger.logError("SiddurSettings", prefName + " Pref not stored as parsable string, falling back", ex, true);
            // Written back as a string so the next read takes the same parse path and succeeds.
            getPrefs(context).edit().putString(prefName, Integer.toString(result)).apply();
        }

        return result;

    }

    private static SharedPreferences getPrefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static boolean isInIsrael(Context context) {
        return getBooleanPref(context, "pref_inIsrael", false);
    }

    public static boolean isInJerusalem(Context context) {
        return getBooleanPref(context, "pref_inJerusalem", false);
    }

    public static boolean isAshkenazisPronunciation(Context context) {
        // Only the value 0 counts as Ashkenazi; any other listed value returns false.
        return getValidIntPref(context, "pref_pronunciation", R.string.pref_pronunciation_default, R.array.pref_pronunciation_values) == 0;
    }

    public static boolean isHebrewLanguage(Context context) {
        int overrideLanguage = getValidIntPref(context, "pref_overrideLanguage", R.string.pref_overrideLanguage_default,
                R.array.pref_overrideLanguage_values);

        // 1 forces Hebrew and 0 follows the device locale; any other value means not Hebrew.
        // Java's Locale reports Hebrew with the legacy code "iw", which is why that code is
        // compared.
        return overrideLanguage == 1 ||
                (overrideLanguage == 0 && Locale.getDefault().getLanguage().equals("iw"));
    }

    public static int getTallisFormula(Context context) {
        return getValidIntPref(context, "tallis_formula", R.string.pref_tallis_formula_default, R.array.pref_tallis_formula_values);
    }

    public static int getTallisMins(Context context) {
        // A free numeric value with no allowed-values list, so it uses the unchecked integer path.
        return getIntPref(context, "tallis_mins", R.string.pref_tallis_mins_default);
    }
    public static int getRTamFormula(Context context) {
        return getValidIntPref(context, "pref_rTamFormula", R.string.pref_rTamFormula_default, R.array.pref_rTamFormula_values);
    }

    public static int getTzaisFormula(Context context) {
        return getValidIntPref(context, "pref_tzaisFormula", R.string.pref_tzaisFormula_default, R.array.pref_tzaisFormula_values);
    }

    public static int getCandleLightingOffset(Context context) {
        return getIntPref(context, "pref_candleLightingOffset", R.string.pref_candleLightingOffset_default);
    }

    public static int getHavdalahOffset(Context context) {
        return getIntPref(context, "pref_havdalahOffset", R.string.pref_havdalahOffset_default);
    }

    public static int getZmanimFormula(Context context) {
        return getValidIntPref(context, "pref_zmanim_formula", R.string.pref_zmanim_formula_default, R.array.pref_zmanim_formula_values);
    }

    public static int getPosek(Context context) {
        return getValidIntPref(context, "pref_posek", R.string.pref_posek_default, R.array.pref_posek_values);
    }

    public static boolean isUserLoggedIn(Context context) {
       return getBooleanPref(context, "is_user_logged_in", false);
    }

    public static void setUserLoggedIn(Context context, boolean loggedIn) {
        getPrefs(context).edit().putBoolean("is_user_logged_in", loggedIn).apply();
    }

    /**
     * Builds a new calendar on every call. Each of the four reads may log and rewrite its
     * preference on the way.
     */
    public static JewishCalendar getZmanimSettings(Context context) {
        JewishCalendar jewishCalendar = new JewishCalendar();
        jewishCalendar.setInIsrael(isInIsrael(context));
        jewishCalendar.setInJerusalem(isInJerusalem(context));
        jewishCalendar.setAshkenazi(isAshkenazisPronunciation(context));
        jewishCalendar.setHebrewNames(isHebrewLanguage(context));
        return jewishCalendar;
    }

    /**
     * Compares in lower case using Locale.US, so case mapping does not depend on the device
     * locale. Example: "TRUE" becomes "true" and returns true, while "no", "" and null return
     * false.
     */
    public static boolean parseBooleanString(String bool) {
        if (bool == null)
            return false;

        bool = bool.toLowerCase(Locale.US);
        return bool.equals("1") || bool.equals("y") || bool.equals("yes") || bool.equals("true");
    }
}
