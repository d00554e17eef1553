package com.zenrirex.siddurlib;

import static app.testing.MainLooper.idle;
import static app.testing.MainLooper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.zenrirex.location.LocationRecord;
import com.zenrirex.siddurlib.sync.GeoNameSearch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import stubs.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class FindLocationFragmentTest {
    private StandInServer server;

    @Before
    public void startServer() throws Exception {
        server = StandInServer.start(0);
        GeoNameSearch.setBaseUrl(server.getGeoNamesUrl());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void aSearchListsPlacesAndSavingOneAddsARow() throws Exception {
        SiddurHostActivity activity = SiddurHostActivity.start();
        activity.show(LocationListFragment.newInstance(true, true));
        shadowOf(activity).clickMenuItem(R.id.menu_add);
        idle();

        EditText query = activity.findViewById(R.id.siddurlib_editText_location);
        query.setText("Jerusalem");
        query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        ListView results = activity.findViewById(R.id.siddurlib_listView1);
        waitFor(() -> results.getCount() > 0);
        // East Jerusalem, which the service lists too, is left out
        assertEquals(1, results.getCount());
        LocationRecord found = (LocationRecord) results.getItemAtPosition(0);
        assertEquals("Jerusalem 06 IL", found.placeName);

        results.performItemClick(null, 0, 0);
        idle();
        assertTrue(activity.getCurrentFragment() instanceof EditLocationFragment);
        shadowOf(activity).clickMenuItem(R.id.menu_done);
        idle();

        assertTrue(activity.getCurrentFragment() instanceof LocationListFragment);
        List<LocationRecord> rows = SiddurHostActivity.savedLocations();
        assertEquals(1, rows.size());
        assertEquals("Jerusalem 06 IL", rows.get(0).placeName);
        assertEquals(31.76904, rows.get(0).latitude, 1e-9);
        assertEquals("Asia/Jerusalem", rows.get(0).timeZoneId);
        assertEquals(40, rows.get(0).candleLightingOffset.intValue());
        assertEquals("Jerusalem 06 IL", activity.getModule().getCurrentLocation().placeName);
    }
}
