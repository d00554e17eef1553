package com.zenrirex.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;

import java.text.DecimalFormat;

public class ScrollNumberPicker extends FrameLayout {

    private int minNumber;
    private int maxNumber;

    private boolean locked;
    private int offset;

    private ListView listView;
    private NumberAdapter adapter;

    private OnNumberChangedListener numberChangedListener;
    private DecimalFormat decimalFormat = new DecimalFormat("0");

    public ScrollNumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollNumberPicker(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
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
        if (locked) {
            return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    public void setBackgroundResource(int resid) {
        super.setBackgroundResource(resid);
        setPadding(0, 0, 0, 0);
    }

    @SuppressWarnings("unused")
    public void setDecimalFormat(DecimalFormat fmt) {
    }

    public void setCurrentNumber(final int number) {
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
        listView.invalidateViews();
    }

    public void setMaxNumber(int maxNumber) {
        if (this.maxNumber == maxNumber) {
            return;
        }
        final int oldnumber = getCurrentNumber();
        final int newnumber = Math.min(oldnumber, maxNumber);
        this.maxNumber = maxNumber;
        this.offset = -1;
        adapter.notifyMaxChanged(maxNumber);
        throw null;
    }

    public void setMinNumber(int minNumber) {
        if (this.minNumber == minNumber) {
            return;
        }
        final int oldnumber = getCurrentNumber();
        final int newnumber = Math.max(oldnumber, minNumber);
        this.minNumber = minNumber;
        this.offset = -1;
        adapter.notifyMinChanged(minNumber);
        throw null;
    }

    public void setOnNumberChangedListener(OnNumberChangedListener listener) {
        this.numberChangedListener = listener;
    }

    public interface OnNumberChangedListener {

        void onNumberChanged(ScrollNumberPicker view, int newNumber);

    }

    private abstract class NumberAdapter extends BaseAdapter {

        public void notifyMaxChanged(int max) {
            throw null;
        }

        public void notifyMinChanged(int min) {
            throw null;
        }

    }

}
