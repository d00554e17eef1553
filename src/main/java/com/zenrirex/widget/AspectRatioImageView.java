/*
 * Sizes an image view to the aspect ratio of its content: it keeps the width or height from the
 * measure spec and computes the other side so the area inside the padding matches the drawable's
 * intrinsic proportions. When the drawable gives no usable size, a fallback width and height pair
 * is used if both are set. If neither source has a positive size, or measuring throws, it uses the
 * plain spec sizes or the standard ImageView measurement.
 */
package com.zenrirex.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import app.util.ErrorLogger;

public class AspectRatioImageView extends AppCompatImageView {

    private Integer fallbackWidth, fallbackHeight;

    private boolean ignoreDrawable;

    public AspectRatioImageView(Context context, AttributeSet attrs) {

        super(context, attrs);

    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyleAttr) {

        super(context, attrs, defStyleAttr);

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        try {

            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = MeasureSpec.getSize(heightMeasureSpec);

            // With both spec sizes zero there is nothing to scale from, so they are reported
            // unchanged.
            if (width <= 0 && height <= 0) {
                setMeasuredDimension(width, height);
                return;
            }

            int dwidth = -1;
            int dheight = -1;

            Drawable drawable;

            if (!ignoreDrawable && (drawable = getDrawable()) != null) {
                dwidth = drawable.getIntrinsicWidth();
                dheight = drawable.getIntrinsicHeight();
            }

            // A drawable with no intrinsic size, such as a color, reports -1 here; the fallback is
            // taken only when both of its values are set.
            if (dwidth <= 0 || dheight <= 0) {
                if (fallbackHeight != null && fallbackWidth != null) {
                    dwidth = fallbackWidth;
                    dheight = fallbackHeight;
                }
            }

            if (dwidth <= 0 || dheight <= 0) {
                setMeasuredDimension(width, height);
                return;
            }

            // Portrait or square content is fitted to the height, otherwise to the width, and the
            // spec mode is not checked. Example: a 100x200 drawable with height 400 and no padding
            // gives width 100*400/200 = 200; a 200x100 drawable with width 300 gives height 150.
            if (height > 0 && dwidth <= dheight) {
                width = dwidth * (height - getPaddingTop() - getPaddingBottom()) / dheight + getPaddingLeft() + getPaddingRight();
            } else {
                height = dheight * (width - getPaddingLeft() - getPaddingRight()) / dwidth + getPaddingTop() + getPaddingBottom();
            }

            setMeasuredDimension(width, height);

        } catch (Exception e) {
            ErrorLogger.logException(e);
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
