/*
 * Adds a fixed left gap between the box and its label on API 16 and older, and otherwise leaves
 * the platform padding as it is.
 */
package com.zenrirex.widget;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatCheckBox;

@Deprecated
public class CheckBoxCompat extends AppCompatCheckBox {

    Integer legacyPadding;

    public CheckBoxCompat(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public CheckBoxCompat(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize();
    }

    private void initialize() {

    }

    @Override
    public int getCompoundPaddingLeft() {
        // JELLY_BEAN is API 16, so the extra gap applies only at API 16 and below.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
            return super.getCompoundPaddingLeft();
        }

        if (legacyPadding == null) {
            // 20 dp in pixels, rounded by adding 0.5 and truncating, so density 2.0 gives 40;
            // computed once and cached.
            legacyPadding = (int) (20.0f * getResources().getDisplayMetrics().density + 0.5f);
        }

        return super.getCompoundPaddingLeft() + legacyPadding.intValue();
    }
}
