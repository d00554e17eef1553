/*
 * Checks that BoundedLinearLayout's measured size is capped by its bounded_width and
 * bounded_height attributes.
 */
package com.zenrirex.widget;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.util.AttributeSet;
import android.view.View;

import com.zenrirex.rblibv2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StyledWidgetsTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void boundedLinearLayoutKeepsWithinItsBounds() {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.bounded_width, "120px")
                .addAttribute(R.attr.bounded_height, "80px")
                .build();
        BoundedLinearLayout layout = new BoundedLinearLayout(activity, attrs);
        // An exact 500 px spec is larger than both bounds, so measuring 120 by 80 shows that the
        // bounds override even an exact spec.
        layout.measure(View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY));
        assertEquals(120, layout.getMeasuredWidth());
        assertEquals(80, layout.getMeasuredHeight());
    }
}
