package com.zenrirex.widget;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.MatrixCursor;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DragNDropListViewTest {

    @Test
    public void draggingARowByItsHandleReordersTheAdapter() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "name"});
        cursor.addRow(new Object[]{1, "Jerusalem"});
        cursor.addRow(new Object[]{2, "London"});
        cursor.addRow(new Object[]{3, "New York"});
        // the row's text is its drag handle
        DragCursorAdapter adapter = new DragCursorAdapter(activity, android.R.layout.simple_list_item_1, cursor,
                new String[]{"name"}, new int[]{android.R.id.text1}, android.R.id.text1);
        DragNDropListView list = new DragNDropListView(activity, null);
        list.setDragNDropAdapter(adapter);
        activity.setContentView(list);
        shadowOf(Looper.getMainLooper()).idle();

        View first = list.getChildAt(0);
        View last = list.getChildAt(2);
        touch(list, MotionEvent.ACTION_DOWN, first);
        touch(list, MotionEvent.ACTION_MOVE, list.getChildAt(1));
        touch(list, MotionEvent.ACTION_MOVE, last);
        touch(list, MotionEvent.ACTION_UP, last);
        shadowOf(Looper.getMainLooper()).idle();

        assertArrayEquals(new int[]{1, 2, 0}, adapter.getPositions());
        View dropped = adapter.getView(2, null, list);
        assertEquals("Jerusalem", ((TextView) dropped).getText().toString());
        assertEquals(View.VISIBLE, dropped.getVisibility());
    }

    private static void touch(View list, int action, View row) {
        float y = row.getTop() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, list.getWidth() / 2f, y, 0);
        list.dispatchTouchEvent(event);
        event.recycle();
    }
}
