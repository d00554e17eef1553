/*
 * Wraps whatever background is set on a button in a stateful drawable that changes its color
 * filter to match the button state. The same base drawable is shown in every state, and only the
 * filter differs. If the wrapper cannot be built, the original background is used unwrapped.
 */
package com.zenrirex.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

/**
 * AppCompatButton subclass that applies state-dependent color filters to the button's background drawable
 */
public class AutoButton extends AppCompatButton {

    public AutoButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AutoButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setBackground(Drawable background) {
        // Building the wrapper may throw, for example on an unusual drawable; the catch keeps the
        // button with its raw background rather than none.
        try {
            super.setBackground(new ColorFilterStateDrawable(background));
        } catch (Exception e) {
            super.setBackground(background);
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void setBackgroundDrawable(Drawable background) {
        try {
            super.setBackgroundDrawable(new ColorFilterStateDrawable(background));
        } catch (Exception e) {
            super.setBackgroundDrawable(background);
        }
    }

    static class ColorFilterStateDrawable extends StateListDrawable {

        /**
         * Both filters are static, so every instance shares them; the first construction creates
         * them, and later ones reuse them. A LightingColorFilter multiplies only the RGB channels,
         * so pressed scales each channel by 175/255, about 0.69.
         */
        static LightingColorFilter disabledFilter;
        static LightingColorFilter pressedFilter;

        ColorFilterStateDrawable(Drawable baseDrawable) {

            if (disabledFilter == null || pressedFilter == null) {
                pressedFilter = new LightingColorFilter(Color.argb(125, 175, 175, 175), 0);
                disabledFilter = new LightingColorFilter(0x55FFFFFF, 0);
            }

            // One drawable is registered for all three state sets, with the empty set last as a
            // catch-all, so the picked child never changes the image.
            addState(new int[]{android.R.attr.state_pressed}, baseDrawable);
            addState(new int[]{android.R.attr.state_enabled}, baseDrawable);
            addState(new int[]{}, baseDrawable);
        }

        @SuppressWarnings("deprecation")
        @Override
        protected boolean onStateChange(int[] states) {

            // Both flags start false, so a state array without state_enabled counts as disabled.
            boolean enabled = false, pressed = false;

            for (int state : states) {

                if (state == android.R.attr.state_pressed) {
                    pressed = true;
                }

                if (state == android.R.attr.state_enabled) {
                    enabled = true;
                }
            }

            // Disabled takes priority over pressed. On API 21–22 an idle button gets a white
            // multiply filter, which leaves its colors unchanged, instead of clearing the filter.
            if (!enabled) {
                super.setColorFilter(disabledFilter);

            } else if (pressed) {
                super.setColorFilter(pressedFilter);

            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                super.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);

            } else {
                super.clearColorFilter();
            }

            // The superclass still picks the matching child and reports whether anything changed.
            return super.onStateChange(states);
        }

        /**
         * Returning true makes the view send every state change here, so the filter stays in step.
         */
        @Override
        public boolean isStateful() {
            return true;
        }
    }

}
