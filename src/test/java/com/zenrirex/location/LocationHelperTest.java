/*
 * Checks LocationHelper from start to stop. It covers a platform fix reaching the callback with
 * its geocoded address and being saved, stopSearch cutting off a pending search or lookup, a
 * second start while connecting, an interrupted permission request, and a LocationRecord without a
 * time zone. Robolectric's LocationManager shadow supplies the fixes, and KnownPlaceGeocoder
 * replaces the device geocoder, so the address found is the one the test set. The callback stores
 * what it receives in fields that the tests then check.
 */
package com.zenrirex.location;

import static app.testing.MainLooper.idle;
import static app.testing.MainLooper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = LocationHelperTest.KnownPlaceGeocoder.class)
public class LocationHelperTest {

    /** The device's geocoder, which knows one address. */
    @Implements(Geocoder.class)
    public static class KnownPlaceGeocoder {
        /**
         * Static so a test can set it before the helper runs; every lookup returns it, whatever
         * the coordinates.
         */
        static Address address;

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            // Ignores the coordinates and maxResults and returns a one-element list.
            return Collections.singletonList(address);
        }
    }

    /**
     * Written by the callback; JUnit makes a new test instance for each test, so these start null,
     * which the stop test relies on.
     */
    private Location location;
    private List<Address> addresses;
    private LocationHelper.SearchState state;

    @Test
    public void platformFixReachesTheCallbackWithItsAddress() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Both location permissions are granted up front, so the search needs no permission
        // request.
        shadowOf(app).grantPermissions("android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION");
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        KnownPlaceGeocoder.address = new Address(Locale.US);
        KnownPlaceGeocoder.address.setAddressLine(0, "1600 Pennsylvania Ave NW");
        KnownPlaceGeocoder.address.setLocality("Washington");
        KnownPlaceGeocoder.address.setAdminArea("DC");
        KnownPlaceGeocoder.address.setCountryCode("US");
        KnownPlaceGeocoder.address.setLatitude(38.8977);
        KnownPlaceGeocoder.address.setLongitude(-77.0365);

        LocationHelper helper = new LocationHelper(app).setWantAddress(true)
                .setCallback((location, addresses, state, fromCache) -> {
                    this.location = location;
                    this.addresses = addresses;
                    this.state = state;
                });
        helper.startSearch();
        // Play services is missing on this device, so the helper falls back to the platform provider
        waitFor(() -> !shadowOf(manager).getLocationUpdateListeners().isEmpty());

        // The listener registered by now shows the helper reached the platform provider; only then
        // is a fix sent.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(38.8977);
        fix.setLongitude(-77.0365);
        fix.setTime(System.currentTimeMillis());
        shadowOf(manager).simulateLocation(fix);
        // the address is looked up on a background thread and delivered on the main thread
        waitFor(() -> state == LocationHelper.SearchState.SUCCESS);

        assertEquals(LocationHelper.SearchState.SUCCESS, state);
        assertEquals(38.8977, location.getLatitude(), 1e-6);
        // formatAddress joins locality, admin area and country code with spaces: Washington, DC
        // and US give "Washington DC US".
        assertEquals("Washington DC US", LocationHelper.formatAddress(addresses.get(0)));
        // The helper also saved the result, so the address line reads back from storage.
        assertEquals("1600 Pennsylvania Ave NW", LocationHelper.loadSavedLocation(app).address.getAddressLine(0));
        // Removes the platform listener the search left registered.
        helper.stopSearch();
    }

    @Test
    public void stopSearchEndsAPendingConnectionAndAddressLookup() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions("android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION");
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        KnownPlaceGeocoder.address = new Address(Locale.US);
        // AsyncTask work is queued on this executor and runs only at runAll, so the test can stop
        // the helper while the address lookup waits.
        PausedExecutorService tasks = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(tasks);
        LocationHelper helper = new LocationHelper(app).setWantAddress(true)
                .setCallback((location, addresses, state, fromCache) -> this.state = state);

        // stopped while Play services is still being asked: no platform updates follow
        helper.startSearch();
        helper.stopSearch();
        // Runs any pending main-thread work before checking that no listener was registered.
        idle();
        assertTrue(shadowOf(manager).getLocationUpdateListeners().isEmpty());

        // stopped while the fix's address is looked up: the lookup's answer is dropped
        helper.startSearch();
        waitFor(() -> !shadowOf(manager).getLocationUpdateListeners().isEmpty());
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(38.8977);
        fix.setLongitude(-77.0365);
        fix.setTime(System.currentTimeMillis());
        shadowOf(manager).simulateLocation(fix);
        idle();
        // At this point the fix has arrived and its lookup is queued but has not run.
        helper.stopSearch();
        tasks.runAll();
        idle();
        // state is still null, so the callback never reported anything: not for the aborted first
        // search, and not for the lookup's answer.
        assertNull(state);
    }

    @Test
    public void startSearchWhileConnectingDoesNotStartAgain() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions("android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION");
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // With both providers off, the search cannot get a fix.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        int[] calls = {0};
        LocationHelper helper = new LocationHelper(app).setCallback((location, addresses, state, fromCache) -> calls[0]++);

        helper.startSearch();
        helper.startSearch();
        // The callback ran once in all: the second start, made while the first is still
        // connecting, does not begin a new search.
        assertEquals(1, calls[0]);
        helper.stopSearch();
    }

    @Test
    public void interruptedPermissionRequestCountsAsDenied() {
        LocationHelper helper = new LocationHelper(RuntimeEnvironment.getApplication());
        // Empty arrays are what the platform delivers when the request is interrupted; the helper
        // must treat that as a denial and stop.
        helper.onRequestPermissionsResult(0, new String[0], new int[0]);
        assertEquals(LocationHelper.SearchState.STOPPED, helper.getState());
    }

    @Test
    public void searchResultWithoutTimeZoneTakesTheDefault() throws Exception {
        LocationRecord record = new LocationRecord();
        // The JSON has a name, a country code and coordinates, but no time zone field.
        record.parseJson(new JSONObject("{\"name\": \"Safed\", \"countryCode\": \"IL\", \"lat\": 32.96, \"lng\": 35.5}"));
        // The default zone of the JVM running the test fills the gap.
        assertEquals(TimeZone.getDefault(), record.toGeoLocation().getTimeZone());
    }
}
