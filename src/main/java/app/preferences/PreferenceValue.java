package app.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.util.ErrorLogger;

public abstract class PreferenceValue<T> {
    private final String key;
    private PreferenceListener listener;

    protected PreferenceValue(@NonNull String key) {
        this.key = key;
        this.listener = null;
    }

    protected abstract @Nullable T readFromPrefs(SharedPreferences prefs, @NonNull String key, @Nullable T defaultValue);

    protected abstract void writeToEditor(@NonNull SharedPreferences.Editor editor, @NonNull String key, @Nullable T value);


    private @Nullable T readValue(SharedPreferences prefs, @NonNull String key, @Nullable T defaultValue) {
        try {
            return readFromPrefs(prefs, key, defaultValue);
        } catch (ClassCastException e) {
            ErrorLogger.logException(e);
        }

        return defaultValue;
    }

    /**
     * Return the current value of the preference object or
     * if it's not set the default value
     * @param context
     * @param defaultValue
     * @return null or the value of the preference object
     */
    public final @Nullable T load(@NonNull Context context, T defaultValue) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        return readValue(prefs, key, defaultValue);
    }

    /**
     * Return the current value of the preference object or
     * if it's not set the default value
     * @param defaultValue
     * @return Value of the preference object
     */
    public final @NonNull T getOrDefault(Context context, @NonNull T defaultValue) {
        T result = load(context, defaultValue);

        return result != null ? result : defaultValue;
    }

    /**
     * Set the listener that save() notifies of the value changed, or null for none
     * @param listener
     */
    public void setListener(@Nullable PreferenceListener listener) {
        this.listener = listener;
    }

    /**
     * Save a change to the preference value
     * and notify the listener of the value changed
     * @param context
     * @param value
     */
    public final void save(@NonNull Context context, @Nullable T value) {
        SharedPreferences.Editor editor =  PreferenceManager.getDefaultSharedPreferences(context).edit();

        writeToEditor(editor, key, value);

        editor.apply();

        if (listener != null) {
            listener.onValueChanged(key, value);
        }
    }
}
