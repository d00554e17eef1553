/*
 * Checks two ways the location list changes state. Tapping a row reached from the zmanim screen
 * makes that place current and returns to the zmanim screen. Dragging a row by its handle rewrites
 * the rows' sort order in the database. The helpers wait until the list has drawn rows, and they
 * build touches at the centre of a row's drag handle.
 */
package com.zenrirex.siddurlib;

import static app.testing.MainLooper.idle;
import static app.testing.MainLooper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.zenrirex.location.LocationRecord;
import com.zenrirex.siddurlib.db.DbUris;
import com.zenrirex.widget.DragNDropListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LocationListFragmentTest {

    private static String placeOnZmanimScreen(SiddurHostActivity activity) {
        return ((TextView) activity.findViewById(R.id.siddurlib_tv_location)).getText().toString();
    }

    private static DragNDropListView loadedList(SiddurHostActivity activity) {
        // The wait needs the view to exist and to have at least one drawn child. The view is
        // looked up on every try because it may not be there yet.
        waitFor(() -> {
            DragNDropListView list = activity.findViewById(R.id.siddurlib_dragListView1);
            return list != null && list.getChildCount() > 0;
        });
        return activity.findViewById(R.id.siddurlib_dragListView1);
    }

    @Test
    public void choosingAnotherLocationChangesTheZmanimScreensPlace() throws Exception {
        SiddurHostActivity activity = SiddurHostActivity.start();
        LocationRecord newYork = SiddurHostActivity.saveLocation("New York", 40.7128, -74.006, "America/New_York", 0);
        SiddurHostActivity.saveLocation("London", 51.5074, -0.1278, "Europe/London", 1);
        // New York is made current before the zmanim screen opens, so its name shows first.
        activity.getModule().setLocationId(newYork.rowId);
        activity.show(ZmanimFragment.newInstance(true));
        assertEquals("New York", placeOnZmanimScreen(activity));

        // the location header opens the list
        activity.findViewById(R.id.siddurlib_layout_clickable).performClick();
        DragNDropListView list = loadedList(activity);
        assertTrue(activity.getCurrentFragment() instanceof LocationListFragment);

        // Row 1 is London, saved with sort order 1 after New York's 0.
        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        idle();

        assertTrue(activity.getCurrentFragment() instanceof ZmanimFragment);
        assertEquals("London", placeOnZmanimScreen(activity));
    }

    @Test
    public void draggingARowReordersTheLocationsInTheDatabase() throws Exception {
        SiddurHostActivity activity = SiddurHostActivity.start();
        SiddurHostActivity.saveLocation("Jerusalem", 31.769, 35.2163, "Asia/Jerusalem", 0);
        SiddurHostActivity.saveLocation("London", 51.5074, -0.1278, "Europe/London", 1);
        SiddurHostActivity.saveLocation("New York", 40.7128, -74.006, "America/New_York", 2);
        activity.show(LocationListFragment.newInstance(true, true));
        DragNDropListView list = loadedList(activity);

        // Jerusalem is dragged by its handle past London onto New York
        touch(list, MotionEvent.ACTION_DOWN, list.getChildAt(0));
        touch(list, MotionEvent.ACTION_MOVE, list.getChildAt(1));
        touch(list, MotionEvent.ACTION_MOVE, list.getChildAt(2));
        touch(list, MotionEvent.ACTION_UP, list.getChildAt(2));
        idle();

        List<String> names = new ArrayList<>();
        // Ordering by sort_order shows the saved order: Jerusalem, first before the drag, is now
        // last.
        Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver()
                .query(DbUris.rb_location.getUri(), null, null, null, "sort_order");
        while (cursor.moveToNext()) {
            names.add(cursor.getString(cursor.getColumnIndexOrThrow("name")));
        }
        cursor.close();
        assertEquals(List.of("London", "New York", "Jerusalem"), names);
    }

    /** A touch on the row's drag handle, at the row's height. */
    private static void touch(DragNDropListView list, int action, View row) {
        View handle = row.findViewById(R.id.siddurlib_handle);
        // A child's left and top are relative to its parent. Adding the row's offset in the list
        // to the handle's offset in the row gives a point in the list's coordinates, and half the
        // size puts it at the centre.
        float x = row.getLeft() + handle.getLeft() + handle.getWidth() / 2f;
        float y = row.getTop() + handle.getTop() + handle.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // Down time and event time are the same because each event is built on its own. The final
        // 0 means no modifier keys.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        list.dispatchTouchEvent(event);
        // MotionEvent.obtain takes from a pool, so the event goes back once it has been
        // dispatched.
        event.recycle();
        idle();
    }
}
