/*
 * Picks the largest pixel text size at which the text still fits the view: its wrapped line count
 * must not pass maxLines, and the lines times the line height must stay under the height inside
 * the padding. The size grows one pixel at a time and is then stepped back to the last size that
 * passed. It is recomputed on every size change and text change while refitting is on, and it can
 * be reported to a listener before being applied.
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

import androidx.appcompat.widget.AppCompatTextView;

@Deprecated
public class AutoFitTextView extends AppCompatTextView {

    public interface TextSizeListener {
        void onTextSizeResolved(float size);
    }

    private TextPaint textPaint;

    /**
     * Null means there is no upper limit; the getter reports that case as 0.
     */
    private Float maxTextSize;

    private float minTextSize;

    private boolean refitEnabled;

    private Integer maxLines;
    private boolean allCaps;

    private TextSizeListener textSizeListener;

    public AutoFitTextView(Context context, AttributeSet attrs) {

        super(context, attrs);

        init();

        setMaxLines(attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "maxLines", 1));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            setAllCaps(attrs.getAttributeBooleanValue("http://schemas.android.com/apk/res/android", "textAllCaps", false));
        }
    }


    /**
     * The height of one line comes from the paint's font metrics (ascent to descent plus leading),
     * rounded up. The text itself does not affect it.
     */
    private float measureLineHeight(String text) {

        Paint.FontMetrics metrics = textPaint.getFontMetrics();

        return (int) Math.ceil(metrics.descent - metrics.ascent + metrics.leading);
    }

    @SuppressWarnings("deprecation")
    private static int countLines(String text, TextPaint textPaint, float textSize, float targetWidth) {

        if (targetWidth <= 0) {
            return 1;
        }

        StaticLayout staticLayout = new StaticLayout(text, textPaint, (int) targetWidth, Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, true);

        return staticLayout.getLineCount();
    }

    private void init() {

        refitEnabled = true;

        maxTextSize = null;
        minTextSize = 5;

        textPaint = new TextPaint();

        setIncludeFontPadding(false);
        setLineSpacing(0, 1);
    }

    private void autoFit(String text, int widthLimit, int heightLimit) {

        // Before layout the width and height are 0, so calls from text changes return here without
        // fitting.
        if (widthLimit <= 0 || heightLimit <= 0) {
            return;
        }

        if (allCaps) {
            text = text.toUpperCase();
        }

        widthLimit = (widthLimit - getPaddingLeft() - getPaddingRight());
        heightLimit = (heightLimit - getPaddingTop() - getPaddingBottom());

        boolean needsMinTest = true;

        float textSize = getTextSize();

        textPaint.set(getPaint());
        textPaint.setTextSize(textSize);

        // Each pass first checks the current size, then moves up by one, so the loop ends holding
        // the first size that fails. Example: start 12, fits up to 20: the loop stops at 21, and
        // the final step gives 20.
        while (textSize > minTextSize && (maxLines == null || countLines(text, textPaint, textSize, widthLimit) <= maxLines) && (countLines(text, textPaint, textSize, widthLimit) * measureLineHeight(text) < heightLimit)) {

            needsMinTest = false;

            textSize += 1;

            // Going past the cap sets the size to cap+1, so the final minus one lands on the cap
            // exactly.
            if (maxTextSize != null && textSize > maxTextSize) {
                textSize = maxTextSize + 1;
                break;
            }

            textPaint.set(getPaint());
            textPaint.setTextSize(textSize);
        }

        // Runs when the first loop never passed a check, because the current size was already at
        // the minimum or did not fit. Fitting then restarts from the minimum size and grows
        // upward.
        if (needsMinTest) {

            textSize = minTextSize;

            textPaint.set(getPaint());
            textPaint.setTextSize(textSize);

            while ((maxLines == null || countLines(text, textPaint, textSize, widthLimit) <= maxLines) && (countLines(text, textPaint, textSize, widthLimit) * measureLineHeight(text) < heightLimit)) {

                textSize += 1;

                if (maxTextSize != null && textSize > maxTextSize) {
                    textSize = maxTextSize + 1;
                    break;
                }

                textPaint.set(getPaint());
                textPaint.setTextSize(textSize);
            }
        }

        // When even the minimum size fails, this floor keeps the result at minTextSize instead of
        // dropping below it.
        textSize = Math.max(textSize - 1, minTextSize);

        if (textSizeListener != null) {
            textSizeListener.onTextSizeResolved(textSize);
        }

        applyTextSize(textSize);
    }

    private void applyTextSize(float size) {
        // Sizes are applied in raw pixels, so the minimum and maximum are pixel values as well.
        this.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    }

    public float getMaxTextSize() {
        return maxTextSize != null ? maxTextSize : 0;
    }

    public float getMinTextSize() {
        return minTextSize;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {

        // With refitting on, the superclass handler is skipped, and a refit runs only when a
        // dimension actually changed.
        if (refitEnabled) {
            if (w != oldw || h != oldh) {
                autoFit(getText().toString(), w, h);
            }

        } else {
            super.onSizeChanged(w, h, oldw, oldh);
        }
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {

        if (refitEnabled) {
            autoFit(text.toString(), getWidth(), getHeight());

        } else {
            super.onTextChanged(text, start, lengthBefore, lengthAfter);
        }
    }

    @Override
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public void setAllCaps(boolean allCaps) {
        // Below API 14 the call does nothing, and fitting ignores caps.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            super.setAllCaps(allCaps);
            this.allCaps = allCaps;
        }
    }

    @Override
    public void setMaxLines(int maxLines) {
        super.setMaxLines(maxLines);
        this.maxLines = maxLines;
    }

    public void setMaxTextSize(Float maxTextSize) {
        this.maxTextSize = maxTextSize;
    }

    public void setMinTextSize(int minTextSize) {
        this.minTextSize = minTextSize;
    }

    public void setOnTextSizeResolvedListener(TextSizeListener textSizeListener) {
        this.textSizeListener = textSizeListener;
    }

    public void setRefitEnabled(boolean refitEnabled) {
        this.refitEnabled = refitEnabled;
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        // The requested buffer type is replaced, and text is always stored as spannable.
        super.setText(text, BufferType.SPANNABLE);
    }

    public AutoFitTextView(Context context, AttributeSet attrs, int defStyle) {

        super(context, attrs, defStyle);

        init();

        // attrs must not be null here; maxLines is read from the android namespace and defaults to
        // 1.
        setMaxLines(attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "maxLines", 1));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            setAllCaps(attrs.getAttributeBooleanValue("http://schemas.android.com/apk/res/android", "textAllCaps", false));
        }
    }

}
