/*
 * CardView that behaves as a checkbox: each click flips its checked state, reports it to two
 * listeners and recolours the card background and the text of its first child. Colours and initial
 * state come from XML attributes, and a colour pair only takes effect when both its on and off
 * values differ from transparent. ToggleCardGroup installs itself as the second listener.
 */
package com.zenrirex.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;

import com.zenrirex.rblibv2.R;

/**
 * Retaining support for android.widget.Checkable. Their checked states
 * are supported within the ToggleCardGroup.
 */
public class ToggleCard extends CardView implements View.OnClickListener,
    Checkable {

  /**
   * Transparent, the attribute default, counts as unset for these four colours.
   */
  private int onBackgroundColor;
  private int offBackgroundColor;
  private int onTextColor;
  private int offTextColor;
  private boolean checked;

  private OnToggleListener listener;
  /**
   * Listener reserved for an enclosing ToggleCardGroup; it is called after the public listener.
   */
  private OnToggleListener checkedChangeWidgetListener;

  private TextView textView;

  public ToggleCard(Context context, AttributeSet attrs) {
    super(context, attrs);

    readAttributes(attrs);
    installClickListener();
  }

  public ToggleCard(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);

    readAttributes(attrs);
    installClickListener();
  }

  private void installClickListener() {
    // Goes through super because this class's setOnClickListener throws.
    super.setOnClickListener(this);
  }

  private void readAttributes(AttributeSet attrs) {
    TypedArray a =
        getContext().obtainStyledAttributes(attrs, R.styleable.ToggleCard);

    onBackgroundColor =
        a.getColor(R.styleable.ToggleCard_onColor, Color.TRANSPARENT);
    offBackgroundColor =
        a.getColor(R.styleable.ToggleCard_offColor, Color.TRANSPARENT);
    onTextColor = a.getColor(R.styleable.ToggleCard_onTextColor, Color.TRANSPARENT);
    offTextColor = a.getColor(R.styleable.ToggleCard_offTextColor, Color.TRANSPARENT);

    checked = a.getBoolean(R.styleable.ToggleCard_isChecked, false);

    a.recycle();
  }

  private void updateColors() {
    if (onBackgroundColor != Color.TRANSPARENT &&
        offBackgroundColor != Color.TRANSPARENT) {
      setCardBackgroundColor(isChecked() ? onBackgroundColor : offBackgroundColor);
    }

    if (getTextView() != null) {
      if (onTextColor != Color.TRANSPARENT &&
          offTextColor != Color.TRANSPARENT) {
        getTextView().setTextColor(isChecked() ? onTextColor : offTextColor);
      }
    }
  }

  /**
   * The first child must be a TextView, or the cast throws; the lookup is cached once a child is
   * found, and null is returned while there is none.
   */
  private TextView getTextView() {
    if (textView == null) {
      textView = (TextView) getChildAt(0);
    }

    return textView;
  }

  public OnToggleListener getListener() {
    return listener;
  }

  public int getOffBackgroundColor() {
    return offBackgroundColor;
  }

  public int getOffTextColor() {
    return offTextColor;
  }

  public int getOnBackgroundColor() {
    return onBackgroundColor;
  }

  public int getOnTextColor() {
    return onTextColor;
  }

  @Override
  public boolean isChecked() {
    return checked;
  }

  @Override
  public void onClick(View v) {
    // toggle already recolours; listeners then see the new state.
    toggle();
    if (listener != null) {
      listener.onToggle(this, checked);
    }
    if (checkedChangeWidgetListener != null) {
      checkedChangeWidgetListener.onToggle(this, checked);
    }
    // Runs last so the colours follow whatever state the listeners left, such as a group
    // re-checking the card.
    updateColors();
  }

  @Override
  protected void onFinishInflate() {
    super.onFinishInflate();

    // Children exist only after inflation, so the text colour can be applied from here on.
    updateColors();
  }

  @Override
  public void setChecked(boolean checked) {
    // Unlike a click, this notifies no listener, which lets ToggleCardGroup change cards without
    // re-entering its handler.
    this.checked = checked;

    updateColors();
  }

  public void setListener(OnToggleListener listener) {
    this.listener = listener;
  }

  public void setOffBackgroundColor(int offBackgroundColor) {
    this.offBackgroundColor = offBackgroundColor;

    updateColors();
  }

  public void setOffTextColor(int offTextColor) {
    this.offTextColor = offTextColor;

    updateColors();
  }

  public void setOnBackgroundColor(int onBackgroundColor) {
    this.onBackgroundColor = onBackgroundColor;

    updateColors();
  }

  public void setOnCheckedChangeWidgetListener(
      OnToggleListener checkedChangeWidgetListener) {
    this.checkedChangeWidgetListener = checkedChangeWidgetListener;
  }

  @Override
  public void setOnClickListener(@Nullable View.OnClickListener l) {
    // Blocked so clicks always toggle; use setListener to observe them.
    throw new UnsupportedOperationException();
  }

  public void setOnTextColor(int onTextColor) {
    this.onTextColor = onTextColor;

    updateColors();
  }

  /**
   * Does nothing while the card has no child.
   */
  public void setText(CharSequence text) {
    if (getTextView() != null) {
      getTextView().setText(text);
    }
  }

  @Override
  public void toggle() {
    setChecked(!checked);
  }

  public interface OnToggleListener {
    void onToggle(ToggleCard card, boolean checked);
  }
}
