/*
 * Tests three list and pager widgets on one shared Robolectric activity. DatePagerAdapter must
 * show the page for a date selected beyond the pages first built. DragCursorAdapter, used with a
 * DragNDropListView that has a header view, must turn list positions into adapter positions when
 * hiding the dragged row and reordering ids. StickyDragListView must start a drag only for a touch
 * on the handle of a row under a sticky header, using SectionsAdapter's fixed rows.
 */
package com.zenrirex.widget;

import static app.testing.MainLooper.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.database.MatrixCursor;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import se.emilsjolander.stickylistheaders.WrapperView;

@RunWith(RobolectricTestRunner.class)
public class DragListsAndPagerTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void selectingADateBeyondThePagesShowsItsPage() {
        ViewPager pager = new ViewPager(activity);
        activity.setContentView(pager);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        DatePagerAdapter adapter = new DatePagerAdapter(Calendar.DAY_OF_MONTH, 1, format, pager, null, null) {
            @Override
            public View createPage(Date date) {
                TextView page = new TextView(activity);
                page.setText(format.format(date));
                return page;
            }
        };
        // Lets the adapter fill the pager before a date is selected.
        idle();

        // 40 days is 3,456,000,000 ms, more than an int holds, so 40L keeps the product in long
        // arithmetic.
        Date later = new Date(System.currentTimeMillis() + 40L * 24 * 60 * 60 * 1000);
        adapter.selectDate(later, false, false);
        idle();

        List<String> shown = new ArrayList<>();
        for (int i = 0; i < pager.getChildCount(); i++) {
            shown.add(((TextView) pager.getChildAt(i)).getText().toString());
        }
        // The list of shown dates doubles as the failure message.
        assertTrue(shown.toString(), shown.contains(format.format(later)));
    }

    @Test
    public void draggingUnderAHeaderViewHidesTheDraggedRowAndMovesItsId() {
        // Cursor adapters need an _id column; the ids 10, 20 and 30 are what getItemId must return
        // after the drop.
        MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "name"});
        cursor.addRow(new Object[]{10, "a"});
        cursor.addRow(new Object[]{20, "b"});
        cursor.addRow(new Object[]{30, "c"});
        DragCursorAdapter adapter = new DragCursorAdapter(activity, android.R.layout.simple_list_item_1, cursor,
                new String[]{"name"}, new int[]{android.R.id.text1}, android.R.id.text1);
        DragNDropListView list = new DragNDropListView(activity, null);
        // With one header, list position 1 is adapter position 0.
        list.addHeaderView(new View(activity));

        // the first row (list position 1, after the header) is dragged down to the last
        adapter.onItemDragStarted(list, null, 1, 10);
        // The dragged row is hidden during the drag while its neighbour stays visible.
        assertEquals(View.INVISIBLE, adapter.getView(0, null, list).getVisibility());
        assertEquals(View.VISIBLE, adapter.getView(1, null, list).getVisibility());

        // Dropping from list position 1 to 3 moves adapter row 0 to row 2, giving ids 20, 30, 10.
        adapter.onItemDrop(list, null, 1, 3, 10);
        assertEquals(20, adapter.getItemId(0));
        assertEquals(10, adapter.getItemId(2));
    }

    @Test
    public void aTouchBelowTheHandleOfARowUnderAStickyHeaderStartsNoDrag() {
        StickyDragListView list = new StickyDragListView(activity, null);
        list.setAdapter(new SectionsAdapter());
        activity.setContentView(list);
        idle();

        // Row 2 starts the second header group (2 / 2 = 1), so its wrapper carries a header above
        // the item.
        WrapperView row = (WrapperView) list.getWrappedList().getChildAt(2);
        assertTrue(row.hasHeader());
        // The handle's top in list coordinates is the wrapper's top plus the item's offset below
        // the header.
        int handleTop = row.getTop() + row.getItem().getTop();
        assertTrue(list.isTouchOnDragHandle(touchAt(10, handleTop + 10)));
        // 10 px below the handle's top is inside the 20 px handle; 40 px is below it.
        assertFalse(list.isTouchOnDragHandle(touchAt(10, handleTop + 40)));
    }

    private static MotionEvent touchAt(int x, int y) {
        // Down and event times of 0 and no modifier keys; only the position matters.
        return MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0);
    }

    /** Four rows of 100 px, each with a 20 px handle at its top left; rows 0-1 and 2-3 under a header each. */
    private class SectionsAdapter extends BaseAdapter implements StickyDragListAdapter {
        @Override
        public int getCount() {
            return 4;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            FrameLayout row = new FrameLayout(activity);
            row.setMinimumHeight(100);
            View handle = new View(activity);
            handle.setId(android.R.id.icon);
            row.addView(handle, new FrameLayout.LayoutParams(20, 20));
            return row;
        }

        @Override
        public View getHeaderView(int position, View convertView, ViewGroup parent) {
            View header = new View(activity);
            header.setMinimumHeight(50);
            return header;
        }

        @Override
        public long getHeaderId(int position) {
            // position / 2 puts rows 0-1 in group 0 and rows 2-3 in group 1.
            return position / 2;
        }

        @Override
        public int getDragMode() {
            // Returns the same id given to the handle view in getView.
            return android.R.id.icon;
        }

        /**
         * The drag callbacks do nothing, since only touch detection is checked.
         */
        @Override
        public void onItemDrop(StickyDragListView parent, View view, int startPosition, int endPosition, long id) {
        }

        @Override
        public void onItemMoved(StickyDragListView parent, View view, View view2, int startPosition,
                                int startOverPosition, int endOverPosition, long id) {
        }

        @Override
        public void onItemDragStarted(StickyDragListView parent, View view, int position, long id) {
        }
    }
}
