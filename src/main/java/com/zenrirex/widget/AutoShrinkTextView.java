/*
 * Shrinks a text view's font one pixel at a time from its base size until the text fits within a
 * set number of lines and the box height. It then applies that size and reports it to a listener.
 * Fitting runs from onSizeChanged and onTextChanged while refitting is enabled; when it is
 * disabled, those calls and setMaxLines go to the platform instead. Measuring uses a private
 * TextPaint copied from the view's paint, so the paint the view draws with changes only when the
 * final size is applied.
 */
package com.zenrirex.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Paint;
import android.os.Build;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

public class AutoShrinkTextView extends AppCompatTextView {

  public interface OnTextSizeResolvedListener {
    void onTextSizeResolved(float textSize);
  }

  private boolean allCaps;
  /**
   * Set true by init; while true, the line limit is kept only in maxLines and is not passed to the
   * platform.
   */
  private boolean refitEnabled;
  private int maxLines;
  /**
   * Null until the first fit captures the current size. Fitted sizes never overwrite it, so every
   * fit starts from the same base.
   */
  private Float baseTextSize;
  /**
   * Null means no upper cap; getMaxTextSize reports that as 0.
   */
  private Float maxTextSize;
  private float minTextSize;
  private OnTextSizeResolvedListener resolveListener;
  private TextPaint paint;

  /**
   * attrs is read directly here, so it must be non-null. A missing maxLines attribute gives 1.
   */
  public AutoShrinkTextView(Context context, AttributeSet attrs) {
    super(context, attrs);
    init();

    // Grab the TextView's maxLines (if set)
    setMaxLines(attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "maxLines", 1));

    // Grab the TextView's textAllCaps (if set)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
      setAllCaps(
        attrs.getAttributeBooleanValue("http://schemas.android.com/apk/res/android", "textAllCaps", false));
    }
  }

  public AutoShrinkTextView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    init();

    // Grab the TextView's maxLines (if set)
    setMaxLines(attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "maxLines", 1));

    // Grab the TextView's textAllCaps (if set)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
      setAllCaps(
        attrs.getAttributeBooleanValue("http://schemas.android.com/apk/res/android", "textAllCaps", false));
    }
  }

  private float getLineHeight(String text) {
    Paint.FontMetrics fontMetrics = paint.getFontMetrics();
    // Rounds the font's ascent-to-descent span plus leading up to whole pixels at the measuring
    // paint's current size, so the paint's size must be set before calling this.
    return (int) Math.ceil(fontMetrics.descent - fontMetrics.ascent + fontMetrics.leading);
  }

  private static int countLines(String text, TextPaint paint, float textSize, float viewWidth) {
    // Counts wrapped lines at whatever size the paint holds, with no extra line spacing and with
    // font padding included.
    return new StaticLayout(text, paint, (int) viewWidth, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, true).getLineCount();
  }

  private void init() {
    maxTextSize = null;
    minTextSize = 5.0F;
    maxLines = 1;
    paint = new TextPaint();
    refitEnabled = true;

    // Turns off the view's font padding and extra line spacing.
    setIncludeFontPadding(false);
    setLineSpacing(0.0F, 1.0f);
  }

  private void refit(String text, int viewWidth, int viewHeight) {
    // Width and height are zero before the view is measured, so a text change at that point does
    // not fit.
    if (viewWidth <= 0 || viewHeight <= 0) return;

    if (allCaps) {
      text = text.toUpperCase();
    }

    // The box is the view size minus padding.
    int targetWidth = viewWidth - getPaddingLeft() - getPaddingRight();
    int targetHeight = viewHeight - getPaddingTop() - getPaddingBottom();

    if (baseTextSize == null) {
      baseTextSize = getTextSize();
    }

    // Starts from the base size, capped at maxTextSize when one is set.
    float textSize = maxTextSize != null ? Math.min(baseTextSize, maxTextSize) : baseTextSize;
    paint.set(getPaint());
    paint.setTextSize(textSize);
    paint.setTypeface(getTypeface());

    // Keeps shrinking while the text wraps to more than maxLines lines or the lines stacked at the
    // font's line height exceed the box. For example, 3 lines at a 20 px line height need 60 px,
    // so a 50 px box keeps shrinking.
    while (countLines(text, paint, textSize, targetWidth) > maxLines
        || countLines(text, paint, textSize, targetWidth) * getLineHeight(text) > targetHeight) {
      textSize -= 1;

      // Max size cap
      if (maxTextSize != null && textSize > maxTextSize) {
        textSize = maxTextSize;
        break;
      }

      // Min size cap
      if (textSize <= minTextSize) {
        textSize = minTextSize;
        break;
      }

      paint.setTextSize(textSize);
    }

    // Never reports or applies a size below the minimum.
    final float finalSize = Math.max(textSize, minTextSize);
    if (resolveListener != null) {
      resolveListener.onTextSizeResolved(finalSize);
    }

    // Applying the size does not change baseTextSize, so the next fit still starts from the
    // original size.
    applyTextSize(finalSize);
  }

  private void applyTextSize(final float size) {
    setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
  }

  public float getMaxTextSize() {
    return maxTextSize != null ? maxTextSize : 0;
  }

  public float getMinTextSize() {
    return minTextSize;
  }

  @Override
  protected void onSizeChanged(int width, int height, int oldwidth, int oldheight) {
    if (refitEnabled) {
      // Only real size changes refit; on this path the superclass's onSizeChanged is not called.
      if (width != oldwidth || height != oldheight) {
        refit(getText().toString(), width, height);
      }
    } else {
      super.onSizeChanged(width, height, oldwidth, oldheight);
    }
  }

  @Override
  protected void onTextChanged(CharSequence text, int start, int before, int after) {
    if (refitEnabled) {
      // Fits the new text against the view's current size.
      refit(text.toString(), getWidth(), getHeight());
    } else {
      super.onTextChanged(text, start, before, after);
    }
  }

  @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
  @Override
  public void setAllCaps(boolean allCaps) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
      super.setAllCaps(allCaps);
      this.allCaps = allCaps;
    }
  }

  @Override
  public void setMaxLines(int max) {
    if (refitEnabled) {
      // While refitting is enabled, the limit is used only for fitting and the platform view's own
      // line limit is left unchanged.
      maxLines = max;
    } else {
      super.setMaxLines(max);
    }
  }

  public void setMaxTextSize(Float maxTextSize) {
    this.maxTextSize = maxTextSize;
  }

  public void setMinTextSize(float minTextSize) {
    this.minTextSize = minTextSize;
  }

  public void setOnTextSizeResolvedListener(OnTextSizeResolvedListener listener) {
    resolveListener = listener;
  }

  public void setRefitEnabled(boolean enabled) {
    refitEnabled = enabled;
  }

  @Override
  public void setText(final CharSequence text, TextView.BufferType type) {
    // Text is always stored as spannable, whatever buffer type is passed.
    super.setText(text, BufferType.SPANNABLE);
  }
}
