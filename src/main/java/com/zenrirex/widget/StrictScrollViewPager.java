/*
 * ViewPager, built on SafeViewPager, that intercepts its children's touches only while the gesture
 * is more horizontal than vertical. The base intercept logic always sees each event, and its
 * result is kept only when a GestureDetector's scroll listener finds the horizontal step larger. A
 * pager at item 0 with no child views intercepts nothing and handles no touches itself, so the
 * events stay unconsumed.
 */
package com.zenrirex.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

public class StrictScrollViewPager extends SafeViewPager {
    
    private GestureDetector gestureDetector;

    public StrictScrollViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        initGestureDetector();
    }
    
    private void initGestureDetector() {
        gestureDetector = new GestureDetector(getContext(), new HorizontalScrollListener());
    }
    
    private class HorizontalScrollListener extends GestureDetector.SimpleOnGestureListener {
        
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            try {
                // A tie counts as vertical: dx 5 and dy 5 return false, leaving the event to the
                // child.
                return Math.abs(distanceX) > Math.abs(distanceY);
            } catch (Exception e) {
            }
            return false;
        }
    }
    
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        
        // An empty pager skips the base logic entirely, so it never claims a touch stream.
        if (getCurrentItem() == 0 && getChildCount() == 0) {
            return false;
        }
        
        boolean ret = super.onInterceptTouchEvent(ev);
        if(gestureDetector.onTouchEvent(ev)) {
            return ret;
        }
        return false;
        
    }
    
    
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (getCurrentItem() == 0 && getChildCount() == 0) {
            return false;
        }
        return super.onTouchEvent(ev);
    }
}
