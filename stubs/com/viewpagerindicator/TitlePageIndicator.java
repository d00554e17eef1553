/*
 * Stand-in for ViewPagerIndicator's TitlePageIndicator (com.viewpagerindicator, Jake Wharton):
 * the served apklib needs the old support ViewPager and can't take androidx's. It keeps the
 * members the app calls (setViewPager, setOnPageChangeListener, setOnCenterItemClickListener):
 * it shows the previous, current and next page titles; tapping a side title moves the pager
 * there, tapping the centre title reports onCenterItemClick.
 */
package com.viewpagerindicator;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * Shows the titles of the pages before, at and after the pager's current item in three text views,
 * refreshes them when a page is selected or the adapter's data changes, and passes each
 * page-change event on to the listener from setOnPageChangeListener.
 */
public class TitlePageIndicator extends LinearLayout implements ViewPager.OnPageChangeListener {

    public interface OnCenterItemClickListener {
        void onCenterItemClick(int position);
    }

    private final TextView[] titles = new TextView[3];
    private ViewPager pager;
    private PagerAdapter adapter;
    private ViewPager.OnPageChangeListener listener;
    private OnCenterItemClickListener centerItemClickListener;
    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            showTitles();
        }
    };

    public TitlePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        for (int i = 0; i < titles.length; i++) {
            final int step = i - 1;
            titles[i] = new TextView(context);
            titles[i].setGravity(Gravity.CENTER);
            titles[i].setPadding(8, 16, 8, 16);
            titles[i].setOnClickListener(v -> {
                if (pager == null) {
                    return;
                }
                if (step == 0) {
                    if (centerItemClickListener != null) {
                        centerItemClickListener.onCenterItemClick(pager.getCurrentItem());
                    }
                } else {
                    pager.setCurrentItem(pager.getCurrentItem() + step);
                }
            });
            addView(titles[i], new LayoutParams(0, LayoutParams.WRAP_CONTENT, i == 1 ? 2 : 1));
        }
    }

    public void setViewPager(ViewPager view, int initialPosition) {
        if (pager != view) {
            if (pager != null) {
                pager.removeOnPageChangeListener(this);
            }
            view.addOnPageChangeListener(this);
            pager = view;
        }
        // A pager with no adapter is accepted here and leaves all three titles empty, unlike the
        // library's TitlePageIndicator, which throws IllegalStateException.
        if (adapter != view.getAdapter()) {
            if (adapter != null) {
                adapter.unregisterDataSetObserver(observer);
            }
            adapter = view.getAdapter();
            if (adapter != null) {
                adapter.registerDataSetObserver(observer);
            }
        }
        view.setCurrentItem(initialPosition);
        showTitles();
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.listener = listener;
    }

    public void setOnCenterItemClickListener(OnCenterItemClickListener listener) {
        centerItemClickListener = listener;
    }

    private void showTitles() {
        int current = pager.getCurrentItem();
        for (int i = 0; i < titles.length; i++) {
            int position = current + i - 1;
            boolean exists = adapter != null && position >= 0 && position < adapter.getCount();
            titles[i].setText(exists ? adapter.getPageTitle(position) : null);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (listener != null) {
            listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        showTitles();
        if (listener != null) {
            listener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (listener != null) {
            listener.onPageScrollStateChanged(state);
        }
    }
}
