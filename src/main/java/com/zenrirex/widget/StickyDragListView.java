/*
 * Turns a sticky-header list into a drag-and-drop list whose drags begin only on an item's drag
 * handle. onTouchEvent routes a DOWN on a handle to startDrag, each MOVE to moveDragView and
 * continueDrag, and any other action to stopDrag. Positions travel in two forms: adapter positions
 * (dragPosition, from getPositionForPoint) and child indices in the wrapped list, computed as
 * position minus first visible position plus header view count. The dragged row is shown as a
 * half-transparent bitmap in a separate WindowManager window, and a Handler loop auto-scrolls the
 * list while the finger stays near the top or bottom edge. The adapter must be a
 * StickyDragListAdapter, and its drag mode supplies the handle id.
 */
package com.zenrirex.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.WrapperListAdapter;

import java.lang.reflect.Method;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.WrapperView;

/*
* The currently dragged item is drawn as a floating image in its own window.
* canDragAcrossHeaders handles whether an item can only be dragged across 
* headers of the same type.
* 
* WrappedList methods are used all over the place.
* This allows getting at the runtime positions dealing with header (but not footer).
* 
* You need a drag handle in order for this to work at all.
*/
public class StickyDragListView extends StickyListView {

    /**
     * Listener callbacks run alongside the adapter's own: started once in startDrag, drop once in
     * stopDrag, and moved on every MOVE whose target passes the header check, even when the
     * position has not changed, unlike the adapter's onItemMoved.
     */
    public interface OnItemDragNDropListener {
        void onItemDrop(StickyDragListView parent, View view, int startPosition, int endPosition, long id);
        void onItemMoved(StickyDragListView parent, View view, View endView, int startPosition, int startOverPosition, int endOverPosition, long id);
        void onItemDragStarted(StickyDragListView parent, View view, int position, long id);
    }

    /**
     * Adapter position of the dragged item, with list header views subtracted; INVALID_POSITION
     * when no drag is active, and reassigned after each accepted move so it follows the item.
     */
    int dragPosition = AdapterView.INVALID_POSITION;
    /**
     * Floating image window; null means no drag image, which makes moveDragView, continueDrag and
     * stopDrag return early.
     */
    ImageView dragView;
    WindowManager windowManager;
    OnItemDragNDropListener dragListener;
    /**
     * Touch-to-item-top distance minus the gap between raw and local y, so y - dragOffset gives a
     * screen y. Example: item top 100, touch y 130, raw y 330 gives 30 - 200 = -170, so the window
     * sits at 300, which is raw y minus 30.
     */
    int dragOffset;
    
    /**
     * Set by a DOWN on a handle and cleared by any action other than DOWN or MOVE; while true
     * every touch event goes to the drag code.
     */
    boolean dragging;
    
    /**
     * Marks the running auto-scroll loop so repeated MOVE events inside the same edge zone don't
     * restart it.
     */
    private boolean scrollingUp;
    private boolean scrollingDown;
    private Handler handler;
    
    /**
     * False by default, so a move or drop into a section with a different header id is rejected.
     */
    private boolean canDragAcrossHeaders;
    
    /**
     * The reflective lookup runs at most once; a null method after a failure makes scrollByOffset
     * fall back to setSelectionFromTop.
     */
    private boolean reflectionAttempted;
    private Method trackMotionScrollMethod;
    
    /**
     * View id of the handle inside each item, taken from the adapter's drag mode; 0 means no drag
     * can start.
     */
    int dragHandleId = 0;
    
    public StickyDragListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }
    
    public StickyDragListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    /**
     * Returns true while already dragging. Otherwise it maps the touch to an adapter position,
     * then to a child index, and unwraps a header wrapper so the handle is looked up in the item.
     * headerShift adds the wrapper's top because the item's top is relative to the wrapper.
     * Example: wrapper top 200, item top 40, handle top 10 and height 48 give 250 to 298, so y 260
     * hits. Both bounds are inclusive.
     */
    public boolean isTouchOnDragHandle(MotionEvent e) {
        if(dragging) {
            return true;
        }
        if(dragHandleId == 0) {
            return false;
        }
        
        int x = (int)e.getX();
        int y = (int)e.getY();
        
        int position = getPositionForPoint(x, y);
        if(position == AdapterView.INVALID_POSITION) {
            return false;
        }
        // Example: pointToPosition 7 with one header view gives 6; with first visible position 3
        // the child index is 6 - 3 + 1 = 4.
        position = position - getWrappedList().getFirstVisiblePosition() + getHeaderViewsCount();
        
        View view = getWrappedList().getChildAt(position);

        int headerShift = 0;
        if(view instanceof WrapperView && ((WrapperView)view).hasHeader()) {
            WrapperView stickyHeaderWrapper = (WrapperView)view;
            headerShift = view.getTop();
            view = stickyHeaderWrapper.getItem();
        }

        View dragHandle = view.findViewById(dragHandleId);
        if(dragHandle == null) {
            return false;
        }
        
        // check whether it is > x and <= x + drag.width
        
        int top = headerShift + view.getTop() + dragHandle.getTop();
        int bottom = top + dragHandle.getHeight();
        int left = view.getLeft() + dragHandle.getLeft();
        int right = left + dragHandle.getWidth();
        
        if(left > x || x > right) {
            return false;
        }
        if(top > y || y > bottom) {
            return false;
        }
        
        return true;
    }    

    /**
     * Moves the floating window to the touch and then chooses an auto-scroll zone. Each edge zone
     * is a fifth of the list height, and the top zone is widened by the bottom of any header drawn
     * in the first child. Example: height 1000 and header bottom 50 make the top zone |y -
     * getTop()| < 250. Entering a zone clears pending callbacks and starts a runnable that scrolls
     * 30 px and reposts itself every 5 ms.
     */
    private void moveDragView(int x, int y) {

        if (dragView == null) {
            return;
        }

        WindowManager.LayoutParams layoutParams = (WindowManager.LayoutParams) dragView.getLayoutParams();
        layoutParams.x = x;
        layoutParams.y = y - dragOffset;
        windowManager.updateViewLayout(dragView, layoutParams);
        
        final int dragScrolltime = 5;
        final int dragScrollSize = 30;
        final int edgeSize = getHeight() / 5;

        int headerShift = 0;
        if(getWrappedList().getChildCount() > 0 && 
                getWrappedList().getChildAt(0) instanceof WrapperView) {
            WrapperView sch = (WrapperView)getWrappedList().getChildAt(0);
            if(sch.hasHeader()) {
                headerShift = sch.getHeader().getBottom();
            }
        }

        if (Math.abs(y - getTop() ) < edgeSize + headerShift) {
            if (scrollingUp) {
                return;
            }
            handler.removeCallbacksAndMessages(null);
            scrollingUp = true;
            scrollingDown = false;
            // Runs once at once, then through the handler, until the first position is visible and
            // the first child's top is no longer negative.
            new Runnable() {
                @Override
                public void run() {
                    
                    View firstChild = getWrappedList().getChildAt(0);
                    int top = firstChild != null ? firstChild.getTop() : 0;
                    
                    if (getFirstVisiblePosition() > 0 || top < 0) {
                        scrollByOffset(-dragScrollSize);
                        handler.postDelayed(this, dragScrolltime);
                    }
                }
            }.run();
        } else if (Math.abs(y - getBottom()) < edgeSize) {
            if (scrollingDown) {
                return;
            }
            handler.removeCallbacksAndMessages(null);
            scrollingUp = false;
            scrollingDown = true;
            // Repeats while later positions are still off screen or the last child's bottom is
            // above 0.
            new Runnable() {
                @Override
                public void run() {
                    
                    View lastChild = getWrappedList().getChildAt(getWrappedList().getChildCount() - 1);
                    int bottom = lastChild != null ? lastChild.getBottom() : 0;
                    
                    if (getLastVisiblePosition() < getCount() - 1 || bottom > 0) {
                        scrollByOffset(dragScrollSize);
                        handler.postDelayed(this, dragScrolltime);
                    }
                }
            }.run();
        } else {
            // In the middle band any pending scroll step is dropped and both flags are cleared.
            handler.removeCallbacksAndMessages(null);
            scrollingDown = false;
            scrollingUp = false;
        }

    }
    
    /**
     * Converts the list's point lookup to an adapter position by removing header views;
     * INVALID_POSITION is returned unchanged.
     */
    private int getPositionForPoint(int x, int y) {
        int position = getWrappedList().pointToPosition(x, y);
        if(position != AdapterView.INVALID_POSITION) {
            position = position - getHeaderViewsCount();
        }
        return position;
    }

    /**
     * State saving is turned off, and the touch listener feeds events into this view's own
     * onTouchEvent.
     */
    private void initView() {
        windowManager = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE));
        handler = new Handler();
        this.setSaveEnabled(false);
        this.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return onTouchEvent(event);
            }
        });
    }

    /**
     * position is a child index, while dragPosition holds the adapter position. A header wrapper
     * is unwrapped so the image shows only the item row. The listener and the unwrapped adapter
     * are told before the row's drawing cache is copied into a bitmap for the floating window.
     * Returns without a drag image when no child exists at that index.
     */
    @SuppressLint("NewApi")
    private void startDrag(int position, int y) {
        View itemView = getWrappedList().getChildAt(position);
        
        if(itemView instanceof WrapperView) {
            WrapperView stickyHeaderWrapper = (WrapperView)itemView;
            if(stickyHeaderWrapper.hasHeader()) {
                itemView = stickyHeaderWrapper.getItem();
            }
        }
        if (itemView == null) {
            return;
        }

        long itemId = getWrappedList().getItemIdAtPosition(dragPosition);
        
        if (dragListener != null) {
            dragListener.onItemDragStarted(this, itemView, dragPosition, itemId);
        }
        
        StickyListHeadersAdapter adapter = getAdapter();
        ((StickyDragListAdapter) (adapter instanceof WrapperListAdapter ? ((WrapperListAdapter) adapter).getWrappedAdapter() : adapter)).onItemDragStarted(this, itemView, dragPosition, itemId);
        
        itemView.setDrawingCacheEnabled(true);
        // Copy the drawing cache into a new bitmap for the floating drag image.
        Bitmap bitmap = Bitmap.createBitmap(itemView.getDrawingCache());
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.gravity = Gravity.TOP;
        layoutParams.x = 0;
        layoutParams.y = y - dragOffset;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        // NOT_TOUCHABLE lets touches keep reaching the list under the image, and LAYOUT_IN_SCREEN
        // puts y in screen coordinates to match dragOffset.
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        layoutParams.format = PixelFormat.TRANSLUCENT;
        layoutParams.windowAnimations = 0;
        ImageView image = new ImageView(getContext());
        image.setImageBitmap(bitmap);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            image.setAlpha(0.5f);
        }
        // The window added here is removed in stopDrag, the only place that does so.
        windowManager.addView(image, layoutParams);
        dragView = image;

        itemView.invalidate();
    }

    /**
     * startPosition is the dragged item's child index, and endPosition is the adapter position
     * under the finger. Auto-scroll is cancelled first, even when no image exists. The drop target
     * falls back to dragPosition when the finger is off the list or lands in another header
     * section while cross-header drags are off. The cache is then released, listener and adapter
     * are told, the window is removed and dragPosition is reset.
     */
    private void stopDrag(int startPosition, int endPosition) {
        handler.removeCallbacksAndMessages(null);
        scrollingDown = false;
        scrollingUp = false;
        
        if (dragView == null) {
            return;
        }
        
        View itemView = getWrappedList().getChildAt(startPosition);
        
        if(itemView instanceof WrapperView) {
            WrapperView stickyHeaderWrapper = (WrapperView)itemView;
            if(stickyHeaderWrapper.hasHeader()) {
                itemView = stickyHeaderWrapper.getItem();
            }
        }
        
        final StickyDragListAdapter adapter = (StickyDragListAdapter) getAdapter();
        
        long startId = adapter.getHeaderId(dragPosition);
        
        if(endPosition != AdapterView.INVALID_POSITION) {
            long endId = adapter.getHeaderId(endPosition);
            if(!canDragAcrossHeaders && startId != endId) {
                endPosition = AdapterView.INVALID_POSITION;
            }
        }
        
        // Example: dragging position 4 onto 9 in a different section with cross-header drags off
        // reports a drop at 4.
        int finalPosition = endPosition == AdapterView.INVALID_POSITION ? dragPosition : endPosition;
        
        if(itemView != null) {
            itemView.setDrawingCacheEnabled(false);
            itemView.destroyDrawingCache();
        }

        long itemId = getWrappedList().getItemIdAtPosition(dragPosition);

        if (dragListener != null) {
            dragListener.onItemDrop(this, itemView, dragPosition, finalPosition, itemId);
        }
        
        StickyListHeadersAdapter adapterw = getAdapter();
        ((StickyDragListAdapter) (adapterw instanceof WrapperListAdapter ? ((WrapperListAdapter) adapterw).getWrappedAdapter() : adapterw)).onItemDrop(this, itemView, dragPosition, finalPosition, itemId);

        // Clearing dragView and dragPosition ends the drag for every other method.
        dragView.setVisibility(View.GONE);
        windowManager.removeView(dragView);
        dragView.setImageDrawable(null);
        dragView = null;
        dragPosition = AdapterView.INVALID_POSITION;
        
        invalidateViews();
    }
    
    /**
     * position is the current dragPosition, newMappedPosition is the adapter position under the
     * finger, and startPosition and endPosition are their child indices. endOriginalPosition is
     * the target slot: the previous one when the finger is above the item in a wrapper with a
     * header, and the next one when it passes the top of the next header wrapper. A different
     * hovered item overrides it.
     */
    private void continueDrag(int position, int newMappedPosition, int startPosition, int endPosition, int y) {
        
        if(dragView == null) {
            return;
        }

        View itemView = getWrappedList().getChildAt(startPosition);
        
        int endOriginalPosition = position;
        
        if(itemView instanceof WrapperView) {
            WrapperView stickyHeaderWrapper = (WrapperView)itemView;
            if(stickyHeaderWrapper.hasHeader()) {
                int bottom = itemView.getBottom();
                itemView = stickyHeaderWrapper.getItem();
                // if moving under header
                if(position > 0 && y < (bottom - itemView.getTop())) {
                    endOriginalPosition = position - 1;
                }
            }
        }
        
        // check position + 1 to see if it's a header and if we're over it and that could be handled in the same way.
        if(startPosition < getWrappedList().getChildCount() - 1) {
            View endViewPlusOne = getWrappedList().getChildAt(startPosition + 1);
            if(endViewPlusOne != null && endViewPlusOne instanceof WrapperView) {
                WrapperView stickyHeaderWrapper = (WrapperView)endViewPlusOne;
                if(stickyHeaderWrapper.hasHeader()) {
                    int top = endViewPlusOne.getTop();
                    // The getCount() - 1 guard keeps the incremented index inside the adapter.
                    if(endOriginalPosition < (getCount() - 1) && y > top) {
                        endOriginalPosition++;
                    }
                }
            }
        }
        
        final StickyDragListAdapter sadapter = (StickyDragListAdapter) getAdapter();
        
        long startId = sadapter.getHeaderId(position);
        
        int originalPosition = position;
        long newId;
        View endItemView;
        
        // Over the dragged item itself or outside any row, the section test uses the
        // header-adjusted slot and no end view is passed.
        if(newMappedPosition == originalPosition || 
                newMappedPosition == AdapterView.INVALID_POSITION) {
            newId = sadapter.getHeaderId(endOriginalPosition);
            endItemView = null;
        } else {
            newId = sadapter.getHeaderId(newMappedPosition);
            // the view currently under the touch point
            endItemView = getWrappedList().getChildAt(endPosition);
            if(endItemView instanceof WrapperView) {
                WrapperView stickyHeaderWrapper = (WrapperView)endItemView;
                if(stickyHeaderWrapper.hasHeader()) {
                    endItemView = stickyHeaderWrapper.getItem();
                }
            }
            endOriginalPosition = newMappedPosition;
        }
        
        // startId is the header id of the dragged position, so hovering over another section
        // cancels this event's move.
        if(!canDragAcrossHeaders && startId != newId) {
            newMappedPosition = AdapterView.INVALID_POSITION;
        }
        
        if(newMappedPosition != AdapterView.INVALID_POSITION) {
            StickyListHeadersAdapter adapter = getAdapter();
            StickyDragListAdapter realAdapter = (StickyDragListAdapter) (adapter instanceof WrapperListAdapter ? ((WrapperListAdapter) adapter).getWrappedAdapter() : adapter);
            
            // The cache is released only when a different item is hovered.
            if(itemView != null && endItemView != null) {
                itemView.setDrawingCacheEnabled(false);
                itemView.destroyDrawingCache();
            }

            long itemId = getWrappedList().getItemIdAtPosition(dragPosition);
            
            if (dragListener != null) {
                dragListener.onItemMoved(this, itemView, endItemView, dragPosition, newMappedPosition, endOriginalPosition, itemId);
            }
            // not moving, so don't call callbacks
            if(newMappedPosition != position || endOriginalPosition != position) {
                realAdapter.onItemMoved(this, itemView, endItemView, dragPosition, newMappedPosition, endOriginalPosition, itemId);
                // Updated only after the adapter has moved the item, so later events compute
                // startPosition from its new slot.
                dragPosition = newMappedPosition;
            }
            
            invalidateViews();
        }
    }
    
    /**
     * A positive offset scrolls toward later items. API 19 and later use scrollListBy. Older
     * versions look up AbsListView.trackMotionScroll once through reflection and pass it -offset
     * for both arguments. A failed lookup or invocation clears the method, and the last fallback
     * keeps the first visible position and moves its top by -offset. Example: top -10 and offset
     * 30 give setSelectionFromTop(first, -40).
     */
    public void scrollByOffset(int offset) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWrappedList().scrollListBy(offset);
        } else {
            if (!reflectionAttempted) {
                reflectionAttempted = true;
                try {
                    Method method = AbsListView.class.getDeclaredMethod("trackMotionScroll", new Class[] {Integer.TYPE, Integer.TYPE});
                    method.setAccessible(true);
                    trackMotionScrollMethod = method;
                } catch (Exception e) {
                    trackMotionScrollMethod = null;
                    e.printStackTrace();
                }
            }
            if (trackMotionScrollMethod != null) {
                try {
                    trackMotionScrollMethod.invoke(getWrappedList(), -offset, -offset);
                } catch (Exception e) {
                    trackMotionScrollMethod = null;
                    e.printStackTrace();
                }
            }
            if (trackMotionScrollMethod == null) {
    
                View topView = getWrappedList().getChildAt(0);
                int top = topView != null ? topView.getTop() : 0;
                setSelectionFromTop(getFirstVisiblePosition(), top - offset);
            }
        }
    }
    
    public View getDragView() {
        return dragView;
    }

    /**
     * Without a drag, events go to the base list. While dragging, every event is consumed with
     * true, so the whole gesture stays here. Any action other than DOWN or MOVE, such as UP or
     * CANCEL, ends the drag.
     */
    @Override
    public boolean onTouchEvent(MotionEvent e) {
        final int action = e.getAction();

        int x = (int) e.getX();
        int y = (int) e.getY();
        
        if(action == MotionEvent.ACTION_DOWN && isTouchOnDragHandle(e)) {
            dragging = true;
        }
        
        if(!dragging) {
            return super.onTouchEvent(e);
        }
        
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                dragPosition = getPositionForPoint(x, y);
                if (dragPosition != AdapterView.INVALID_POSITION) {
                    int itemPosition = dragPosition - getWrappedList().getFirstVisiblePosition() + getHeaderViewsCount();
                    View itemView = getWrappedList().getChildAt(itemPosition);
                    int headerShift = 0;
                    if(itemView instanceof WrapperView) {
                        WrapperView stickyHeaderWrapper = (WrapperView)itemView;
                        if(stickyHeaderWrapper.hasHeader()) {
                            headerShift = itemView.getTop();
                            itemView = stickyHeaderWrapper.getItem();
                        }
                    }
                    // The item top is shifted by the wrapper top when a header wraps it, matching
                    // the image to the row under the finger.
                    dragOffset = y - (itemView.getTop() + headerShift);
                    dragOffset -= ((int) e.getRawY()) - y;
                    startDrag(itemPosition, y);
                    moveDragView(0, y);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // The image follows the finger even without a valid drag position; moveDragView
                // returns early when no image exists.
                moveDragView(0, y);
                if(dragPosition != AdapterView.INVALID_POSITION) {
                    // when pointToPosition has headers, this is the footer/header index - getHeaderViewsCount().
                    // or to get the correct runtime position, do position - getWrappedList().getFirstVisiblePosition() + getHeaderViewsCount()
                    int position = getPositionForPoint(x, y);

                    int startPosition = dragPosition - getWrappedList().getFirstVisiblePosition() + getHeaderViewsCount();
                    // endPosition is used by continueDrag only when position is valid.
                    int endPosition = position - getWrappedList().getFirstVisiblePosition() + getHeaderViewsCount();
                    
                    continueDrag(dragPosition, position, startPosition, endPosition, y);
                }
                break;
            default:
                dragging = false;
                if (dragPosition != AdapterView.INVALID_POSITION) {
                    int position = getPositionForPoint(x, y);
                    // stopDrag receives the dragged item's child index and the adapter position
                    // under the finger.
                    stopDrag(dragPosition - getWrappedList().getFirstVisiblePosition() + getHeaderViewsCount(), position);
                }
                break;
        }
        return true;
    }

    /**
     * Every adapter is routed through setDragNDropAdapter, so it must be a StickyDragListAdapter
     * or the cast throws.
     */
    @Override
    public void setAdapter(StickyListHeadersAdapter adapter) {
        setDragNDropAdapter((StickyDragListAdapter) adapter);
    }

    public void setCanDragAcrossHeaders(boolean canDragAcrossHeaders) {
        this.canDragAcrossHeaders = canDragAcrossHeaders;
    }
    
    public void setDragNDropAdapter(StickyDragListAdapter adapter) {
        // The handle id is read before the list gets the adapter.
        dragHandleId = adapter.getDragMode();
        super.setAdapter(adapter);
    }

    public void setOnItemDragNDropListener(OnItemDragNDropListener dragListener) {
        this.dragListener = dragListener;
    }
}
