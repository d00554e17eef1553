package com.zenrirex.siddurlib;

import static app.testing.MainLooper.idle;
import static app.testing.Views.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.kosherjava.zmanim.ComplexZmanimCalendar;
import com.kosherjava.zmanim.util.GeoLocation;
import com.zenrirex.jewishutil.CustomDatePicker;
import com.zenrirex.jewishutil.DualCalendarDialog;
import com.zenrirex.location.LocationRecord;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class ZmanimFragmentTest {
    private static final TimeZone NEW_YORK = TimeZone.getTimeZone("America/New_York");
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
        for (int i = 0; i < pager.getChildCount(); i++) {
            ListView list = find(pager.getChildAt(i), ListView.class);
            Map<String, Date> rows = new HashMap<>();
            for (int row = 0; row < list.getCount(); row++) {
                ZmanimFragment.ZmanimItem item = (ZmanimFragment.ZmanimItem) list.getItemAtPosition(row);
                rows.put(item.englishName, item.time);
            }
            Calendar sunrise = Calendar.getInstance(NEW_YORK);
            sunrise.setTime(rows.get("Sunrise"));
            if (sunrise.get(Calendar.YEAR) == year && sunrise.get(Calendar.MONTH) == month && sunrise.get(Calendar.DAY_OF_MONTH) == day) {
                return rows;
            }
        }
        throw new AssertionError("no page for " + year + "-" + (month + 1) + "-" + day);
    }

    private static ComplexZmanimCalendar kosherJava(int year, int month, int day) {
        ComplexZmanimCalendar czc = new ComplexZmanimCalendar(new GeoLocation("New York", 40.7128, -74.006, 10, NEW_YORK));
        Calendar calendar = Calendar.getInstance(NEW_YORK);
        calendar.set(year, month, day, 2, 0, 0);
        czc.setCalendar(calendar);
        czc.setCandleLightingOffset(18);
        return czc;
    }

    @Test
    public void thePageOfAFridayAndASaturdayListTheTimesKosherJavaGives() {
        SiddurHostActivity activity = SiddurHostActivity.start();
        LocationRecord newYork = SiddurHostActivity.saveLocation("New York", 40.7128, -74.006, "America/New_York", 0);
        activity.getModule().setLocationId(newYork.rowId);
        activity.show(ZmanimFragment.newInstance(true));
        assertEquals("New York", ((TextView) activity.findViewById(R.id.siddurlib_tv_location)).getText().toString());

        // the date menu opens the dual calendar; the user picks Friday, 15 November 2024
        shadowOf(activity).clickMenuItem(R.id.menu_date);
        idle();
        DualCalendarDialog dialog = (DualCalendarDialog) ShadowDialog.getLatestDialog();
        find(dialog.getWindow().getDecorView(), CustomDatePicker.class).setDate(2024, Calendar.NOVEMBER, 15);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        ViewPager pager = activity.findViewById(R.id.siddurlib_pager);
        Map<String, Date> friday = rowsOf(pager, 2024, Calendar.NOVEMBER, 15);
        ComplexZmanimCalendar fridayTimes = kosherJava(2024, Calendar.NOVEMBER, 15);
        assertEquals(fridayTimes.getSunrise(), friday.get("Sunrise"));
        assertEquals(fridayTimes.getSofZmanShmaGRA(), friday.get("Latest Shema GRA"));
        assertEquals(fridayTimes.getSunset(), friday.get("Sunset"));
        assertEquals(fridayTimes.getCandleLighting(), friday.get("Candle Lighting"));
        assertFalse(friday.containsKey("Havdalah"));

        // the next page is Saturday
        pager.setCurrentItem(pager.getCurrentItem() + 1);
        idle();
        Map<String, Date> saturday = rowsOf(pager, 2024, Calendar.NOVEMBER, 16);
        ComplexZmanimCalendar saturdayTimes = kosherJava(2024, Calendar.NOVEMBER, 16);
        assertNotNull(saturday.get("Havdalah"));
        assertEquals(saturdayTimes.getSeaLevelSunset().getTime() + 42 * 60000, saturday.get("Havdalah").getTime());
        assertEquals(saturdayTimes.getTzais(), saturday.get("Tzais"));
        assertFalse(saturday.containsKey("Candle Lighting"));
    }
}
