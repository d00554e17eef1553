/*
 * Holds the key tables used when settings are synced. Two plain arrays list keys by value type.
 * Two maps translate between raw server names and local preference keys, and toPrefKey looks names
 * up in the raw-to-local map. Both maps are filled once in the static initializer when the class
 * loads. Each pairing is entered once in each map, so a new setting must be added to both to
 * translate both ways.
 */
package com.zenrirex.siddurlib.sync;

import java.util.HashMap;

public class SettingsKeys {
    /**
     * These entries use the raw-name side of the maps; for example "r_taam_formula" translates to
     * pref_rTamFormula.
     */
    public static String[] stringPrefKeys = new String[] {
        "split_view",
        "r_taam_formula",
        "tzais_formula",
        "distance_measurement",
    };


    ////////////////////////////////////////////////////////////////////////////
    // Boolean preferences
    ////////////////////////////////////////////////////////////////////////////
    public static String[] booleanPrefKeys = new String[] {
        "ical_is_ashkenazis",
        "ical_is_hebrew",
        "ical_in_israel",
        "ical_show_parsha",
        "ical_show_holidays",
        "ical_show_hebrew_dates",
        "show_pesukim_amidah",
        "pref_promptForRegistration",
        "pref_smartSiddur",
        "pref_hideEnglishUpgrade",
        "pref_fullJustify",
        "pref_publicMisheberach",
        "pref_hideHolidayPopup",
        "pref_inIsrael",
        "pref_inJerusalem",
        "pref_hallelYomHaAtzmaut",
        "pref_autoUpdate",
        "pref_allowAutoRotation",
        "pref_preventSleepMode",
        "pref_silentMode",
        "pref_showOnMap",
        "pref_minyan_now",
        "pref_highAccuracyLocation",
    };

    ////////////////////////////////////////////////////////////////////////////
    // Keys that need to be converted between raw web keys and local keys
    ////////////////////////////////////////////////////////////////////////////

    private static HashMap<String, String> prefToRawKey = new HashMap<>();
    /**
     * Keyed by the server name and holding the local preference key; it is the inverse of
     * prefToRawKey.
     */
    private static HashMap<String, String> rawToPrefKey = new HashMap<>();

    /**
     * Unknown raw names come back unchanged, so a key with no entry is used locally as is.
     * Examples: "in_israel" gives "pref_inIsrael", while "foo" gives "foo". A null raw name
     * returns null, because HashMap.get(null) finds no entry.
     */
    public static String toPrefKey(String rawKey) {
        String key = rawToPrefKey.get(rawKey);
        if (key == null)
            return rawKey;
        return key;
    }


    static {
        // The ical_* entries map each name to itself: both sides use the same key, but they are
        // listed so every synced key appears in the map.
        prefToRawKey.put("ical_show_holidays", "ical_show_holidays");
        prefToRawKey.put("ical_show_parsha", "ical_show_parsha");
        prefToRawKey.put("ical_in_israel", "ical_in_israel");
        prefToRawKey.put("ical_show_hebrew_dates", "ical_show_hebrew_dates");
        prefToRawKey.put("ical_alert_when", "ical_alert_when");
        prefToRawKey.put("ical_is_ashkenazis", "ical_is_ashkenazis");
        prefToRawKey.put("ical_is_hebrew", "ical_is_hebrew");
        prefToRawKey.put("ical_alert_time", "ical_alert_time");
        prefToRawKey.put("ical_date_updated", "ical_date_updated");
        prefToRawKey.put("ical_is_enabled", "ical_is_enabled");
        // From here on most local names carry a "pref_" prefix and camel case, while server names
        // use underscores.
        prefToRawKey.put("pref_minyan_now", "minyan_now");
        prefToRawKey.put("my_hebrew_name", "my_hebrew_name");
        prefToRawKey.put("show_pesukim_amidah", "show_pesukim_amidah");
        prefToRawKey.put("name_verse_initials", "name_verse_initials");
        // This server name contains spaces and must match exactly.
        prefToRawKey.put("pref_promptForRegistration", "prompt for registration");
        prefToRawKey.put("pref_defaultNusach", "default_nusach");
        prefToRawKey.put("pref_menuLanguage", "menu_language");
        prefToRawKey.put("pref_splitView", "split_view");
        prefToRawKey.put("pref_inIsrael", "in_israel");
        prefToRawKey.put("pref_inJerusalem", "in_jerusalem");
        // The server's is_ashkenazis maps to pref_pronunciation, which SiddurUtils reads as a list
        // index where 0 means Ashkenazi.
        prefToRawKey.put("pref_pronunciation", "is_ashkenazis");
        prefToRawKey.put("pref_smartSiddur", "auto_siddur");
        prefToRawKey.put("pref_showNikud", "show_nikud");
        prefToRawKey.put("pref_preventSleepMode", "prevent_sleep_mode");
        prefToRawKey.put("pref_hallelYomHaAtzmaut", "hallel_yom_haatzmaut");
        prefToRawKey.put("pref_allowAutoRotation", "allow_rotation");
        prefToRawKey.put("pref_fullJustify", "full_justify");
        prefToRawKey.put("pref_sefardiCustom", "sefardi_custom");
        prefToRawKey.put("pref_misheberach", "siddur_mishaberach");
        prefToRawKey.put("pref_optionalPrayers", "optional_prayers");
        prefToRawKey.put("pref_publicMisheberach", "include_public_mishaberach_list");
        prefToRawKey.put("pref_publicMisheberachAmt", "amt_public_mishaberach_list");
        prefToRawKey.put("pref_hideEnglishUpgrade", "hide_english_upgrade");
        prefToRawKey.put("pref_hideHolidayPopup", "hide_holiday_popup");
        prefToRawKey.put("pref_tachanunTishrei", "tachanun_tishrei");
        prefToRawKey.put("pref_showOnMap", "show_on_map");
        prefToRawKey.put("pref_candleLightingOffset", "candle_lighting_offset");
        prefToRawKey.put("pref_havdalahOffset", "havdalah_offset");
        // The zmanim-related keys map to the preferences SiddurUtils reads with getValidIntPref
        // and getIntPref, so renaming one side breaks that lookup.
        prefToRawKey.put("pref_posek", "zmanim_posek");
        prefToRawKey.put("pref_zmanim_formula", "zmanim_formula");
        prefToRawKey.put("pref_tzaisFormula", "tzais_formula");
        prefToRawKey.put("pref_rTamFormula", "r_taam_formula");
        prefToRawKey.put("pref_autoUpdate", "minyanim_auto_updates");
        prefToRawKey.put("pref_distanceMeasurement", "distance_measurement");
        prefToRawKey.put("pref_limitToDistance", "minyanim_miles");
        prefToRawKey.put("pref_mizrach_formula", "mizrach_formula");

        // Every entry here reverses one entry above, and both maps hold the same number of pairs;
        // keep them in step when editing either.
        rawToPrefKey.put("ical_show_holidays", "ical_show_holidays");
        rawToPrefKey.put("ical_show_parsha", "ical_show_parsha");
        rawToPrefKey.put("ical_in_israel", "ical_in_israel");
        rawToPrefKey.put("ical_show_hebrew_dates", "ical_show_hebrew_dates");
        rawToPrefKey.put("ical_alert_when", "ical_alert_when");
        rawToPrefKey.put("ical_is_ashkenazis", "ical_is_ashkenazis");
        rawToPrefKey.put("ical_is_hebrew", "ical_is_hebrew");
        rawToPrefKey.put("ical_alert_time", "ical_alert_time");
        rawToPrefKey.put("ical_date_updated", "ical_date_updated");
        rawToPrefKey.put("ical_is_enabled", "ical_is_enabled");
        rawToPrefKey.put("minyan_now", "pref_minyan_now");
        rawToPrefKey.put("my_hebrew_name", "my_hebrew_name");
        rawToPrefKey.put("show_pesukim_amidah", "show_pesukim_amidah");
        rawToPrefKey.put("name_verse_initials", "name_verse_initials");
        rawToPrefKey.put("prompt for registration", "pref_promptForRegistration");
        rawToPrefKey.put("default_nusach", "pref_defaultNusach");
        rawToPrefKey.put("menu_language", "pref_menuLanguage");
        rawToPrefKey.put("split_view", "pref_splitView");
        rawToPrefKey.put("in_israel", "pref_inIsrael");
        rawToPrefKey.put("in_jerusalem", "pref_inJerusalem");
        rawToPrefKey.put("is_ashkenazis", "pref_pronunciation");
        rawToPrefKey.put("auto_siddur", "pref_smartSiddur");
        rawToPrefKey.put("show_nikud", "pref_showNikud");
        rawToPrefKey.put("prevent_sleep_mode", "pref_preventSleepMode");
        rawToPrefKey.put("hallel_yom_haatzmaut", "pref_hallelYomHaAtzmaut");
        rawToPrefKey.put("allow_rotation", "pref_allowAutoRotation");
        rawToPrefKey.put("full_justify", "pref_fullJustify");
        rawToPrefKey.put("sefardi_custom", "pref_sefardiCustom");
        rawToPrefKey.put("siddur_mishaberach", "pref_misheberach");
        rawToPrefKey.put("optional_prayers", "pref_optionalPrayers");
        rawToPrefKey.put("include_public_mishaberach_list", "pref_publicMisheberach");
        rawToPrefKey.put("amt_public_mishaberach_list", "pref_publicMisheberachAmt");
        rawToPrefKey.put("hide_english_upgrade", "pref_hideEnglishUpgrade");
        rawToPrefKey.put("hide_holiday_popup", "pref_hideHolidayPopup");
        rawToPrefKey.put("tachanun_tishrei", "pref_tachanunTishrei");
        rawToPrefKey.put("show_on_map", "pref_showOnMap");
        rawToPrefKey.put("candle_lighting_offset", "pref_candleLightingOffset");
        rawToPrefKey.put("havdalah_offset", "pref_havdalahOffset");
        rawToPrefKey.put("zmanim_posek", "pref_posek");
        rawToPrefKey.put("zmanim_formula", "pref_zmanim_formula");
        rawToPrefKey.put("tzais_formula", "pref_tzaisFormula");
        rawToPrefKey.put("r_taam_formula", "pref_rTamFormula");
        rawToPrefKey.put("minyanim_auto_updates", "pref_autoUpdate");
        rawToPrefKey.put("distance_measurement", "pref_distanceMeasurement");
        rawToPrefKey.put("minyanim_miles", "pref_limitToDistance");
        rawToPrefKey.put("mizrach_formula", "pref_mizrach_formula");
    }
}
