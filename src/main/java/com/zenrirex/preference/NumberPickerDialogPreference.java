/*
 * Provides a preference whose value is an integer held between a minimum and a maximum, picked in
 * a dialog with a NumberPicker and stored as a decimal string. Bounds come from XML attributes,
 * every setter passes through setValue so the value stays clamped, and a positive dialog result
 * goes through the change listener before it is applied. When no summary is supplied, the current
 * number becomes the summary and follows each change.
 */
package com.zenrirex.preference;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.DialogPreference;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.zenrirex.rblibv2.R;

import app.util.DialogUtils;
import app.util.ErrorLogger;

public class NumberPickerDialogPreference extends DialogPreference {
    private int minValue, maxValue;
    private int value;
    // Below HONEYCOMB, these are needed to provide integer value validation..
    private EditText editText;
    // Above HONEYCOMB, we'll use this class to get values..
    private NumberPicker picker;
    /** flag to tell it to automatically perform the summary step. */
    private boolean summaryEnabled;

    public NumberPickerDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Reads the custom min attribute and the platform max attribute, defaulting to 0 and 100;
        // min is applied first while every field is still 0, so a min of 5 lifts the value to 5
        // before max is set.
        TypedArray arrayVal = context.getTheme().obtainStyledAttributes(attrs, R.styleable.NumberPickerDialogPreference, 0, 0);
        try {
            setMinValue(arrayVal.getInteger(R.styleable.NumberPickerDialogPreference_min, 0));
            setMaxValue(arrayVal.getInteger(R.styleable.NumberPickerDialogPreference_android_max, 100));
        } finally {
            arrayVal.recycle();
        }
        setDialogLayoutResource(R.layout.preference_number_picker_dialog);
        setPositiveButtonText(android.R.string.ok);
        setNegativeButtonText(android.R.string.cancel);
        setDialogIcon(null);
    }

    public int getMaxValue() {
        return maxValue;
    }

    public int getMinValue() {
        return minValue;
    }

    public int getValue() {
        return value;
    }

    /**
     * Changing a bound re-clamps the current value; for example, a value of 80 becomes 50 after
     * setMaxValue(50).
     */
    public void setMaxValue(int maxValue) {
        this.maxValue = maxValue;
        // Put this in range and persist if needed
        setValue(Math.min(value, maxValue));
    }

    public void setMinValue(int minValue) {
        this.minValue = minValue;
        // Put this in the range and handle persitence if needed
        setValue(Math.max(value, minValue));
    }

    public void setValue(int value) {
        // Applies the max first and the min last, so if min exceeds max the min wins; with range
        // 0..100, 150 becomes 100 and -5 becomes 0. Persistence and notification happen only when
        // the clamped value differs from the stored one.
        final int newVal = Math.max(Math.min(value, maxValue), minValue);
        if (newVal != this.value) {
            this.value = newVal;
            persistString(Integer.toString(newVal));
            notifyChanged();
        }
    }

    @Override
    protected void notifyChanged() {
        // Once automatic summaries are on, each change rewrites the summary with the new number.
        super.notifyChanged();
        // Have this execute a summary section.
        if (summaryEnabled)
            setSummary(Integer.toString(getValue()));
    }

    @Override
    protected void onAttachedToHierarchy(android.preference.PreferenceManager manager) {
        super.onAttachedToHierarchy(manager);
        // Automatic summaries start only when no summary was supplied, for example from XML.
        if (summaryEnabled || getSummary() == null) {
            // Since we're explicitly populating this section, we'll mark as true
            // and populate the summary once.
            summaryEnabled = true;
            setSummary(Integer.toString(getValue()));
        }
    }

    @SuppressLint("SetTextI18n")
    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        // The dialog layout must supply text_dialog_message and number_picker; an empty dialog
        // message hides its view rather than leaving a blank line.
        TextView dialogMessage = view.findViewById(R.id.text_dialog_message);
        if (TextUtils.isEmpty(getDialogMessage()))
            dialogMessage.setVisibility(View.GONE);
        else
            dialogMessage.setText(getDialogMessage());
        // Above honeycomb, we're using number picker...
        picker = view.findViewById(R.id.number_picker);
        // Bounds go to the picker before the value so the stored value lands inside the current
        // range.
        picker.setMinValue(minValue);
        picker.setMaxValue(maxValue);
        picker.setValue(value);
    }

    @SuppressLint("NewApi")
    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        if (positiveResult) {
            boolean validInput = true;
            int val = 0;
            // On API 11 and later the picker supplies the number; clearing its focus first applies
            // any number typed into its text field.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                picker.clearFocus();
                val = picker.getValue();
            } else {
                // Legacy module
                try {
                    // Text that does not parse or falls outside the bounds is rejected with an
                    // alert naming both limits, and the value stays unchanged.
                    val = Integer.valueOf(editText.getText().toString());
                    validInput = val >= minValue && val <= maxValue;
                } catch (NumberFormatException nfe) {
                    validInput = false;
                }
                if (!validInput) {
                    DialogUtils.showAlert(getContext(),
                            null,
                            String.format(getContext().getString(R.string.number_outside_limit), minValue, maxValue),
                            getContext().getString(android.R.string.ok));
                }
            }
            // The change listener receives the number as a string, the persisted form, and can
            // veto it by returning false.
            if (validInput && callChangeListener(Integer.toString(val)))
                setValue(val);
        }
    }

    /**
     * The XML default is read as a string because values are persisted as strings and parsed in
     * onSetInitialValue.
     */
    @Override
    protected Object onGetDefaultValue(TypedArray arrayVal, int index) {
        // Sets up our default value
        return arrayVal.getString(index);
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // Only state produced by this class's onSaveInstanceState is unpacked; null or any other
        // state goes straight to the superclass.
        if (state == null || !state.getClass().equals(SavedState.class)) {
            super.onRestoreInstanceState(state);
            return;
        }
        SavedState savedState = (SavedState) state;
        // Bounds are restored before the value so it is clamped against the saved range rather
        // than the XML one.
        setMinValue(savedState.minValue);
        setMaxValue(savedState.maxValue);
        setValue(savedState.value);
        super.onRestoreInstanceState(savedState.getSuperState());
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        final Parcelable superState = super.onSaveInstanceState();
        final SavedState myState = new SavedState(superState);
        myState.minValue = getMinValue();
        myState.maxValue = getMaxValue();
        myState.value = getValue();
        return myState;
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        // With nothing persisted to restore and no default, the value from the constructor is
        // kept.
        if (!restorePersistedValue && defaultValue == null)
            return;
        int current = 0;
        try {
            // A string that fails to parse is logged and replaced by 0, which setValue then
            // clamps, so with a minimum of 5 it becomes 5.
            current = Integer.valueOf(restorePersistedValue ? getPersistedString("0") : (String) defaultValue);
        } catch (Exception e) {
            ErrorLogger.logException(e, true);
        }
        setValue(current);
    }

    /**
     * Carries bounds and value across instance-state saves; writeToParcel and the Parcel
     * constructor must keep the same order: minValue, maxValue, value.
     */
    private static class SavedState extends BaseSavedState {
        /** this is used to reconstruct the object */
        public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel source) {
                return new SavedState(source);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
        /** minimum value */
        int minValue;
        /** maximum value */
        int maxValue;
        /** current value */
        int value;

        public SavedState(Parcel in) {
            super(in);
            minValue = in.readInt();
            maxValue = in.readInt();
            value = in.readInt();
        }

        public SavedState(Parcelable superState) {
            super(superState);
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(minValue);
            dest.writeInt(maxValue);
            dest.writeInt(value);
        }
    }
}
