/*
 * Exercises syncing between the device and the in-process siddur service after an account is
 * created. The first test checks that the first sync registers the device for push. It then checks
 * that a location made on the server comes down and one saved on the device goes up and gains a
 * guid. The second test checks that settings changed on the device, with later modification times,
 * go up in the server's own values. Server state is read back through the same SiddurApi.postSync
 * calls the app makes.
 */
package com.zenrirex.siddurlib;

import static app.testing.MainLooper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.preference.PreferenceManager;
import android.provider.Settings;

import app.model.BaseModel;

import com.zenrirex.location.LocationRecord;
import com.zenrirex.siddurlib.sync.SiddurApi;
import com.zenrirex.siddurlib.sync.SiddurApiRequest.AccountResponse;
import com.zenrirex.web.RequestForm;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SiddurApiSyncTest extends SiddurServiceTestBase {

    @Test
    public void locationsGoUpAndComeDownOnSyncAndTheDeviceRegistersForPush() throws Exception {
        // the device, its account, and a location another device made on the server
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        createAccount("dovid@example.com", "shalom123");
        // the first sync, of an empty device, ends with its push registration
        waitFor(() -> PreferenceManager.getDefaultSharedPreferences(activity).contains("PREF_KEY_SHORT_TOKEN"));
        Map<String, String> device = server.getSiddur().getPushRegistrations().get(0);
        assertEquals("0123456789abcdef", device.get("device_id"));
        assertEquals("1", device.get("account"));
        // The short token the server recorded is the one kept in the device's default prefs.
        assertEquals(device.get("short_token"), PreferenceManager.getDefaultSharedPreferences(activity).getString("PREF_KEY_SHORT_TOKEN", null));
        RequestForm form = new RequestForm();
        form.putString("location[name]", "Jerusalem");
        form.putDouble("location[latitude]", 31.769);
        form.putDouble("location[longitude]", 35.2163);
        form.putString("location[time_zone]", "Asia/Jerusalem");
        // "Y" is the server's coding for in Israel, and it comes down as true below.
        form.putString("location[in_israel]", "Y");
        // Posting straight to the service creates a location the device's database has never held.
        assertNotNull(SiddurApi.postSync(activity, "new_location", form).getDataObject());
        // and one saved here
        SiddurHostActivity.saveLocation("London", 51.5074, -0.1278, "Europe/London", 0);

        SiddurApi.syncAll(activity, activity);
        // The wait also needs the London row to have a guid, which shows it has gone up, not only
        // that Jerusalem came down.
        waitFor(() -> SiddurHostActivity.savedLocations().size() == 2
                && SiddurHostActivity.savedLocations().get(0).guid != null);

        List<LocationRecord> local = SiddurHostActivity.savedLocations();
        assertEquals(2, local.size());
        // Local rows are read in row-id order, so London, saved first, comes before the downloaded
        // Jerusalem.
        assertEquals("London", local.get(0).placeName);
        LocationRecord jerusalem = local.get(1);
        assertEquals("Jerusalem", jerusalem.placeName);
        assertEquals(31.769, jerusalem.latitude, 1e-9);
        assertEquals("Asia/Jerusalem", jerusalem.timeZoneId);
        assertEquals(true, jerusalem.inIsrael);
        AccountResponse onServer = SiddurApi.postSync(activity, "get_locations", new RequestForm());
        List<LocationRecord> remote = BaseModel.listFromJsonArray(LocationRecord.class, onServer.getDataArray());
        assertEquals(2, remote.size());
        // On the server London comes after the location posted earlier, and it carries the same
        // guid the device now holds.
        assertEquals("London", remote.get(1).placeName);
        assertEquals(local.get(0).guid, remote.get(1).guid);
        assertEquals(51.5074, remote.get(1).latitude, 1e-9);
    }

    /** The account's settings on the server, by name. */
    private Map<String, JSONObject> settingsOnServer() {
        // Indexes the settings array by each object's name. A later duplicate name replaces an
        // earlier one.
        JSONArray settings = SiddurApi.postSync(activity, "get_user_app_settings", new RequestForm()).getDataArray();
        Map<String, JSONObject> byName = new HashMap<>();
        for (int i = 0; i < settings.length(); i++) {
            byName.put(settings.optJSONObject(i).optString("name"), settings.optJSONObject(i));
        }
        return byName;
    }

    @Test
    public void settingsChangedHereSinceGoUpInTheServersCoding() throws Exception {
        createAccount("dovid@example.com", "shalom123");
        RequestForm form = new RequestForm();
        // The server's starting values: split view 2 and the ashkenazi flag YES, both with an
        // older modification time.
        form.putString("settings[0][name]", "split_view");
        form.putString("settings[0][value]", "2");
        form.putString("settings[0][date_modified]", "2024-01-01 00:00:00");
        form.putString("settings[1][name]", "is_ashkenazis");
        form.putString("settings[1][value]", "YES");
        form.putString("settings[1][date_modified]", "2024-01-01 00:00:00");
        SiddurApi.postSync(activity, "post_user_app_settings", form);
        // changed here later: split view 1, the server's 3, and Sefardi pronunciation, its NO
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putString("pref_splitView", "1").putString("pref_pronunciation", "1").apply();
        // The device keeps each setting's modification time in a separate prefs file, under the
        // server's setting name plus a suffix. The later times make the device's values the ones
        // that should win.
        activity.getSharedPreferences("date_modified", 0).edit()
                .putString("split_view_date_modified", "2025-01-01 00:00:00")
                .putString("is_ashkenazis_date_modified", "2025-01-01 00:00:00").apply();

        SiddurApi.syncUserSettings(activity);
        // Polls the server until every setting carries the device's later time, which shows the
        // upload has landed.
        waitFor(() -> settingsOnServer().values().stream()
                .allMatch(setting -> setting.optString("date_modified").startsWith("2025")));
        // The device's 1 arrives as 3 and its pronunciation 1 arrives as NO, so values are
        // translated into the server's coding, not copied.
        assertEquals("3", settingsOnServer().get("split_view").optString("value"));
        assertEquals("NO", settingsOnServer().get("is_ashkenazis").optString("value"));
    }
}
