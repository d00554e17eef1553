package com.zenrirex.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Color;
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
        layout.measure(View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY));
        assertEquals(120, layout.getMeasuredWidth());
        assertEquals(80, layout.getMeasuredHeight());
    }

    @Test
    public void toggleCardReadsItsColorsAndCheckedState() {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.onColor, "#ff00ff00")
                .addAttribute(R.attr.offColor, "#ffff0000")
                .addAttribute(R.attr.onTextColor, "#ffffffff")
                .addAttribute(R.attr.offTextColor, "#ff000000")
                .addAttribute(R.attr.isChecked, "true")
                .build();
        ToggleCard card = new ToggleCard(activity, attrs);
        assertTrue(card.isChecked());
        assertEquals(Color.GREEN, card.getOnBackgroundColor());
        assertEquals(Color.RED, card.getOffBackgroundColor());
        assertEquals(Color.WHITE, card.getOnTextColor());
        assertEquals(Color.BLACK, card.getOffTextColor());
    }
}
