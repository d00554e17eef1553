/*
 * Checks that ScrollNumberPicker's list has one entry per number between its bounds, and that
 * moving a bound past the current number pulls that number inside.
 */
package com.zenrirex.widget;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScrollNumberPickerTest {

    @Test
    public void movingABoundPullsTheNumberInside() {
        ScrollNumberPicker picker = new ScrollNumberPicker(RuntimeEnvironment.getApplication(), null);
        picker.setMaxNumber(10);
        picker.setCurrentNumber(8);
        // 11 entries means 0 through 10, so the minimum starts at 0.
        assertEquals(11, picker.getListView().getCount());

        picker.setMaxNumber(5);
        assertEquals(5, picker.getCurrentNumber());

        picker.setCurrentNumber(1);
        picker.setMinNumber(3);
        assertEquals(3, picker.getCurrentNumber());
        // 3 entries for 3 through 5.
        assertEquals(3, picker.getListView().getCount());
    }
}
