/*
 * Checks that NumberPickerDialogPreference clamps stored values to the min and max from its
 * attributes, that its dialog's picker gets the same bounds, and that a positive close saves the
 * picked value.
 */
package com.zenrirex.preference;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.NumberPicker;

import com.zenrirex.rblibv2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NumberPickerDialogPreferenceTest {

    /** Opens the protected dialog steps to the test. */
    static class Preference extends NumberPickerDialogPreference {
        Preference(Activity activity, AttributeSet attrs) {
            super(activity, attrs);
        }

        void bind(View view) {
            onBindDialogView(view);
        }

        void close(boolean positive) {
            onDialogClosed(positive);
        }
    }

    @Test
    public void valuesStayWithinTheLayoutsBounds() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The min comes from the library's attribute and the max from the platform's, giving a
        // range of 5 to 20.
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.min, "5")
                .addAttribute(android.R.attr.max, "20")
                .build();
        Preference preference = new Preference(activity, attrs);
        // 50 lies above the max and reads back as 20; 1 lies below the min and reads back as 5.
        preference.setValue(50);
        assertEquals(20, preference.getValue());
        preference.setValue(1);
        assertEquals(5, preference.getValue());

        View dialog = LayoutInflater.from(activity).inflate(preference.getDialogLayoutResource(), null);
        preference.bind(dialog);
        NumberPicker picker = dialog.findViewById(R.id.number_picker);
        assertEquals(5, picker.getMinValue());
        assertEquals(20, picker.getMaxValue());
        picker.setValue(12);
        // Closing with true is the positive answer, so the picker's 12 becomes the stored value.
        preference.close(true);
        assertEquals(12, preference.getValue());
    }
}
