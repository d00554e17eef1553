/*
 * Shows the selected entry's display text as the summary, set when the preference is attached and
 * refreshed after every change.
 */
package com.zenrirex.preference;

import android.content.Context;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;

/**
 * List that will assign it's summary the ListPreference's selected entry.
 */
public class SummaryListPreference extends ListPreference {
    public SummaryListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void notifyChanged() {
        super.notifyChanged();
        // getEntry gives the visible label rather than the stored value, and null when nothing is
        // selected.
        setSummary(getEntry());
    }

    @Override
    protected void onAttachedToHierarchy(PreferenceManager manager) {
        super.onAttachedToHierarchy(manager);
        setSummary(getEntry());
    }
}
