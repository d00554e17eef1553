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

import org.junit.Test;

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
        waitFor(() -> SiddurHostActivity.savedLocations().size() == 2
                && SiddurHostActivity.savedLocations().get(0).guid != null);

        List<LocationRecord> local = SiddurHostActivity.savedLocations();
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
