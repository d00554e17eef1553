package com.zenrirex.jewishutil;

import static org.junit.Assert.assertArrayEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class DualCalendarDialogTest {
    private static View find(View view, Class<?> type) {
        if (type.isInstance(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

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
        dialog.show();
        shadowOf(Looper.getMainLooper()).idle();

        // the user turns the Hebrew day wheel to 15 Adar
        CustomHebrewDatePicker hebrew = (CustomHebrewDatePicker) find(dialog.getWindow().getDecorView(), CustomHebrewDatePicker.class);
        NumberPicker dayWheel = (NumberPicker) hebrew.getChildAt(0);
        ReflectionHelpers.callInstanceMethod(dayWheel, "setValueInternal",
                ClassParameter.from(int.class, 15), ClassParameter.from(boolean.class, true));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertArrayEquals(new int[]{2025, 2, 15}, picked);
    }
}
