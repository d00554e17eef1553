/*
 * Checks the zmanim screen against times computed directly with KosherJava's
 * ComplexZmanimCalendar, running under Robolectric. Before each test the JVM's default time zone
 * is set to New York, and it is put back afterwards, so calendars built without a zone share the
 * place's day boundaries. rowsOf finds the pager page whose Sunrise falls on the wanted date and
 * maps each row's English name to its time. kosherJava builds the reference calendar for the same
 * coordinates with an 18-minute candle-lighting offset. The tests cover picking a date and paging
 * forward, a place in another zone, and location services turned off after a fix.
 */
package com.zenrirex.siddurlib;

import static app.testing.MainLooper.idle;
import static app.testing.MainLooper.waitFor;
import static app.testing.Views.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.kosherjava.zmanim.ComplexZmanimCalendar;
import com.kosherjava.zmanim.util.GeoLocation;
import com.zenrirex.jewishutil.CustomDatePicker;
import com.zenrirex.jewishutil.DualCalendarDialog;
import com.zenrirex.location.LocationHelper;
import com.zenrirex.location.LocationRecord;
import com.zenrirex.siddurlib.db.DB_SiddurLib;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class ZmanimFragmentTest {
    /**
     * The one zone shared by the saved place, the reference calendar and the default zone during
     * each test.
     */
    private static final TimeZone NEW_YORK = TimeZone.getTimeZone("America/New_York");
    /**
     * The default zone seen in setUp, kept so tearDown can put it back and later tests in the same
     * JVM don't run in New York time.
     */
    private TimeZone deviceZone;

    @Before
    public void setUp() {
        // the device is in the place's zone, as the zmanim screen expects
        deviceZone = TimeZone.getDefault();
        TimeZone.setDefault(NEW_YORK);
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(deviceZone);
    }

    /** The rows of the pager's page for the given day, by English name. */
    private static Map<String, Date> rowsOf(ViewPager pager, int year, int month, int day) {
        // Every child page is searched, because the pager holds a few pages around the current one
        // and the child index is not assumed to match the date.
        for (int i = 0; i < pager.getChildCount(); i++) {
            ListView list = find(pager.getChildAt(i), ListView.class);
            // A fresh map for each page; if two rows share an English name, the later row's time
            // wins.
            Map<String, Date> rows = new HashMap<>();
            for (int row = 0; row < list.getCount(); row++) {
                ZmanimFragment.ZmanimItem item = (ZmanimFragment.ZmanimItem) list.getItemAtPosition(row);
                rows.put(item.englishName, item.time);
            }
            // The Sunrise row identifies which date a page shows, so every page searched must have
            // one.
            Calendar sunrise = Calendar.getInstance(NEW_YORK);
            sunrise.setTime(rows.get("Sunrise"));
            // Calendar.MONTH is zero-based, the same as the Calendar.NOVEMBER-style constants that
            // callers pass.
            if (sunrise.get(Calendar.YEAR) == year && sunrise.get(Calendar.MONTH) == month && sunrise.get(Calendar.DAY_OF_MONTH) == day) {
                return rows;
            }
        }
        // The month is printed one-based, so Calendar.NOVEMBER (10) appears as 11 in the message.
        throw new AssertionError("no page for " + year + "-" + (month + 1) + "-" + day);
    }

    private static ComplexZmanimCalendar kosherJava(int year, int month, int day) {
        // Same latitude and longitude as the saved place, with an elevation of 10 m in New York's
        // zone.
        ComplexZmanimCalendar czc = new ComplexZmanimCalendar(new GeoLocation("New York", 40.7128, -74.006, 10, NEW_YORK));
        Calendar calendar = Calendar.getInstance(NEW_YORK);
        // 2 a.m. sits well inside the day, so the calendar's date is the intended one.
        calendar.set(year, month, day, 2, 0, 0);
        czc.setCalendar(calendar);
        // Candle lighting is then 18 minutes before sunset.
        czc.setCandleLightingOffset(18);
        return czc;
    }

    @Test
    public void thePageOfAFridayAndASaturdayListTheTimesKosherJavaGives() {
        SiddurHostActivity activity = SiddurHostActivity.start();
        LocationRecord newYork = SiddurHostActivity.saveLocation("New York", 40.7128, -74.006, "America/New_York", 0);
        // The location is chosen before the fragment is shown; the label assertion confirms the
        // screen opened on it.
        activity.getModule().setLocationId(newYork.rowId);
        activity.show(ZmanimFragment.newInstance(true));
        assertEquals("New York", ((TextView) activity.findViewById(R.id.siddurlib_tv_location)).getText().toString());

        // the date menu opens the dual calendar; the user picks Friday, 15 November 2024
        shadowOf(activity).clickMenuItem(R.id.menu_date);
        // Runs the queued main-looper work so the dialog is showing before getLatestDialog reads
        // it.
        idle();
        DualCalendarDialog dialog = (DualCalendarDialog) ShadowDialog.getLatestDialog();
        find(dialog.getWindow().getDecorView(), CustomDatePicker.class).setDate(2024, Calendar.NOVEMBER, 15);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the pager rebuild around the picked date before its pages are read.
        idle();

        ViewPager pager = activity.findViewById(R.id.siddurlib_pager);
        Map<String, Date> friday = rowsOf(pager, 2024, Calendar.NOVEMBER, 15);
        ComplexZmanimCalendar fridayTimes = kosherJava(2024, Calendar.NOVEMBER, 15);
        assertEquals(fridayTimes.getSunrise(), friday.get("Sunrise"));
        assertEquals(fridayTimes.getSofZmanShmaGRA(), friday.get("Latest Shema GRA"));
        assertEquals(fridayTimes.getSunset(), friday.get("Sunset"));
        assertEquals(fridayTimes.getCandleLighting(), friday.get("Candle Lighting"));
        // On this screen Havdalah appears only on the Saturday page.
        assertFalse(friday.containsKey("Havdalah"));

        // the next page is Saturday
        pager.setCurrentItem(pager.getCurrentItem() + 1);
        idle();
        Map<String, Date> saturday = rowsOf(pager, 2024, Calendar.NOVEMBER, 16);
        ComplexZmanimCalendar saturdayTimes = kosherJava(2024, Calendar.NOVEMBER, 16);
        assertNotNull(saturday.get("Havdalah"));
        // Havdalah is expected at sea-level sunset plus 42 minutes, that is 42 * 60000 = 2,520,000
        // ms, compared in epoch milliseconds.
        assertEquals(saturdayTimes.getSeaLevelSunset().getTime() + 42 * 60000, saturday.get("Havdalah").getTime());
        assertEquals(saturdayTimes.getTzais(), saturday.get("Tzais"));
        // Candle lighting appears only on Friday's page.
        assertFalse(saturday.containsKey("Candle Lighting"));
    }

    @Test
    public void aPlaceHoursAheadOfTheDeviceGetsTheTimesOfItsOwnDate() {
        SiddurHostActivity activity = SiddurHostActivity.start();
        TimeZone jerusalemZone = TimeZone.getTimeZone("Asia/Jerusalem");
        LocationRecord jerusalem = SiddurHostActivity.saveLocation("Jerusalem", 31.769, 35.2163, "Asia/Jerusalem", 0);
        // Friday 15 November 2024 on the device; 2 o'clock that morning in Jerusalem is Thursday evening in New York
        Calendar friday = Calendar.getInstance(NEW_YORK);
        // Noon on the device in New York (UTC-5 in November) is 19:00 in Jerusalem (UTC+2), which
        // is still Friday there.
        friday.set(2024, Calendar.NOVEMBER, 15, 12, 0, 0);

        Map<String, Date> rows = new HashMap<>();
        // The list is built directly, without the pager, for the given instant and place.
        for (ZmanimFragment.ZmanimItem item : ZmanimFragment.getZmanimList(activity, friday.getTime(), jerusalem, false)) {
            rows.put(item.englishName, item.time);
        }
        // No candle offset is set on this reference calendar, so only the Shema time is compared
        // and candle lighting is checked just for presence.
        ComplexZmanimCalendar fridayTimes = new ComplexZmanimCalendar(new GeoLocation("Jerusalem", 31.769, 35.2163, 10, jerusalemZone));
        Calendar fridayThere = Calendar.getInstance(jerusalemZone);
        fridayThere.set(2024, Calendar.NOVEMBER, 15, 2, 0, 0);
        fridayTimes.setCalendar(fridayThere);
        assertEquals(fridayTimes.getSofZmanShmaGRA(), rows.get("Latest Shema GRA"));
        assertTrue(rows.containsKey("Candle Lighting"));
    }

    @Test
    public void servicesTurnedOffWhileAwayShowTheGpsOffIconAndTheProvidersDialog() {
        Application app = RuntimeEnvironment.getApplication();
        // Both location permissions are granted so the screen's automatic location search can
        // register for updates.
        shadowOf(app).grantPermissions("android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION");
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Registers the app's content provider, which stores the saved places.
        Robolectric.setupContentProvider(DB_SiddurLib.class);
        // setup() takes the activity through create, start and resume.
        ActivityController<SiddurHostActivity> controller = Robolectric.buildActivity(SiddurHostActivity.class).setup();
        SiddurHostActivity activity = controller.get();
        activity.show(ZmanimFragment.newInstance(true));

        // the automatic place gets a fix
        waitFor(() -> !shadowOf(manager).getLocationUpdateListeners().isEmpty());
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(40.7128);
        fix.setLongitude(-74.006);
        fix.setTime(System.currentTimeMillis());
        shadowOf(manager).simulateLocation(fix);
        // A successful fix first, so the later FAILED state can only come from coming back with
        // the providers off.
        waitFor(() -> activity.getModule().getLocationResult() == LocationHelper.SearchState.SUCCESS);

        // the app goes to the background, location services are turned off, the user comes back
        controller.pause().stop();
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        // Restart and resume stand for the user's return, with both providers now disabled.
        controller.restart().resume();
        idle();

        assertEquals(LocationHelper.SearchState.FAILED, activity.getModule().getLocationResult());
        ImageView statusIcon = activity.findViewById(R.id.siddurlib_iv_icon);
        // getCreatedFromResId shows which drawable resource the status icon was given.
        assertEquals(R.drawable.ic_action_gps_off, shadowOf(statusIcon.getDrawable()).getCreatedFromResId());
        // Play services is missing here, so its own dialog shows too
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(dialog -> dialog.findViewById(android.R.id.message) != null
                && app.getString(R.string.error_location_providers_disabled).equals(((TextView) dialog.findViewById(android.R.id.message)).getText().toString())));
    }
}
