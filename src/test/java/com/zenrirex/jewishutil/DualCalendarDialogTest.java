/*
 * Opens a DualCalendarDialog, moves the day wheel on its Hebrew page and checks the Gregorian date
 * passed to the listener when OK is pressed. The listener copies year, month and day into picked,
 * so the result can be read after the click.
 */
package com.zenrirex.jewishutil;

import static app.testing.MainLooper.idle;
import static app.testing.Views.find;
import static org.junit.Assert.assertArrayEquals;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.NumberPicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class DualCalendarDialogTest {
    @Test
    public void returnsTheDatePickedOnTheHebrewPage() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        int[] picked = new int[3];
        // 1 Adar 5785
        DualCalendarDialog dialog = new DualCalendarDialog(activity, (view, year, month, day) -> {
            picked[0] = year;
            picked[1] = month;
            picked[2] = day;
        }, 2025, 2, 1, false, false, false, false, false, false, null);
        // The month is zero-based: 2025, 2, 1 is 1 March 2025, which the calendar test maps to 1
        // Adar 5785.
        dialog.show();
        idle();

        // the user turns the Hebrew day wheel to 15 Adar
        CustomHebrewDatePicker hebrew = find(dialog.getWindow().getDecorView(), CustomHebrewDatePicker.class);
        NumberPicker dayWheel = (NumberPicker) hebrew.getChildAt(0);
        // setValueInternal with notify set fires the picker's change listener as a user's turn
        // would; setValue alone does not.
        ReflectionHelpers.callInstanceMethod(dayWheel, "setValueInternal",
                ClassParameter.from(int.class, 15), ClassParameter.from(boolean.class, true));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        // 15 Adar is 14 days later, 15 March 2025, so the month stays 2.
        assertArrayEquals(new int[]{2025, 2, 15}, picked);
    }
}
