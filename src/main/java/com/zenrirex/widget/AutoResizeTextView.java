/*
 * Fits a text view's font size to its content box. On layout, autofit measures the text with
 * StaticLayout at candidate pixel sizes. It steps down one pixel from the base size until the text
 * fits or the minimum is reached; if no shrinking happened and growth is allowed, it restarts at
 * the minimum and steps up while the text still fits. A size fits when the height and width stay
 * within the box, the line count stays within maxLines, and every wrap falls just after a
 * whitespace character. Views can be linked as leader and followers: a follower's fit is handed to
 * its leader, which tests each candidate against every follower and applies the agreed size to
 * all. layoutText reports through the fields lineCount, textHeight, textWidth and fitsInView, so
 * each check must read them right after the layout call that set them.
 */
package com.zenrirex.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class AutoResizeTextView extends AppCompatTextView {

  /**
   * Called after autofit applies a size, with the paint's size before fitting and the new size,
   * both in pixels; followers are given the leader's old size.
   */
  public interface OnResizeListener {
    public void onResize(TextView textView, float oldSize, float newSize);
  }

  /**
   * allowGrow and allowShrink both start true; fitsInView is not a setting but a result written by
   * each layoutText call.
   */
  private boolean allCaps, allowGrow = true, allowShrink = true, fitsInView;
  /**
   * When true, onLayout passes the content height as the fitting width and the content width as
   * the fitting height.
   */
  protected boolean sideways;
  /**
   * Set by size changes, text changes and followers asking their leader to refit; while set,
   * onLayout fits again even if the bounds did not change, and autofit clears it when a fit
   * completes.
   */
  private boolean needsRefit = false;
  private boolean includeFontPadding;
  /**
   * Zero means no upper cap; both limits are in pixels.
   */
  private float maxTextSize = 0;
  private float minTextSize = 5;
  private float lineSpacingMultiplier = 1.0f;
  private float lineSpacingAdd = 0.0f;
  /**
   * The size last requested through setTextSize, in pixels. Fitting starts from it and
   * restoreTextSize returns to it, which is why autofit applies its result through
   * super.setTextSize and leaves this value alone.
   */
  private float baseTextSize;
  private float textWidth;
  private int lineCount;
  private int textHeight;
  /**
   * Null until setMaxLines is called, and while null the line count is not limited.
   */
  private Integer maxLines;
  /**
   * The box of the fit in progress. autofit sets these to null when it finishes, so a non-null
   * pair on a follower means it has been laid out and is waiting for a fit.
   */
  private Integer widthConstraint;
  private Integer heightConstraint;
  private CharSequence text;
  /**
   * Offsets just past each whitespace character, rebuilt for each fit; a layout with more than one
   * line passes only if every line starts at one of these offsets.
   */
  private ArrayList<Integer> lineStarts;
  /**
   * Held weakly so linked views do not keep each other alive; setLeader clears followers, so a
   * view with a leader has no followers of its own.
   */
  private WeakReference<AutoResizeTextView> leader;
  private ArrayList<WeakReference<AutoResizeTextView>> followers;
  
  private OnResizeListener resizeListener;
  
  public AutoResizeTextView(Context context, AttributeSet attrs) {
    this(context, attrs, android.R.attr.textViewStyle);
    initAttributes(attrs);
  }

  public AutoResizeTextView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    initAttributes(attrs);
  }

  /**
   * Get some values from attributes.
   * @param attrs
   */
  private void initAttributes(AttributeSet attrs) {
    // Without an attribute set, maxLines stays null and the line count is unbounded. With one, a
    // missing maxLines attribute reads as 1, so views inflated from XML default to a single line.
    if (attrs != null) {
      setMaxLines(
        attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "maxLines", 1)
      );
      // textAllCaps is read only on API 14 and later, matching setAllCaps, which ignores the call
      // below that level.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
        setAllCaps(
          attrs.getAttributeBooleanValue("http://schemas.android.com/apk/res/android", "textAllCaps", false)
        );
      }
    }

    // Captures the inflated size, padding and spacing so layoutText measures with the same values
    // the view draws with.
    baseTextSize = getTextSize();
    includeFontPadding = getIncludeFontPadding();
    lineSpacingMultiplier = getLineSpacingMultiplier();
    lineSpacingAdd = getLineSpacingExtra();
  }

  /**
   * Lays out the text at the given size and records its line count, size and whether
   * its lines break only at word boundaries.
   *
   * @param source
   * @param targetPaint
   * @param availableSpace Specifies the width in pixels.
   * @param textSize Specifies a textSize in pixels.
   */
  private void layoutText(CharSequence source, TextPaint targetPaint, int availableSpace, float textSize) {
    // Measures on a copy so the view's own paint keeps its size while candidate sizes are tried.
    TextPaint paintClone = new TextPaint(targetPaint);
    paintClone.setTextSize(textSize);

    StaticLayout measure = new StaticLayout(source, paintClone, availableSpace, Layout.Alignment.ALIGN_NORMAL, lineSpacingMultiplier, lineSpacingAdd, includeFontPadding);
    lineCount = measure.getLineCount();
    textHeight = measure.getHeight();
    // For a layout with several lines this is the width passed in, so only the single-line case
    // below measures the real text width.
    textWidth = measure.getWidth();
    // A single line has no break to check, so it counts as fitting here and is held to the box
    // only by autofit's width and height tests.
    if (lineCount == 1) {
      try {
        textWidth = measure.getLineWidth(0);
      } catch (Exception e) {
        // Falls back to the layout width if the line width cannot be read.
        textWidth = measure.getWidth();
      }
      fitsInView = true;
    } else {
      // More lines than whitespace positions plus one means some break must fall inside a word.
      // For example, "ab cd" has one position (offset 3), so a three-line layout fails at once.
      fitsInView = lineCount <= (lineStarts.size() + 1);
      if (fitsInView) {
        // Every line must begin right after a whitespace character.
        for (int i = 1; i < lineCount; i++) {
          // getLineStart gives the offset where line i begins; a wrap after a space begins just
          // past it, such as offset 3 in "ab cd".
          if (!lineStarts.contains(measure.getLineStart(i))) {
            fitsInView = false;
          }
        }
      }
    }
  }

  /**
   * Sets the view's leader, if this was assigned as a follower. Triggered when setFollowers() is called.
   *
   * @param ltv
   */
  private void setLeader(AutoResizeTextView ltv) {
    // Taking a leader drops this view's own followers, so a view is never both leader and
    // follower.
    leader = new WeakReference<AutoResizeTextView>(ltv);
    followers = null;
  }
  
  /**
   * Registers if the view should be allowed to increase in size beyond the default specified in the
   * TextAppearance attributes.
   *
   * @param allowGrow
   */
  public void setAllowGrow(boolean allowGrow) {
    this.allowGrow = allowGrow;
  }

  /**
   * Registers if the view should be allowed to reduce the text size so the text fits.
   *
   * @param allowShrink
   */
  public void setAllowShrink(boolean allowShrink) {
    this.allowShrink = allowShrink;
  }

  /**
   * Returns the max text size allowed.
   *
   * @return
   */
  public float getMaxTextSize() {
    return maxTextSize;
  }

  /**
   * Returns the min text size allowed.
   *
   * @return
   */
  public float getMinTextSize() {
    return minTextSize;
  }

  /**
   * Resets the text size to the original size.
   */
  public void restoreTextSize() {
    // super.setTextSize keeps baseTextSize as it is. The check skips the call while baseTextSize
    // is still zero, which happens when onTextChanged runs from the superclass constructor before
    // initAttributes.
    if (baseTextSize > 0) {
      super.setTextSize(TypedValue.COMPLEX_UNIT_PX, baseTextSize);
    }
  }

  /**
   * Measures the text and attempts to fit the specified size. This is a recursive method.
   *
   * @param width Width, in pixels, of the view area.
   * @param height Height, in pixels, of the view area.
   */
  public void autofit(int width, int height) {
    // The box is stored before anything else so a leader can find this follower's constraints
    // during its own fit.
    widthConstraint = width;
    heightConstraint = height;

    // A follower never fits itself. It marks its leader for refitting and requests a new layout,
    // and if the leader already has a box it fits the leader at once, which resizes this view as
    // well.
    if (leader != null && leader.get() != null) {
      AutoResizeTextView ltv = leader.get();
      if (ltv != null) {
        ltv.needsRefit = true;
        ltv.invalidate();
        ltv.requestLayout();
        // The leader's constraints are non-null only while it has a fit pending; otherwise its
        // next onLayout sees needsRefit and fits then.
        if (ltv.widthConstraint != null && ltv.heightConstraint != null) {
          ltv.autofit(ltv.widthConstraint, ltv.heightConstraint);
        }

        return;
      }
    }

    text = getText();

    // Nothing is measured for empty text, a collapsed box, or a base size of zero. The box stays
    // stored and needsRefit keeps its value.
    if (    (text == null) || (text.length() == 0) || (heightConstraint.intValue() <= 0) ||
            (widthConstraint.intValue() <= 0) || (baseTextSize == 0)) {
      return;
    }

    // Records the offset after each whitespace character except the last character, since a break
    // after it would start no line; "ab cd" gives [3].
    lineStarts = new ArrayList<Integer>();
    for (int i = 0; i < text.length() - 1; i++) {
      char c = text.charAt(i);
      if ((c == '\n') || (Character.isWhitespace(c))) {
        lineStarts.add(i + 1);
      }
    }

    // Uppercases the measured text when all caps is on.
    if (allCaps) {
      text = text.toString().toUpperCase();
    }
    // With both growing and shrinking turned off, the current size is kept.
    if (!allowShrink && !allowGrow) {
      return;
    }

    // Applies the same transformation the view uses when drawing, so the measured text matches the
    // drawn text.
    if (getTransformationMethod() != null) {
      text = getTransformationMethod().getTransformation(text, this);
    }

    // resizers collects the followers that are ready to be fitted; followers whose views have been
    // collected are skipped.
    boolean follow = (followers != null) && (followers.size() > 0);
    ArrayList<AutoResizeTextView> resizers = null;
    if (follow) {
      resizers = new ArrayList<AutoResizeTextView>(followers.size());
    }

    if (follow) {
      for (WeakReference<AutoResizeTextView> r : followers) {
        AutoResizeTextView ltv = r.get();
        if (ltv == null) {
          continue;
        }
        // Each follower is prepared the same way as this view: text, break offsets, case and
        // transformation. If a follower has no box yet, or both its resize flags are off, the
        // whole fit ends with no size applied.
        if ((ltv.widthConstraint != null) && (ltv.heightConstraint != null)) {
          ltv.text = ltv.getText();

          // A follower with nothing to measure is left out of the group, and the fit continues
          // without it.
          if (    (ltv.text == null) || (ltv.text.length() == 0) || (ltv.heightConstraint.intValue() <= 0) ||
                  (ltv.widthConstraint.intValue() <= 0) || (ltv.baseTextSize == 0)) {
            continue;
          }

          ltv.lineStarts = new ArrayList<Integer>();
          for (int i = 0; i < ltv.text.length() - 1; i++) {
            char c = ltv.text.charAt(i);
            if ((c == '\n') || (Character.isWhitespace(c))) {
              ltv.lineStarts.add(i + 1);
            }
          }

          if (ltv.allCaps) {
            ltv.text = ltv.text.toString().toUpperCase();
          }
          if (!ltv.allowShrink && !ltv.allowGrow) {
            return;
          }

          if (ltv.getTransformationMethod() != null) {
            ltv.text = ltv.getTransformationMethod().getTransformation(ltv.text, ltv);
          }
        } else {
          return;
        }
        resizers.add(ltv);
      }
    }

    // Step 1: Estimate the PX size that fits the height.
    float oldTextSize = getPaint().getTextSize();
    float startTextSize = baseTextSize;
    float textSize = startTextSize;
    boolean shrunk = false;
    boolean shrinkBy1 = false;
    if (allowShrink) {
      // Start from the base size, capped at the max size.
      if (maxTextSize > 0) {
        textSize = Math.min(textSize, maxTextSize);
      }
      layoutText(text, getPaint(), widthConstraint, textSize);

      boolean notWithinBounds = true;
      // The size fails on height, width, line count, or a break inside a word. Shrinking only
      // continues while the size is still above the minimum.
      if (
             (textHeight > heightConstraint.intValue()) ||
             (textWidth > widthConstraint.intValue()) ||
             (
              (maxLines != null) &&
              (lineCount > maxLines.intValue())
             ) || !fitsInView
         ) {
        // For example, with a base of 20 px and a minimum of 5, a failing layout at 20 keeps the
        // loop going. At 5 the flag turns false, and 5 is kept even if the text still overflows.
        notWithinBounds = (textSize > minTextSize);
      } else {
        notWithinBounds = false;
      }

      // Followers are measured at the same size. They are checked only if this view fits, and once
      // one fails, the rest are measured but not checked.
      if (follow) {
        for (AutoResizeTextView ltv : resizers) {
          ltv.layoutText(ltv.text, ltv.getPaint(), ltv.widthConstraint, textSize);

          if (!notWithinBounds) {
            if (
                   (ltv.textHeight > ltv.heightConstraint.intValue()) ||
                   (ltv.textWidth > ltv.widthConstraint.intValue()) ||
                   (
                    (ltv.maxLines != null) &&
                    (ltv.lineCount > ltv.maxLines.intValue())
                   ) || !ltv.fitsInView
               ) {
              notWithinBounds = (textSize > ltv.minTextSize);
            } else {
              notWithinBounds = false;
            }
          }
        }
      }

      // Steps down one pixel per pass, measuring this view and each follower again, until all fit
      // or the minimum stops it. For example, starting at 20 px with text that first fits at 16,
      // the loop runs four times and ends at 16.
      while (notWithinBounds) {
        textSize = textSize - 1;
        layoutText(text, getPaint(), widthConstraint, textSize);

        if (
               (textHeight > heightConstraint.intValue()) ||
               (textWidth > widthConstraint.intValue()) ||
               (
                (maxLines != null) &&
                (lineCount > maxLines.intValue())
               ) || !fitsInView
           ) {
          notWithinBounds = (textSize > minTextSize);
        } else {
          notWithinBounds = false;
        }

        if (follow) {
          for (AutoResizeTextView ltv : resizers) {
            ltv.layoutText(ltv.text, ltv.getPaint(), ltv.widthConstraint, textSize);

            if (!notWithinBounds) {
              if (
                     (ltv.textHeight > ltv.heightConstraint.intValue()) ||
                     (ltv.textWidth > ltv.widthConstraint.intValue()) ||
                     (
                      (ltv.maxLines != null) &&
                      (ltv.lineCount > ltv.maxLines.intValue())
                     ) || !ltv.fitsInView
                 ) {
                notWithinBounds = (textSize > ltv.minTextSize);
              } else {
                notWithinBounds = false;
              }
            }
          }
        }

        // Marks that at least one smaller size was tried, which skips the growing phase.
        shrunk = true;
      }
    }
    // Runs when shrinking is off or the starting size already fit. The search then restarts at
    // minTextSize, so a base size that fits can be replaced by a larger one.
    if (!shrunk && allowGrow) {
      // Grow from the min size while the text still fits.
      textSize = minTextSize;
      layoutText(text, getPaint(), widthConstraint, textSize);
      boolean withinBounds = false;
      if (
             (textHeight <= heightConstraint.intValue()) &&
             (textWidth <= widthConstraint.intValue())
         ) {
        // A size at or above maxTextSize stops growth; a maxTextSize of zero means no cap.
        withinBounds = (maxTextSize == 0) || (textSize < maxTextSize);
        if (    withinBounds && (maxLines != null) &&
                (lineCount > maxLines.intValue())) {
          withinBounds = false;
        } else if (withinBounds) {
          withinBounds = fitsInView;
        }
      }
      if (withinBounds && follow) {
        for (AutoResizeTextView ltv : resizers) {
          ltv.layoutText(ltv.text, ltv.getPaint(), ltv.widthConstraint, textSize);

          if (
                 withinBounds &&
                 (ltv.textHeight <= ltv.heightConstraint.intValue()) &&
                 (ltv.textWidth <= ltv.widthConstraint.intValue())
             ) {
            withinBounds = (ltv.maxTextSize == 0) || (textSize < ltv.maxTextSize);
            if (    withinBounds && (ltv.maxLines != null) &&
                    (ltv.lineCount > ltv.maxLines.intValue())) {
              withinBounds = false;
            } else if (withinBounds) {
              withinBounds = ltv.fitsInView;
            }
          } else {
            withinBounds = false;
          }
        }
      }
      // Steps up one pixel until this view or a follower fails, or maxTextSize is reached. With a
      // minimum of 5 and text that fits up to 30 px, the loop ends at 31. With maxTextSize 24, it
      // stops at 24.
      while (withinBounds) {
        textSize = textSize + 1;
        layoutText(text, getPaint(), widthConstraint, textSize);

        withinBounds = (textHeight <= heightConstraint.intValue()) &&
                       (textWidth <= widthConstraint.intValue());
        if (withinBounds) {
          withinBounds = (maxTextSize == 0) || (textSize < maxTextSize);
          if (    withinBounds && (maxLines != null) &&
                  (lineCount > maxLines.intValue())) {
            withinBounds = false;
          } else if (withinBounds) {
            withinBounds = fitsInView;
          }
        }

        if (withinBounds && follow) {
          for (AutoResizeTextView ltv : resizers) {
            ltv.layoutText(ltv.text, ltv.getPaint(), ltv.widthConstraint, textSize);

            if (
                   withinBounds &&
                   (ltv.textHeight <= ltv.heightConstraint.intValue()) &&
                   (ltv.textWidth <= ltv.widthConstraint.intValue())
               ) {
              withinBounds = (ltv.maxTextSize == 0) || (textSize < ltv.maxTextSize);
              if (    withinBounds && (ltv.maxLines != null) &&
                      (ltv.lineCount > ltv.maxLines.intValue())) {
                withinBounds = false;
              } else if (withinBounds) {
                withinBounds = ltv.fitsInView;
              }
            } else {
              withinBounds = false;
            }
          }
        }

        // The loop always ends one step past the last accepted size, so this flag means the result
        // must be backed off by one.
        shrinkBy1 = true;
      }
    }
    if (shrinkBy1) {
      // Steps back to the last size that passed, clamped between minTextSize and any set
      // maxTextSize, so 31 becomes 30 and 24 becomes 23. The layouts are redone so the measured
      // fields match the chosen size.
      textSize = Math.max(textSize - 1, minTextSize);
      if (maxTextSize > 0) {
        textSize = Math.min(textSize, maxTextSize);
      }

      layoutText(text, getPaint(), widthConstraint, textSize);

      if (follow) {
        for (AutoResizeTextView ltv : resizers) {
          ltv.layoutText(ltv.text, ltv.getPaint(), ltv.widthConstraint, textSize);
        }
      }
    }

    // Set the final text size, keeping the base size
    super.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

    // Reapply the line spacing and notify the listener.
    setLineSpacing(lineSpacingAdd, lineSpacingMultiplier);
    // Reports the change from the size before fitting to the applied size.
    if (resizeListener != null) {
      resizeListener.onResize(this, oldTextSize, textSize);
    }
    // Clearing the box and needsRefit closes the pending fit; the measured copy of the text is
    // released.
    needsRefit = false;
    widthConstraint = null;
    heightConstraint = null;
    text = null;

    if (follow) {
      for (AutoResizeTextView ltv : resizers) {
        // setTextSize on a follower would make the shared size its new base, so the follower's own
        // base is saved and put back.
        float followerBaseTextSize = ltv.baseTextSize;
        ltv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        ltv.baseTextSize = followerBaseTextSize;
        ltv.setLineSpacing(ltv.lineSpacingAdd, ltv.lineSpacingMultiplier);
        if (ltv.resizeListener != null) {
          ltv.resizeListener.onResize(ltv, oldTextSize, textSize);
        }
        ltv.needsRefit = false;
        ltv.widthConstraint = null;
        ltv.heightConstraint = null;
        ltv.text = null;
      }
    }
  }

  /** {@inheritDoc} */
  @Override
  protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    // Fits when the bounds change or a refit was requested. The box is the view size minus
    // compound padding, so drawables beside the text reduce the room.
    if (changed || needsRefit) {
      if (sideways) {
        int width = (right - left) - getCompoundPaddingLeft() - getCompoundPaddingRight();
        int height = (bottom - top) - getCompoundPaddingBottom() - getCompoundPaddingTop();
        // Width and height are swapped for sideways text.
        autofit(height, width);
      } else {
        int width = (right - left) - getCompoundPaddingLeft() - getCompoundPaddingRight();
        int height = (bottom - top) - getCompoundPaddingBottom() - getCompoundPaddingTop();
        autofit(width, height);
      }
    }

    // The superclass lays out after autofit, so it uses the newly fitted size.
    super.onLayout(changed, left, top, right, bottom);
  }

  /** {@inheritDoc} */
  @Override
  protected void onSizeChanged(int width, int height, int oldwidth, int oldheight) {
    // Only flags a refit; the fit itself runs in onLayout, which receives the new bounds.
    if ((width != oldwidth) || (height != oldheight)) {
      needsRefit = true;
    }
  }

  @Override
  protected void onTextChanged(final CharSequence text, final int start, final int before, final int after) {
    // Returns to the base size so the next fit starts from it and not from the last fitted size.
    needsRefit = true;
    restoreTextSize();
  }

  /** {@inheritDoc} */
  @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
  @Override
  public void setAllCaps(boolean allCaps) {
    // Below API 14 the call is ignored and allCaps stays false.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
      super.setAllCaps(allCaps);
      this.allCaps = allCaps;
    }
  }

  /**
   * Sets the views that follow this view. Followers are fitted together with this view
   * and all of them receive the same resulting text size.
   *
   * @param views
   */
  public void setFollowers(ArrayList<AutoResizeTextView> views) {
    if (views == null) {
      followers = null;
      return;
    }
    // Each listed view takes this view as its leader, which drops any followers it had; the views
    // are held by weak references.
    followers = new ArrayList<WeakReference<AutoResizeTextView>>(views.size());
    for (AutoResizeTextView ltv : views) {
      ltv.setLeader(this);
      followers.add(new WeakReference<AutoResizeTextView>(ltv));
    }
  }

  /**
   * Sets a single view that follows this view's text size.
   *
   * @param view
   */
  public void setFollowers(AutoResizeTextView view) {
    // A null view clears the followers, the same as passing a null list.
    if (view == null) {
      followers = null;
      return;
    }

    ArrayList<AutoResizeTextView> views = new ArrayList<AutoResizeTextView>(1);
    views.add(view);
    setFollowers(views);
  }

  /** {@inheritDoc} */
  @Override
  public void setIncludeFontPadding(boolean padding) {
    super.setIncludeFontPadding(padding);
    // Kept in step so layoutText measures with the padding the view draws with.
    includeFontPadding = padding;
  }

  /**
   * Set line spacing.
   * @param add
   * @param multiplier
   */
  @Override
  public void setLineSpacing(final float add, final float multiplier) {
    // autofit calls this after each size change, which reapplies the spacing and keeps both cached
    // values current for measuring.
    super.setLineSpacing(add, multiplier);
    lineSpacingMultiplier = multiplier;
    lineSpacingAdd = add;
  }

  /** {@inheritDoc} */
  @Override
  public void setMaxLines(int max) {
    super.setMaxLines(max);
    // Cached so autofit can check the line count; once this has been called, the limit is never
    // null again.
    maxLines = max;
  }

  /**
   * Sets the max text size in pixels, if unbounded sizes are not desired.
   *
   * @param maxTextSize
   */
  public void setMaxTextSize(float maxTextSize) {
    // requestLayout refits only if the bounds change, because onLayout fits on a change or on
    // needsRefit, and this does not set needsRefit.
    this.maxTextSize = maxTextSize;
    requestLayout();
    invalidate();
  }

  /**
   * Sets the minimum text size in pixels, if unbounded sizes are not desired.
   *
   * @param minTextSize
   */
  public void setMinTextSize(float minTextSize) {
    // Like setMaxTextSize, the new limit is used at the next fit and does not start one itself.
    this.minTextSize = minTextSize;
    requestLayout();
    invalidate();
  }

  public void setOnResizeListener(OnResizeListener listener) {
    resizeListener = listener;
  }

  public void setSideways(boolean sideways) {
    this.sideways = sideways;
  }

  /**
   * Override the set text size to update our internal reference values.
   *
   * @param size
   */
  @Override
  public void setTextSize(float size) {
    super.setTextSize(size);
    // Stores the resulting size in pixels as the new base for fitting.
    baseTextSize = getTextSize();
  }

  /**
   * Override the set text size to update our internal reference values.
   *
   * @param unit
   * @param size
   */
  @Override
  public void setTextSize(int unit, float size) {
    super.setTextSize(unit, size);
    // The unit is converted by the superclass, so baseTextSize always holds pixels.
    baseTextSize = getTextSize();
  }

}
