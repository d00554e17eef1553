/*
 * Walks the zman reminder screens through add, edit and delete, using the activity and
 * createAccount provided by SiddurServiceTestBase. listedReminders waits until the list fragment
 * is current and its progress view is gone, then renders each adapter row to read its text.
 * saveWithZman picks a spinner position on the edit screen, saves through the done menu and
 * returns the selected ZmanItem's key, which the list shows as "<key> - New York". openReminder
 * clicks a row to reach its edit screen.
 */
package com.zenrirex.siddurlib;

import static app.testing.MainLooper.idle;
import static app.testing.MainLooper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.zenrirex.location.LocationRecord;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class ZmanimPushFragmentsTest extends SiddurServiceTestBase {

    /** The reminder list's rows once it has loaded them. */
    private List<String> listedReminders() {
        // The list loads asynchronously, so both conditions are awaited; reading any earlier could
        // return the rows from before the change.
        waitFor(() -> activity.getCurrentFragment() instanceof ZmanimPushListFragment
                && activity.findViewById(R.id.progress_list).getVisibility() == View.GONE);
        ListView list = activity.findViewById(R.id.listView);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // getView with a null convertView builds a fresh row for each position, independent of
            // what is on screen.
            View row = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.text1)).getText().toString());
        }
        return rows;
    }

    /** Picks a zman on the edit screen and saves the reminder; returns the zman's key. */
    private String saveWithZman(int position) {
        assertTrue(activity.getCurrentFragment() instanceof ZmanimPushEditFragment);
        Spinner zmanim = activity.findViewById(R.id.siddurlib_spinner_zmanim);
        zmanim.setSelection(position);
        shadowOf(activity).clickMenuItem(R.id.menu_done);
        // The selected item is read after the click, so the key returned is the one that was
        // saved.
        return ((ZmanimFragment.ZmanItem) zmanim.getSelectedItem()).key;
    }

    private void openReminder(int position) {
        ListView list = activity.findViewById(R.id.listView);
        // The view is null and the position doubles as the id.
        list.performItemClick(null, position, position);
        idle();
    }

    @Test
    public void aReminderAddedEditedAndDeletedShowsInTheList() throws Exception {
        createAccount("dovid@example.com", "shalom123");
        LocationRecord newYork = SiddurHostActivity.saveLocation("New York", 40.7128, -74.006, "America/New_York", 0);
        activity.getModule().setLocationId(newYork.rowId);
        activity.show(new ZmanimPushListFragment());
        assertEquals(List.of(), listedReminders());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.cardNoResults).getVisibility());

        shadowOf(activity).clickMenuItem(R.id.menu_add);
        idle();
        // Spinner positions 2 and 7 are arbitrary distinct entries; the expected text comes from
        // their keys, not hard-coded names.
        String sunrise = saveWithZman(2);
        assertEquals(List.of(sunrise + " - New York"), listedReminders());

        openReminder(0);
        String chatzos = saveWithZman(7);
        // Editing replaces the only reminder rather than adding a second one.
        assertEquals(List.of(chatzos + " - New York"), listedReminders());

        openReminder(0);
        // Deleting from the edit screen returns to an empty list that shows the no-results card
        // again.
        shadowOf(activity).clickMenuItem(R.id.menu_delete);
        assertEquals(List.of(), listedReminders());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.cardNoResults).getVisibility());
    }
}
