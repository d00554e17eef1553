/*
 * Lets the user pick an integer between minNumber and maxNumber by scrolling a full-size ListView
 * with one row per value. The current value is stored as offset, its row index, so the number is
 * minNumber plus offset. When a scroll comes to rest, the row nearest the top is passed to
 * setCurrentNumber. That method records the row, scrolls it to the top and notifies the listener.
 * The min and max setters clamp the current value into the new range and then reselect it.
 */
package com.zenrirex.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.text.DecimalFormat;

public class ScrollNumberPicker extends FrameLayout {

    private int minNumber;
    private int maxNumber;

    private boolean locked;
    /**
     * Row index of the current number. It is set to -1 just before setCurrentNumber so that the
     * equality check fails and the call always snaps and notifies.
     */
    private int offset;
    private float lockedTextSize;

    private ListView listView;
    private NumberAdapter adapter;

    private OnNumberChangedListener numberChangedListener;
    private DecimalFormat decimalFormat = new DecimalFormat("0");

    public ScrollNumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        initList();
    }

    public ScrollNumberPicker(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initList();
    }

    private void initList() {
        adapter = new NumberAdapter();
        listView = new ListView(getContext());
        listView.setAdapter(adapter);
        // When a scroll settles, the row nearest the top becomes the current number.
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                View first = view.getChildAt(0);
                if (scrollState == SCROLL_STATE_IDLE && first != null) {
                    // Rounds to the nearer row: if the first child is scrolled off by more than
                    // half its height, the next row wins. Example: first visible 3, top -30 and
                    // height 40 give 4, which with minNumber 10 selects 14.
                    int position = view.getFirstVisiblePosition() + (-first.getTop() > first.getHeight() / 2 ? 1 : 0);
                    offset = -1;
                    setCurrentNumber(minNumber + position);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
        addView(listView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public int getCurrentNumber() {
        return minNumber + offset;
    }

    public ListView getListView() {
        return listView;
    }

    public int getMaxNumber() {
        return maxNumber;
    }

    public int getMinNumber() {
        return minNumber;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // While locked, touches that reach this layout's own handler are consumed and are not
        // passed on to FrameLayout.
        if (locked) {
            return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    public void setBackgroundResource(int resid) {
        super.setBackgroundResource(resid);
        // Dropping any padding the background brings keeps the list filling the whole view.
        setPadding(0, 0, 0, 0);
    }

    @SuppressWarnings("unused")
    public void setDecimalFormat(DecimalFormat fmt) {
        decimalFormat = fmt;
        listView.invalidateViews();
    }

    public void setCurrentNumber(final int number) {
        // Skips repeat calls. The number is not clamped to the range here.
        if (getCurrentNumber() == number) {
            return;
        }
        final int offset = (number - minNumber);
        this.offset = offset;
        listView.setSelectionFromTop(offset, 0);
        // Apply the selection once more after the pending layout pass.
        listView.post(new Runnable() {
            @Override
            public void run() {
                listView.setSelectionFromTop(offset, 0);
            }
        });
        if (numberChangedListener != null) {
            numberChangedListener.onNumberChanged(this, getCurrentNumber());
        }
    }

    @SuppressWarnings("unused")
    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public void setLockedTextSize(float textSize) {
        lockedTextSize = textSize;
        listView.invalidateViews();
    }

    public void setMaxNumber(int maxNumber) {
        if (this.maxNumber == maxNumber) {
            return;
        }
        // Read before minNumber or maxNumber changes, because getCurrentNumber depends on
        // minNumber. Example: a current 9 with a new max of 5 becomes 5.
        final int oldnumber = getCurrentNumber();
        final int newnumber = Math.min(oldnumber, maxNumber);
        this.maxNumber = maxNumber;
        this.offset = -1;
        adapter.notifyMaxChanged(maxNumber);
        setCurrentNumber(newnumber);
    }

    public void setMinNumber(int minNumber) {
        if (this.minNumber == minNumber) {
            return;
        }
        // Example: raising the minimum from 0 to 5 moves a current 3 to 5 at offset 0, while a
        // current 8 stays 8 at offset 3.
        final int oldnumber = getCurrentNumber();
        final int newnumber = Math.max(oldnumber, minNumber);
        this.minNumber = minNumber;
        this.offset = -1;
        adapter.notifyMinChanged(minNumber);
        setCurrentNumber(newnumber);
    }

    public void setOnNumberChangedListener(OnNumberChangedListener listener) {
        this.numberChangedListener = listener;
    }

    public interface OnNumberChangedListener {

        void onNumberChanged(ScrollNumberPicker view, int newNumber);

    }

    private class NumberAdapter extends BaseAdapter {

        /**
         * The argument is ignored. getCount reads the outer fields, so this call only refreshes
         * the rows.
         */
        public void notifyMaxChanged(int max) {
            notifyDataSetChanged();
        }

        public void notifyMinChanged(int min) {
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // Rows run from minNumber to maxNumber inclusive, so 1 to 12 gives 12 rows. An
            // inverted range gives an empty list.
            return Math.max(0, maxNumber - minNumber + 1);
        }

        @Override
        public Integer getItem(int position) {
            return minNumber + position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are cast to TextView, the only view type this adapter creates.
            TextView text = convertView != null ? (TextView) convertView : new TextView(getContext());
            text.setText(decimalFormat.format(getItem(position)));
            // A size of 0 or less leaves the TextView's default text size.
            if (lockedTextSize > 0) {
                text.setTextSize(lockedTextSize);
            }
            return text;
        }

    }

}
