package com.zenrirex.siddurlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.provider.Settings;

import app.model.BaseModel;

import com.zenrirex.location.LocationRecord;
import com.zenrirex.siddurlib.db.DbUris;
import com.zenrirex.siddurlib.sync.SiddurApi;
import com.zenrirex.siddurlib.sync.SiddurApiRequest.AccountResponse;
import com.zenrirex.web.RequestForm;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

import stubs.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class SiddurApiSyncTest {
    private StandInServer server;
    private SiddurServiceHostActivity activity;

    @Before
    public void startServer() throws Exception {
        server = StandInServer.start(0);
        activity = SiddurServiceHostActivity.start(server);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** The saved locations, as the library's database holds them. */
    private static List<LocationRecord> localLocations(Context context) {
        Cursor cursor = context.getContentResolver().query(DbUris.rb_location.getUri(), null, null, null, "_id");
        List<LocationRecord> locations = BaseModel.listFromCursor(LocationRecord.class, cursor);
        cursor.close();
        return locations;
    }

    @Test
    public void locationsGoUpAndComeDownOnSyncAndTheDeviceRegistersForPush() throws Exception {
        // the device, its account, and a location another device made on the server
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        AccountFragmentsTest.createAccount(activity, "dovid@example.com", "shalom123");
        // the first sync, of an empty device, ends with its push registration
        SiddurHostActivity.idleUntil(() -> PreferenceManager.getDefaultSharedPreferences(activity).contains("PREF_KEY_SHORT_TOKEN"));
        Map<String, String> device = server.getSiddur().getPushRegistrations().get(0);
        assertEquals("0123456789abcdef", device.get("device_id"));
        assertEquals("1", device.get("account"));
        assertEquals(device.get("short_token"), PreferenceManager.getDefaultSharedPreferences(activity).getString("PREF_KEY_SHORT_TOKEN", null));
        RequestForm form = new RequestForm();
        form.putString("location[name]", "Jerusalem");
        form.putDouble("location[latitude]", 31.769);
        form.putDouble("location[longitude]", 35.2163);
        form.putString("location[time_zone]", "Asia/Jerusalem");
        form.putString("location[in_israel]", "Y");
        assertNotNull(SiddurApi.postSync(activity, "new_location", form).getDataObject());
        // and one saved here
        SiddurHostActivity.saveLocation("London", 51.5074, -0.1278, "Europe/London", 0);

        SiddurApi.syncAll(activity, activity);
        SiddurHostActivity.idleUntil(() -> localLocations(activity).size() == 2
                && localLocations(activity).get(0).guid != null);

        List<LocationRecord> local = localLocations(activity);
        assertEquals(2, local.size());
        assertEquals("London", local.get(0).placeName);
        LocationRecord jerusalem = local.get(1);
        assertEquals("Jerusalem", jerusalem.placeName);
        assertEquals(31.769, jerusalem.latitude, 1e-9);
        assertEquals("Asia/Jerusalem", jerusalem.timeZoneId);
        assertEquals(true, jerusalem.inIsrael);
        AccountResponse onServer = SiddurApi.postSync(activity, "get_locations", new RequestForm());
        List<LocationRecord> remote = BaseModel.listFromJsonArray(LocationRecord.class, onServer.getDataArray());
        assertEquals(2, remote.size());
        assertEquals("London", remote.get(1).placeName);
        assertEquals(local.get(0).guid, remote.get(1).guid);
        assertEquals(51.5074, remote.get(1).latitude, 1e-9);
    }
}
