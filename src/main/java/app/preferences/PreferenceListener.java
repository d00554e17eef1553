/*
 * Callback that PreferenceValue.save calls with the key and saved value.
 */
package app.preferences;

public abstract class PreferenceListener {
    public abstract <T> void onValueChanged(String key, T value);
}
