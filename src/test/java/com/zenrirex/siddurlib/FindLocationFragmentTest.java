/*
 * Covers the place search. One test searches the StandInServer's geonames service from the
 * location list, picks the single result and saves it through the edit screen. The other points
 * GeoNameSearch at a small HTTP server of its own to check that an entry with no country code does
 * not stop the rest of the answer from being listed.
 */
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
import com.sun.net.httpserver.HttpServer;
import com.zenrirex.siddurlib.sync.GeoNameSearch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import stubs.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class FindLocationFragmentTest {
    private StandInServer server;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, and the search is pointed at that server before
        // any screen opens.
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
        // The search is started by the keyboard's search action.
        query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        ListView results = activity.findViewById(R.id.siddurlib_listView1);
        // Results arrive asynchronously, so the test waits for the list to fill before counting.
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
        // 40 differs from the 18 that saveLocation writes, so this row was built by the
        // search-and-edit path and not by the test helper.
        assertEquals(40, rows.get(0).candleLightingOffset.intValue());
        // Saving also makes the new place the module's current location.
        assertEquals("Jerusalem 06 IL", activity.getModule().getCurrentLocation().placeName);
    }

    @Test
    public void anEntryWithoutACountryCodeStillListsTheOthers() throws Exception {
        // a search service whose answer starts with a sea, which has no country code
        HttpServer service = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        service.createContext("/", exchange -> {
            byte[] body = ("{\"geonames\": ["
                    + "{\"name\": \"Mediterranean Sea\", \"lat\": \"35\", \"lng\": \"18\", \"timezone\": {\"timeZoneId\": \"Europe/Rome\"}},"
                    + "{\"name\": \"Haifa\", \"countryCode\": \"IL\", \"lat\": \"32.8\", \"lng\": \"35\", \"timezone\": {\"timeZoneId\": \"Asia/Jerusalem\"}}"
                    + "]}").getBytes(StandardCharsets.UTF_8);
            // Passing the exact body size sends the response with a fixed content length.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        service.start();
        GeoNameSearch.setBaseUrl("http://127.0.0.1:" + service.getAddress().getPort() + "/");
        List<List<LocationRecord>> answers = new ArrayList<>();
        // The search is called directly, without a screen. The callback adds one list per answer,
        // an empty one for no results, so the wait below ends either way.
        GeoNameSearch.searchGeoNames(new String[]{"sea"}, "IL", "en", new GeoNameSearch.SearchCallback<List<LocationRecord>>() {
            @Override public void onResults(List<LocationRecord> data) {
                answers.add(data);
            }

            @Override public void onNoResults() {
                answers.add(List.of());
            }
        });
        waitFor(() -> !answers.isEmpty());
        service.stop(0);

        // Both entries are kept: the sea first, and the place after it with its city set.
        assertEquals(2, answers.get(0).size());
        assertEquals("Haifa", answers.get(0).get(1).city);
    }
}
