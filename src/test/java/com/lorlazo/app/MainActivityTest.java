/*
 * Checks what MainActivity does with the site's data from the in-process server: the home screen,
 * the stored token, the zmanim location and settings, and the form sent to the server. It also
 * checks the drawer menu, offline starts with and without a cached copy, the one-time location
 * permission request and the share text. Offline tests first run a launch that saves the data
 * under PREF_KEY_DATA_CACHE and destroy it. They then cut the network with goOffline, so the
 * second start has only that cache.
 */
package com.lorlazo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorlazo.app.web.SiteApi;
import com.lorlazo.app13467.R;
import com.zenrirex.location.LocationRecord;
import com.zenrirex.siddurlib.db.DbUris;
import com.zenrirex.siddurlib.sync.SettingsKeys;
import com.zenrirex.web.ApiRequest;
import com.zenrirex.web.RequestForm;

import app.model.ModelStore;
import app.util.DateFormats;

import okhttp3.FormBody;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

/** The app's start: the site's data, the home screen, the drawer, offline starts, permissions, sharing. */
public class MainActivityTest extends SiteTestBase {

    @Test
    public void theSiteDataFillsTheHomeScreen() {
        // a Wednesday whose Shabbat reads a portion (not a festival), whatever day the test runs
        DeviceCalendar.day = new GregorianCalendar(2024, Calendar.NOVEMBER, 13, 9, 0);
        // The day is set before the launch so every TimeProvider.now call during the start returns
        // a copy of it. stopServer sets it back to null.
        MainActivity activity = startLoaded();
        View home = activity.getCurrentFragment().getView();

        assertTrue(activity.getCurrentFragment() instanceof MainFragment);
        // The English date must equal the set day in DateFormats.englishDate. The Hebrew date and
        // portion are checked only for being filled in.
        assertEquals(DateFormats.englishDate.format(DeviceCalendar.day.getTime()), text(home, R.id.tvEnglishDate));
        assertFalse(text(home, R.id.tvHebrewDateEng).isEmpty());
        assertFalse(text(home, R.id.tvParsha).isEmpty());
        assertEquals("This week's Kiddush is sponsored by the Cohen family in honor of Noa's bat mitzvah",
                text(home, R.id.tvSponsor));
        assertEquals(View.GONE, activity.findViewById(R.id.loadingOverlay).getVisibility());

        // the config's ten items, three to a row, the tenth alone in the last row
        RecyclerView grid = home.findViewById(R.id.navGrid);
        assertEquals(10, grid.getAdapter().getItemCount());
        // View type 1 belongs to index 9 alone, since ten items at three a row leave 10 mod 3 = 1
        // for the last row.
        assertEquals(1, grid.getAdapter().getItemViewType(9));
        assertEquals("Zmanim", text(grid.getChildAt(0), R.id.tvItem));
        // The third item carries a $ overlay, as its drawer row does below.
        assertEquals("$", text(grid.getChildAt(2), R.id.tvItemOverlay));
    }

    @Test
    public void theSiteDataSetsTheTokenTheZmanimLocationAndSettings() {
        MainActivity activity = startLoaded();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

        assertNotNull(activity.data.token);
        // The site token is also kept under PREF_KEY_TOKEN in the default shared preferences.
        assertEquals(activity.data.token, prefs.getString("PREF_KEY_TOKEN", null));

        // The zmanim location is row _id 1 behind the rb_location content URI.
        LocationRecord place = new ModelStore(DbUris.rb_location.getUri()).findFirst(LocationRecord.class, app, "_id", "1");
        assertEquals("Congregation Beth Shalom of Riverside", place.placeName);
        assertEquals(33.95335, place.latitude, 1e-9);
        // The site's candle-lighting offset, 18, goes onto the location as well as into the
        // settings below.
        assertEquals(Integer.valueOf(18), place.candleLightingOffset);
        assertEquals("America/Los_Angeles", place.timeZoneId);
        assertTrue(prefs.getBoolean("initial_loc_set", false));

        // Settings are stored as index strings under SettingsKeys.toPrefKey names, and each
        // trailing comment gives the site value that maps to that index.
        assertEquals("0", prefs.getString(SettingsKeys.toPrefKey("is_ashkenazis"), null)); // "Y"
        assertEquals("2", prefs.getString(SettingsKeys.toPrefKey("tzais_formula"), null)); // getTzais42
        assertEquals("2", prefs.getString(SettingsKeys.toPrefKey("zmanim_formula"), null)); // getAlos72
        assertEquals("3", prefs.getString(SettingsKeys.toPrefKey("tallis_formula"), null)); // 110
        assertEquals("18", prefs.getString(SettingsKeys.toPrefKey("candle_lighting_offset"), null));
        assertNull(prefs.getString(SettingsKeys.toPrefKey("havdalah_offset"), null)); // "0" is not written
    }

    @Test
    public void siteDataWithoutACandleLightingOffsetIsApplied() throws Exception {
        // The first launch saves the fetched data as JSON under PREF_KEY_DATA_CACHE. It is then
        // torn down so the next start is fresh.
        ActivityController<MainActivity> first = launch(null);
        waitFor(() -> first.get().data != null);
        first.pause().stop().destroy();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        JSONObject cache = new JSONObject(prefs.getString("PREF_KEY_DATA_CACHE", null));
        // Removing the offset from the cached site object and going offline makes the second start
        // apply data that lacks it.
        cache.getJSONObject("site").remove("candlelighting_offset");
        prefs.edit().putString("PREF_KEY_DATA_CACHE", cache.toString()).apply();

        goOffline();
        startLoaded();
        LocationRecord place = new ModelStore(DbUris.rb_location.getUri()).findFirst(LocationRecord.class, app, "_id", "1");
        assertNull(place.candleLightingOffset); // zmanim use the candle lighting preference
    }

    @Test
    public void theSiteCookiesGoToTheSiteAsFormFieldsWhole() throws Exception {
        // The second cookie's value itself contains '=', so the field must be split only at the
        // first one.
        CookieManager.getInstance().setCookie(site, "SCSESSID=abc");
        CookieManager.getInstance().setCookie(site, "pref=a=b");
        // params is private in ApiRequest, so reflection reads the RequestForm that fetchAppData
        // built without sending it.
        Field params = ApiRequest.class.getDeclaredField("params");
        params.setAccessible(true);
        FormBody form = (FormBody) ((RequestForm) params.get(SiteApi.fetchAppData(app))).toRequestBody();

        Map<String, String> fields = new HashMap<>();
        // Fields are collected by name, and a repeated name would keep its last value.
        for (int i = 0; i < form.size(); i++) {
            fields.put(form.name(i), form.value(i));
        }
        assertEquals("abc", fields.get("SCSESSID"));
        assertEquals("a=b", fields.get("pref"));
    }

    @Test
    public void theDrawerListsTheConfigItemsAndTheSitePages() {
        MainActivity activity = startLoaded();
        ListView list = activity.findFragment(R.id.container_leftDrawer).getView().findViewById(R.id.listView1);

        // nine config items (not "See More"), the pages' section, six pages and two child pages
        assertEquals(18, list.getCount() - list.getFooterViewsCount());
        assertEquals("Zmanim", text(list.getAdapter().getView(0, null, list), R.id.tvTitle));
        // Index 9 is the section heading after the nine items, and index 10 is the first page.
        assertEquals("MORE PAGES", text(list.getAdapter().getView(9, null, list), R.id.tvTitle));
        assertEquals("About Us", text(list.getAdapter().getView(10, null, list), R.id.tvTitle));
        assertEquals("Our Rabbi", text(list.getAdapter().getView(11, null, list), R.id.tvTitle));
        View donate = list.getAdapter().getView(2, null, list);
        assertEquals(View.VISIBLE, donate.findViewById(R.id.tvIconOverlay).getVisibility());
        assertEquals("$", text(donate, R.id.tvIconOverlay));
        assertFalse("the footer is no row to tap", list.getAdapter().isEnabled(list.getCount() - 1));

        // Tapping position 11 opens that page's URL in the web view.
        list.performItemClick(null, 11, 11);
        waitFor(() -> activity.getCurrentFragment() instanceof WebViewFragment);
        assertEquals(site + "page/rabbi", loadedUrl(activity));
    }

    @Test
    public void anOfflineStartUsesTheCachedCopy() {
        ActivityController<MainActivity> first = launch(null);
        waitFor(() -> first.get().data != null);
        first.pause().stop().destroy();

        goOffline();
        // The second start, offline, finds the copy the first start cached and shows the same name
        // and sponsor text.
        MainActivity activity = startLoaded();
        assertEquals("Congregation Beth Shalom of Riverside", activity.data.site.name);
        assertEquals("This week's Kiddush is sponsored by the Cohen family in honor of Noa's bat mitzvah",
                text(activity.getCurrentFragment().getView(), R.id.tvSponsor));
    }

    @Test
    public void anOfflineFirstStartShowsTheBlockingError() {
        // Going offline before any launch leaves no cached copy to fall back on.
        goOffline();
        MainActivity activity = launch(null).get();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.no_internet_connection_found), shadowOf(dialog).getMessage().toString());
        // Back cannot dismiss the dialog, and its positive button finishes the activity.
        assertFalse(shadowOf(dialog).isCancelable());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(activity::isFinishing);
    }

    @Test
    public void locationIsAskedForOnce() {
        // Undoes the grant made in startServer, so the launch must ask.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        MainActivity activity = launch(null).get();
        assertEquals(Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
                Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));

        MainActivity again = launch(null).get();
        // The second launch makes no request, although the permissions are still denied.
        assertNull(shadowOf(again).getLastRequestedPermission());
    }

    @Test
    public void theFooterSharesTheApp() {
        MainActivity activity = startLoaded();
        // tvShareAlt is the footer's share link.
        activity.getCurrentFragment().getView().findViewById(R.id.tvShareAlt).performClick();

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The share text names the app and links to the site's getapp page.
        assertEquals("Check out Riverside Temple's mobile app! " + site + "getapp", share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
