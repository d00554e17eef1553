/*
 * ListView that takes a touch stream away from its children only while the gesture is more
 * vertical than horizontal. onInterceptTouchEvent always passes each event to the base ListView
 * first, so its internal touch state stays current. It then feeds the same event to a
 * GestureDetector whose scroll listener reports true only when the vertical step is larger. If the
 * detector returns false, the base result is discarded and the event stays with the child.
 */
package com.zenrirex.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ListView;

public class StrictScrollListView extends ListView {
    
    private GestureDetector gestureDetector;

    public StrictScrollListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initGestureDetector();
    }
    
    public StrictScrollListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initGestureDetector();
    }

    private void initGestureDetector() {
        gestureDetector = new GestureDetector(getContext(), new VerticalScrollListener());
    }
    
    private class VerticalScrollListener extends GestureDetector.SimpleOnGestureListener {
        
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            try {
                // Equal steps count as not vertical: dx 5 and dy 5 return false.
                return Math.abs(distanceY) > Math.abs(distanceX);
            } catch (Exception e) {
            }
            return false;
        }
    }
    
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        
        boolean ret = super.onInterceptTouchEvent(ev);
        if(gestureDetector.onTouchEvent(ev)) {
            return ret;
        }
        return false;
    }
}
