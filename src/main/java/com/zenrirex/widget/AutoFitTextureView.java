/*
 * Measures a TextureView to a width:height ratio while covering the space the parent offers. When
 * a ratio is set, the side that would fall short is stretched, so the view may extend past one
 * bound of the spec.
 */
package com.zenrirex.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.TextureView;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class AutoFitTextureView extends TextureView {

    private int ratioWidth = 0;
    private int ratioHeight = 0;

    public AutoFitTextureView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AutoFitTextureView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The superclass measure runs first, but its result is always replaced below.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // A zero in either ratio value means no ratio, and the view just takes the spec sizes.
        if (ratioWidth == 0 || ratioHeight == 0) {
            setMeasuredDimension(width, height);
        } else {
            // Example with ratio 4:3: a 1080x600 spec gives 1080 > 800, so the size is 1080x810; a
            // 1080x1920 spec gives 2560x1920. Integer division truncates.
            if (width > height * ratioWidth / ratioHeight) {
                setMeasuredDimension(width, ratioHeight * width / ratioWidth);
            } else {
                setMeasuredDimension(ratioWidth * height / ratioHeight, height);
            }
        }
    }
}
