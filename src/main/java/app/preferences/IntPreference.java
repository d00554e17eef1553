/*
 * Stores an int preference through PreferenceValue, treating null as 0 on both read and write.
 */
package app.preferences;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class IntPreference extends PreferenceValue<Integer> {
    public IntPreference(String key) {
        super(key);
    }

    @Override
    protected @Nullable Integer readFromPrefs(SharedPreferences prefs, @NonNull String key, @Nullable Integer defaultValue) {
        // A null default is read as 0.
        int internalDefaultValue = defaultValue != null ? defaultValue.intValue() : 0;

        return prefs.getInt(key, internalDefaultValue);
    }

    /**
     * Returns 0 when the key is unset or holds a non-int value.
     */
    public int getValue(Context context) {
        return getOrDefault(context, 0);
    }

    @Override
    public void writeToEditor(@NonNull SharedPreferences.Editor editor, @NonNull String key, @Nullable Integer value) {
        // Saving null stores 0, so a cleared value reads back the same as an explicit 0.
        int internalValue = value != null ? value.intValue() : 0;

        editor.putInt(key, internalValue);
    }
}
