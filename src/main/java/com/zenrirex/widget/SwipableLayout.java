/*
 * Horizontal scroller holding exactly three panes, left, center and right, in one LinearLayout. It
 * starts on the center pane and snaps to the nearest pane after a touch ends. onMeasure checks
 * that structure, sizes the center pane to the scroller's width, remeasures and scrolls to the
 * center pane, and drawing stays off until a posted runnable repeats that scroll. A touch DOWN
 * records which side pane is snapped, and UP or CANCEL posts a snap. When canScrollThrough is
 * false, onScrollChanged clamps at the center pane so one swipe cannot cross from one side pane to
 * the other.
 */
package com.zenrirex.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

/**
 * View pane. On touch event, this view will let the touch continue to it's children. However, if 
 * the view is swiped, the parent containers will not be notified. After scrolling or swiping ends,
 * it will snap to the nearest pane.
 *
 */
public class SwipableLayout extends HorizontalScrollView {
    
    public interface OnInterceptTouchEventListener {
        void onInterceptTouchEvent(MotionEvent ev);
    }

    private Handler handler;
    
    /**
     * Cleared on changed layout or size, so the next measure pass repeats the pane setup.
     */
    private boolean panesMeasured;
    
    private boolean canScrollThrough;
    
    private View leftPane, centerPane, rightPane;
    
    /**
     * False until the first setup's posted scroll has run.
     */
    private boolean drawEnabled;
    
    /**
     * Side pane nearest at touch start; both false means the center pane or a tie.
     */
    private boolean snappedLeft;
    private boolean snappedRight;
    
    private LinearLayout contentLayout;
    
    private OnInterceptTouchEventListener interceptListener;
    
    /**
     * Each target scroll aligns one pane with the viewport; the right one puts the right pane's
     * right edge at the viewport's right edge. Ties go to the center pane. Example: width 1000,
     * left at 0, center at 300, right at 1300 with width 300 gives points 0, 600 and 300, so
     * scroll 500 snaps right.
     */
    private void snapToNearestPane() {
        if(leftPane == null || rightPane == null || centerPane == null) {
            return;
        }
        int scroll = getScrollX();
        int leftPoint = leftPane.getLeft();
        int rightPoint = rightPane.getLeft() - (getWidth() - rightPane.getWidth());
        int centerPoint = centerPane.getLeft();
            
        int leftDistance = Math.abs(leftPoint - scroll);
        int rightDistance = Math.abs(rightPoint - scroll);
        int centerDistance = Math.abs(centerPoint - scroll);
        
        if(leftDistance < rightDistance && leftDistance < centerDistance) {
            smoothScrollTo(leftPoint, getScrollY());
        } else if(rightDistance < leftDistance && rightDistance < centerDistance) {
            smoothScrollTo(rightPoint, getScrollY());
        } else {
            smoothScrollTo(centerPoint, getScrollY());
        }
    }

    public SwipableLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    public SwipableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        if(drawEnabled) {
            super.onDraw(canvas);
        }
    }

    private void initView() {
        handler = new Handler();
        panesMeasured = false;
        setHorizontalScrollBarEnabled(false);
        setHorizontalFadingEdgeEnabled(false);
    }
    
    /**
     * The listener sees every event first. Snap state is also captured here because onTouchEvent
     * gets no DOWN when a child consumes it.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
    	
    	if(interceptListener != null) {
    	    interceptListener.onInterceptTouchEvent(ev);
    	}
    	
        if(ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            updateSnapState();
        }
        
        boolean ret = super.onInterceptTouchEvent(ev);
        if(ret) {
            requestParentDisallowIntercept(true);
        }
        return ret;
    }
    
    private void requestParentDisallowIntercept(boolean disallowIntercept) {
        ViewParent p = getParent();
        if(p != null) {
            p.requestDisallowInterceptTouchEvent(disallowIntercept);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        
        if(changed) {
            panesMeasured = false;
        }
        
        super.onLayout(changed, l, t, r, b);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        
        if(!panesMeasured) {
            
            if(getChildCount() != 1) {
                throwChildCountError();
            }
            
            View child = getChildAt(0);
            
            if(!(child instanceof LinearLayout)) {
                throwChildCountError();
            }
            
            contentLayout = (LinearLayout)child;
            
            if(contentLayout.getChildCount() != 3) {
                throwChildCountError();
            }
            
            leftPane = contentLayout.getChildAt(0);
            centerPane = contentLayout.getChildAt(1);
            rightPane = contentLayout.getChildAt(2);
            
            int parentWidth = getMeasuredWidth();
            int parentHeight = getMeasuredHeight();
            
            int centerPaneHeight = centerPane.getMeasuredHeight();
            
            // Before a real width is known the setup stops with panesMeasured still false, so a
            // later pass retries.
            if(parentWidth <= 0) {
                return;
            }
            
            int centerWidth = parentWidth;
            // The center pane fills the viewport, while the side panes keep their own widths.
            centerPane.setLayoutParams(new LinearLayout.LayoutParams(centerWidth, centerPaneHeight));
            panesMeasured = true;
            
            requestLayout();
            invalidate();
            // Remeasures with exact specs so child positions reflect the new center width before
            // scrolling.
            measure(MeasureSpec.makeMeasureSpec(parentWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(parentHeight, MeasureSpec.EXACTLY));
            scrollTo(centerPane.getLeft(), getScrollY());
            post(new Runnable() {
                @Override
                public void run() {
                    // Repeated after the pending layout, when the center pane's left edge is
                    // settled.
                    scrollTo(centerPane.getLeft(), getScrollY());
                    drawEnabled = true;
                }
            });
            
        }
    }
    
    private void throwChildCountError() {
        throw new IllegalStateException("SwipableViewHolder must have one horizontal linear layout child, with three children");
    }
    
    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        
        int centerViewStart = centerPane.getLeft();
        
        // Example: snapped left with the center pane at 300, any l of 300 or more is clamped back
        // to 300; the vertical scroll is reset to 0.
        boolean blockScroll = !canScrollThrough && (snappedLeft ? l >= centerViewStart : (snappedRight && l <= centerViewStart));
        if(blockScroll) {
            // stop at the center pane instead of scrolling on through it
            scrollTo(centerViewStart, 0);
        }
    }
    
    /**
     * Uses the same distances and tie rule as snapToNearestPane, recording the result instead of
     * scrolling.
     */
    private void updateSnapState() {
        
        int scroll = getScrollX();
        int leftPoint = leftPane.getLeft();
        int rightPoint = rightPane.getLeft() - (getWidth() - rightPane.getWidth());
        int centerPoint = centerPane.getLeft();
            
        int leftDistance = Math.abs(leftPoint - scroll);
        int rightDistance = Math.abs(rightPoint - scroll);
        int centerDistance = Math.abs(centerPoint - scroll);
        
        snappedLeft = snappedRight = false;
        
        if(leftDistance < rightDistance && leftDistance < centerDistance) {
            snappedLeft = true;
        } else if(rightDistance < leftDistance && rightDistance < centerDistance) {
            snappedRight = true;
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        panesMeasured = false;
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        
        switch (ev.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            updateSnapState();
            break;
        // The snap is posted so it runs after the base scroller has handled this UP or CANCEL.
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            scheduleSnap();
            break;
        }
        
        boolean ret = super.onTouchEvent(ev);
        if(ret) {
            requestParentDisallowIntercept(true);
        }
        return ret;
    }


    /**
     * Clearing earlier posts leaves one pending snap at a time.
     */
    private void scheduleSnap() {
        handler.removeCallbacksAndMessages(null);
        handler.post(new Runnable() {
            @Override
            public void run() {
                snapToNearestPane();
            }
        });
    }

	/**
	 * False by default, which enables the center-pane clamp in onScrollChanged.
	 */
	public void setCanScrollThrough(boolean canScrollThrough) {
		this.canScrollThrough = canScrollThrough;
	}
	
	public void setOnInterceptTouchEventListener(OnInterceptTouchEventListener interceptListener) {
	    this.interceptListener = interceptListener;
	}
}
