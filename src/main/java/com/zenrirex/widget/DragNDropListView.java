/*
 * Touch handling drives a drag in three stages: ACTION_DOWN on a row's handle starts it through
 * startDrag, each ACTION_MOVE moves the floating image and may report a step through continueDrag,
 * and any other action ends it through stopDrag. These stages share dragging, dragPosition,
 * dragOffset and dragView. dragPosition follows the row under the finger, so each onItemMoved
 * reports a single step from the previous position, not from where the drag began. Touches outside
 * a drag go to ListView's own handling.
 */
package com.zenrirex.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.WrapperListAdapter;

/*
 * A ListView whose rows are dragged by their handle: the adapter's getDragMode() is the handle's
 * view id. The dragged row is drawn as a floating image in its own window; each row it passes
 * over is reported to the listener and the adapter as onItemMoved, and the release as onItemDrop.
 * Positions are the list's positions (header views included), as StickyDragListView gives them.
 */
public class DragNDropListView extends ListView {

    public interface OnItemDragNDropListener {
        void onItemDrop(DragNDropListView parent, View view, int startPosition, int endPosition, long id);
        void onItemMoved(DragNDropListView parent, View view, int startPosition, int endPosition, long id);
        void onItemDragStarted(DragNDropListView parent, View view, int position, long id);
    }

    /**
     * Where the dragged row is now; it changes as the row passes over others and is
     * INVALID_POSITION when no drag is under way.
     */
    int dragPosition = INVALID_POSITION;
    /**
     * The floating image; it is set by startDrag and cleared by stopDrag, and continueDrag and
     * stopDrag do nothing while it is null.
     */
    ImageView dragView;
    WindowManager windowManager;
    OnItemDragNDropListener dragListener;
    /**
     * What to subtract from a touch's y in the list to get the floating window's y: the finger's
     * offset inside the row, less the list's distance from the screen top.
     */
    int dragOffset;

    /**
     * Set by ACTION_DOWN on a handle and cleared by any action other than DOWN or MOVE; while it
     * is set, every touch event is taken by the drag.
     */
    boolean dragging;

    /**
     * View id of the handle inside each row; 0 means no row can be dragged.
     */
    int dragHandleId = 0;

    public DragNDropListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }

    public void setDragNDropAdapter(DragDropListAdapter adapter) {
        dragHandleId = adapter.getDragMode();
        setAdapter(adapter);
    }

    public void setOnItemDragNDropListener(OnItemDragNDropListener dragListener) {
        this.dragListener = dragListener;
    }

    /**
     * While a drag is under way every touch counts as on the handle. Otherwise the handle's bounds
     * within the list are its own top and left added to its row's, and the touch must fall on an
     * adapter row.
     */
    public boolean isTouchOnDragHandle(MotionEvent e) {
        if (dragging) {
            return true;
        }
        if (dragHandleId == 0) {
            return false;
        }
        int x = (int) e.getX();
        int y = (int) e.getY();
        int position = pointToPosition(x, y);
        if (!isItemPosition(position)) {
            return false;
        }
        // pointToPosition gives a list position, so subtracting the first visible position turns
        // it into the child index.
        View view = getChildAt(position - getFirstVisiblePosition());
        View dragHandle = view == null ? null : view.findViewById(dragHandleId);
        if (dragHandle == null) {
            return false;
        }
        int top = view.getTop() + dragHandle.getTop();
        int left = view.getLeft() + dragHandle.getLeft();
        // Both edges count as inside the handle.
        return left <= x && x <= left + dragHandle.getWidth() && top <= y && y <= top + dragHandle.getHeight();
    }

    /** Rows of the adapter only, not header or footer views. */
    private boolean isItemPosition(int position) {
        return position != INVALID_POSITION && position >= getHeaderViewsCount()
                && position < getCount() - getFooterViewsCount();
    }

    private DragDropListAdapter getDragAdapter() {
        ListAdapter adapter = getAdapter();
        // ListView wraps the adapter once header or footer views are added, so the wrapped
        // DragDropListAdapter is taken out of the wrapper.
        return (DragDropListAdapter) (adapter instanceof WrapperListAdapter ? ((WrapperListAdapter) adapter).getWrappedAdapter() : adapter);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        final int action = e.getAction();
        int x = (int) e.getX();
        int y = (int) e.getY();

        // A drag can begin only on a DOWN over a handle; the events that follow skip the handle
        // check because dragging is already set.
        if (action == MotionEvent.ACTION_DOWN && isTouchOnDragHandle(e)) {
            dragging = true;
        }
        if (!dragging) {
            return super.onTouchEvent(e);
        }

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                dragPosition = pointToPosition(x, y);
                View itemView = getChildAt(dragPosition - getFirstVisiblePosition());
                dragOffset = y - itemView.getTop();
                // Example: row top 100, touch y 130, rawY 330 gives 30 - 200 = -170, so the
                // window's y, y - dragOffset, is 300, the row's top on the screen.
                dragOffset -= ((int) e.getRawY()) - y;
                startDrag(itemView, y);
                break;
            case MotionEvent.ACTION_MOVE:
                // The image follows every move, even when the finger stays over the same row.
                moveDragView(y);
                int position = pointToPosition(x, y);
                // Only adapter rows are targets; a move over a header, a footer or empty space is
                // ignored.
                if (dragPosition != INVALID_POSITION && isItemPosition(position) && position != dragPosition) {
                    continueDrag(position);
                }
                break;
            // UP, CANCEL and every other action end the drag; a release outside the adapter rows
            // drops the row at the last position it reached.
            default:
                dragging = false;
                if (dragPosition != INVALID_POSITION) {
                    int endPosition = pointToPosition(x, y);
                    stopDrag(isItemPosition(endPosition) ? endPosition : dragPosition);
                }
                break;
        }
        return true;
    }

    private void startDrag(View itemView, int y) {
        // The listener is optional, but the adapter is told of every drag start, move and drop.
        long itemId = getItemIdAtPosition(dragPosition);
        if (dragListener != null) {
            dragListener.onItemDragStarted(this, itemView, dragPosition, itemId);
        }
        getDragAdapter().onItemDragStarted(this, itemView, dragPosition, itemId);

        // The drawing cache renders the row so it can be copied; the copy keeps the image after
        // the cache is turned off below.
        itemView.setDrawingCacheEnabled(true);
        // Copy the drawing cache into a new bitmap for the floating drag image.
        Bitmap bitmap = Bitmap.createBitmap(itemView.getDrawingCache());
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.gravity = Gravity.TOP;
        layoutParams.x = 0;
        layoutParams.y = y - dragOffset;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        // The window takes neither focus nor touches, so events keep reaching the list, and
        // LAYOUT_IN_SCREEN with NO_LIMITS lets y be measured from the screen top.
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        layoutParams.format = PixelFormat.TRANSLUCENT;
        layoutParams.windowAnimations = 0;
        ImageView image = new ImageView(getContext());
        image.setImageBitmap(bitmap);
        image.setAlpha(0.5f);
        windowManager.addView(image, layoutParams);
        dragView = image;
        itemView.setDrawingCacheEnabled(false);
        itemView.invalidate();
    }

    private void moveDragView(int y) {
        if (dragView == null) {
            return;
        }
        WindowManager.LayoutParams layoutParams = (WindowManager.LayoutParams) dragView.getLayoutParams();
        layoutParams.y = y - dragOffset;
        windowManager.updateViewLayout(dragView, layoutParams);
        // Near the top or bottom fifth the list scrolls on, so rows out of sight can be reached.
        int edge = getHeight() / 5;
        if (y < edge) {
            scrollListBy(-30);
        } else if (y > getHeight() - edge) {
            scrollListBy(30);
        }
    }

    private void continueDrag(int newPosition) {
        if (dragView == null) {
            return;
        }
        View itemView = getChildAt(dragPosition - getFirstVisiblePosition());
        long itemId = getItemIdAtPosition(dragPosition);
        if (dragListener != null) {
            dragListener.onItemMoved(this, itemView, dragPosition, newPosition, itemId);
        }
        getDragAdapter().onItemMoved(this, itemView, dragPosition, newPosition, itemId);
        // The row under the finger becomes the drag position, so the next move is reported from
        // here.
        dragPosition = newPosition;
        invalidateViews();
    }

    private void stopDrag(int endPosition) {
        if (dragView == null) {
            return;
        }
        // At a drop, dragPosition is where the row stands after its moves and endPosition is the
        // row under the finger.
        View itemView = getChildAt(dragPosition - getFirstVisiblePosition());
        long itemId = getItemIdAtPosition(dragPosition);
        if (dragListener != null) {
            dragListener.onItemDrop(this, itemView, dragPosition, endPosition, itemId);
        }
        getDragAdapter().onItemDrop(this, itemView, dragPosition, endPosition, itemId);

        // The image is hidden, taken out of its window and its drawable dropped before the
        // references are cleared, so the next drag starts with no state left over.
        dragView.setVisibility(View.GONE);
        windowManager.removeView(dragView);
        dragView.setImageDrawable(null);
        dragView = null;
        dragPosition = INVALID_POSITION;
        invalidateViews();
    }
}
