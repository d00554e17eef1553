/*
 * LinearLayout that tracks one checked ToggleCard child by id, in the manner of a radio group,
 * unchecking the previous card whenever another becomes checked. A hierarchy listener attaches
 * CheckedChangeHandler to each card added directly to the group, so clicks route through it, while
 * check, clearChecked and cards added already checked change the selection programmatically. Each
 * recorded change goes through setCheckedId, which notifies the group's listener.
 */
package com.zenrirex.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.IdRes;

public class ToggleCardGroup extends LinearLayout {

  private int checkedId = View.NO_ID;
  /**
   * While true, CheckedChangeHandler ignores toggle events.
   */
  private boolean ignoreChanges = false;
  /**
   * Whether clicking the checked card clears the selection instead of keeping it; false unless
   * set.
   */
  private boolean allowReselectBlank;

  private HierarchyChangeForwarder hierarchyForwarder;
  private OnCheckedChangeListener onCheckedChangeListener;
  private ToggleCard.OnToggleListener checkedChangeHandler;

  public ToggleCardGroup(Context context, AttributeSet attrs) {
    super(context, attrs);

    initialize();
  }

  private void initialize() {
    checkedChangeHandler = new CheckedChangeHandler();

    hierarchyForwarder = new HierarchyChangeForwarder();
    // super is needed because this class's override only stores a delegate.
    super.setOnHierarchyChangeListener(hierarchyForwarder);
  }

  /**
   * Notifies on every call, even when the id is unchanged.
   */
  private void setCheckedId(@IdRes int id) {
    checkedId = id;

    if (onCheckedChangeListener != null) {
      onCheckedChangeListener.onCheckedChanged(this, id);
    }
  }

  private void setChildChecked(int id, boolean checked) {
    final View checkedChild = findViewById(id);
    if (checkedChild != null && checkedChild instanceof ToggleCard) {
      ((ToggleCard) checkedChild).setChecked(checked);
    }
  }

  @Override
  public void addView(View child, int index, ViewGroup.LayoutParams params) {
    if (child instanceof ToggleCard) {
      final ToggleCard button = (ToggleCard) child;
      // A card added already checked takes over the selection, and the previously checked card is
      // unchecked.
      if (button.isChecked()) {
        ignoreChanges = true;
        if (checkedId != View.NO_ID) {
          setChildChecked(checkedId, false);
        }
        ignoreChanges = false;
        setCheckedId(button.getId());
      }
    }

    super.addView(child, index, params);
  }

  public void check(@IdRes int id) {
    // A new id, or NO_ID, unchecks the old card, checks the new one and notifies; passing the
    // current id only re-checks its card, without notification. Example: check(NO_ID) with card 5
    // checked unchecks card 5 and reports NO_ID.
    if (id == View.NO_ID || (id != checkedId)) {
      if (checkedId != View.NO_ID) {
        setChildChecked(checkedId, false);
      }
      if (id != View.NO_ID) {
        setChildChecked(id, true);
      }
      setCheckedId(id);
    } else {
      setChildChecked(id, true);
    }
  }

  @IdRes
  public int getCheckedId() {
    return checkedId;
  }

  public void clearChecked() {
    check(View.NO_ID);
  }

  public boolean isAllowReselectBlank() {
    return allowReselectBlank;
  }

  @Override
  protected void onFinishInflate() {
    super.onFinishInflate();

    // Reflect the checked id in the children
    if (checkedId != View.NO_ID) {
      // Pushes a selection recorded during inflation back onto its card and reports it once the
      // layout is complete.
      ignoreChanges = true;
      setChildChecked(checkedId, true);
      ignoreChanges = false;
      setCheckedId(checkedId);
    }
  }

  /**
   * Allows the user to return to no selection by clicking the checked item
   * again.
   *
   * @param allowReselectBlank When true, clicking the checked item clears the
   * selection. Otherwise the item stays checked.
   */
  public void setAllowReselectBlank(boolean allowReselectBlank) {
    this.allowReselectBlank = allowReselectBlank;
  }

  public void setOnCheckedChangeListener(OnCheckedChangeListener l) {
    onCheckedChangeListener = l;
  }

  @Override
  public void setOnHierarchyChangeListener(OnHierarchyChangeListener l) {
    // Callers' hierarchy listeners are chained behind the forwarder rather than replacing it.
    hierarchyForwarder.delegate = l;
  }

  public interface OnCheckedChangeListener {
    void onCheckedChanged(ToggleCardGroup group, @IdRes int checkedId);
  }

  private class CheckedChangeHandler implements ToggleCard.OnToggleListener {

    @Override
    public void onToggle(ToggleCard card, boolean checked) {
      if (ignoreChanges) {
        return;
      }

      ignoreChanges = true;

      int id = card.getId();

      // Selecting a new checked item automatically unchecks the others.
      if (checkedId != View.NO_ID && id != checkedId) {
        setChildChecked(checkedId, false);
      }

      ignoreChanges = false;

      // The card has already flipped itself, so checked is its new state.
      if (checked) {
        setCheckedId(id);
      } else {
        // A click on the checked card: either clear the selection, reporting NO_ID, or check the
        // card again and report its id once more.
        if (isAllowReselectBlank()) {
          clearChecked();
        } else {
          setCheckedId(id);
          setChildChecked(id, true);
        }
      }
    }
  }

  private class HierarchyChangeForwarder implements OnHierarchyChangeListener {

    private OnHierarchyChangeListener delegate;

    @Override
    public void onChildViewAdded(View parent, View child) {
      // Only direct ToggleCard children are wired, and each must have an id because the group
      // tracks cards by id.
      if (parent == ToggleCardGroup.this && child instanceof ToggleCard) {
        if (child.getId() == View.NO_ID) {
          throw new IllegalStateException("ToggleCardGroup requires views to" +
                                          " have ids");
        }
        ((ToggleCard) child).setOnCheckedChangeWidgetListener(
            checkedChangeHandler);
      }

      if (delegate != null) {
        delegate.onChildViewAdded(parent, child);
      }
    }

    @Override
    public void onChildViewRemoved(View parent, View child) {
      // A removed card stops reporting to the group.
      if (parent == ToggleCardGroup.this && child instanceof ToggleCard) {
        ((ToggleCard) child).setOnCheckedChangeWidgetListener(null);
      }

      if (delegate != null) {
        delegate.onChildViewRemoved(parent, child);
      }
    }
  }
}
