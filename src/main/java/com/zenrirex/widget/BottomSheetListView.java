/*
 * Lets a list scroll inside a bottom sheet. Once the list is scrolled away from its top, a touch
 * asks the parent views to stop intercepting, so the list keeps the gesture instead of the sheet.
 */
package com.zenrirex.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.AbsListView;
import android.widget.ListView;

public class BottomSheetListView extends ListView {

  public BottomSheetListView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  /**
   * False for a null or empty list; otherwise true unless item 0 is the first visible one and its
   * top edge is at zero.
   */
  public boolean isNotAtTop(AbsListView absListView) {
    return absListView != null
            && absListView.getChildCount() > 0
            && !(absListView.getFirstVisiblePosition() == 0
            && absListView.getChildAt(0).getTop() == 0);
  }

  @Override
  public boolean onTouchEvent(MotionEvent ev) {
    if (isNotAtTop(this)) {
      getParent().requestDisallowInterceptTouchEvent(true);
    }
    return super.onTouchEvent(ev);
  }

  @Override
  public boolean onInterceptTouchEvent(MotionEvent ev) {
    // Every touch event goes to this view's own onTouchEvent instead of being passed to the item
    // views.
    return true;
  }
}
