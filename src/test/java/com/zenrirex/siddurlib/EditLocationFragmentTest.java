/*
 * Checks that editing a saved location with a latitude that does not parse as a number still saves
 * the row. The row gets latitude 0 and the new name, and keeps its old longitude and time zone.
 * The location reaches the edit screen as a bundle under "loc", and the row is read back through
 * the content provider by its row id.
 */
package com.zenrirex.siddurlib;

import static app.testing.MainLooper.idle;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.os.Bundle;
import android.widget.EditText;

import app.model.BaseModel;

import com.zenrirex.location.LocationRecord;
import com.zenrirex.siddurlib.db.DbUris;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EditLocationFragmentTest {

    @Test
    public void aLatitudeThatIsNotANumberIsSavedAsZero() {
        SiddurHostActivity activity = SiddurHostActivity.start();
        LocationRecord london = SiddurHostActivity.saveLocation("London", 51.5074, -0.1278, "Europe/London", 0);
        Bundle args = new Bundle();
        args.putBundle("loc", london.toBundle());
        EditLocationFragment edit = new EditLocationFragment();
        edit.setArguments(args);
        activity.show(edit);

        ((EditText) activity.findViewById(R.id.siddurlib_editText_locName)).setText("Home");
        ((EditText) activity.findViewById(R.id.siddurlib_editText_latitude)).setText("north");
        // The done item saves, and idling the looper lets posted work finish before the row is
        // queried.
        shadowOf(activity).clickMenuItem(R.id.menu_done);
        idle();

        Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver()
                .query(DbUris.rb_location.getUri(), null, "_id = ?", new String[]{london.rowId.toString()}, null);
        cursor.moveToFirst();
        LocationRecord saved = BaseModel.fromCursor(LocationRecord.class, cursor);
        cursor.close();
        assertEquals("Home", saved.placeName);
        // A delta of 0 demands exactly 0.
        assertEquals(0, saved.latitude, 0);
        assertEquals(-0.1278, saved.longitude, 1e-9);
        assertEquals("Europe/London", saved.timeZoneId);
    }
}
