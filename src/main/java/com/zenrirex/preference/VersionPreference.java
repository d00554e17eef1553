/*
 * Shows the application's version name as the summary of a preference that cannot be selected.
 */
package com.zenrirex.preference;

import android.content.Context;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;

import app.navigation.AppInfo;

/**
 * The Version preference displays the application version as its summary.
 */
public class VersionPreference extends Preference {
    public VersionPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onAttachedToHierarchy(PreferenceManager manager) {
        super.onAttachedToHierarchy(manager);
        // Set on attach, so the summary shows AppInfo.versionName as it stands then.
        setSummary(AppInfo.versionName);
    }

    @Override
    public boolean isSelectable() {
        // Returning false keeps taps from selecting the row.
        return false;
    }
}
