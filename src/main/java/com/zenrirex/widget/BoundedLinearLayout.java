package com.zenrirex.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.zenrirex.rblibv2.R;

public class BoundedLinearLayout extends LinearLayout {

  private final int boundedHeight;
  private final int boundedWidth;

  public BoundedLinearLayout(Context context, AttributeSet attrs) {
    super(context, attrs);

    TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.BoundedLinearLayout);

    boundedWidth = a.getDimensionPixelSize(R.styleable.BoundedLinearLayout_bounded_width, 0);
    boundedHeight = a.getDimensionPixelSize(R.styleable.BoundedLinearLayout_bounded_height, 0);

    a.recycle();
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // Adjust width as necessary
    if (boundedWidth > 0) {
      int measureMode = MeasureSpec.getMode(widthMeasureSpec);
      int measureSize = MeasureSpec.getSize(widthMeasureSpec);

      int width;

      switch (measureMode) {
        case MeasureSpec.EXACTLY:
          // Parent says we must be this width. Keep an EXACTLY measure
          // with the smaller of maxWidth and the parent size.
          width = Math.min(measureSize, boundedWidth);
          widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
          break;
        case MeasureSpec.AT_MOST:
          // Parent says we can be as big as we want, up to measureSize.
          // respect
          // our maxWidth cap. Use the smaller of the two.
          width = Math.min(measureSize, boundedWidth);
          widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST);
          break;
        case MeasureSpec.UNSPECIFIED:
          // Parent says we can be any size. To respect our bounds we force
          // an
          // AT_MOST measure.
          widthMeasureSpec = MeasureSpec.makeMeasureSpec(boundedWidth, MeasureSpec.AT_MOST);
          break;
      }
    }

    // Adjust height as necessary
    if (boundedHeight > 0) {
      int measureMode = MeasureSpec.getMode(heightMeasureSpec);
      int measureSize = MeasureSpec.getSize(heightMeasureSpec);

      int height;

      switch (measureMode) {
        case MeasureSpec.EXACTLY:
          height = Math.min(measureSize, boundedHeight);
          heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
          break;
        case MeasureSpec.AT_MOST:
          height = Math.min(measureSize, boundedHeight);
          heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST);
          break;
        case MeasureSpec.UNSPECIFIED:
          heightMeasureSpec = MeasureSpec.makeMeasureSpec(boundedHeight, MeasureSpec.AT_MOST);
          break;
      }

    }

    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
  }
}
