package com.zenrirex.siddurlib;

import static app.testing.MainLooper.idle;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import app.model.BaseModel;
import app.model.ModelStore;
import app.navigation.ContainerActivity;

import com.zenrirex.location.LocationRecord;
import com.zenrirex.siddurlib.db.DB_SiddurLib;
import com.zenrirex.siddurlib.db.DbUris;
import com.zenrirex.web.ApiRequest;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * A BaseActivity that hosts the library's screens with the siddur module, as MainActivity does
 * (no siddur web service, the device's location with addresses) or as a caller that gives the
 * module a siddur web service's base URL does, and the steps the tests share. It keeps the error
 * messages of the results the screens hand it.
 */
public class SiddurHostActivity extends ContainerActivity implements FragmentHost {
    private static String siddurUrl;
    private ActivityModuleSiddurLib module;
    final List<String> errors = new ArrayList<>();

    /** Starts the host on a fresh library database, the provider running as on a device. */
    public static SiddurHostActivity start() {
        return start(null);
    }

    /** Starts the host as {@link #start()} does, its siddur module pointed at the given web service. */
    public static SiddurHostActivity start(String siddurUrl) {
        SiddurHostActivity.siddurUrl = siddurUrl;
        Robolectric.setupContentProvider(DB_SiddurLib.class);
        return Robolectric.buildActivity(SiddurHostActivity.class).setup().get();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        module = new ActivityModuleSiddurLib(this, savedInstanceState, siddurUrl, true, false, false, 1, null, null);
    }

    public void show(Fragment fragment) {
        performTransition(getContainerId(), fragment, null);
        idle();
    }

    @Override
    public ActivityModuleSiddurLib getModule() {
        return module;
    }

    @Override
    public void handleResult(ApiRequest.ResponseHandler result) {
        errors.add(result == null ? null : result.getErrorMessage(this));
    }

    @Override
    public void setLoading(boolean loading) {
    }

    @Override
    public void setBusy(boolean busy) {
    }

    /** Saves a location the way the library's screens do, and returns it with its row id. */
    public static LocationRecord saveLocation(String name, double latitude, double longitude, String timeZoneId, int sortOrder) {
        LocationRecord location = new LocationRecord();
        location.placeName = name;
        location.latitude = latitude;
        location.longitude = longitude;
        location.altitude = 10d;
        location.timeZoneId = timeZoneId;
        location.candleLightingOffset = 18;
        location.inIsrael = false;
        location.isAuto = false;
        location.canEdit = true;
        location.isDeleted = false;
        location.sortOrder = sortOrder;
        Context context = RuntimeEnvironment.getApplication();
        new ModelStore(DbUris.rb_location.getUri()).save(context, location);
        return location;
    }

    /** The saved locations, as the library's database holds them, in the order they were added. */
    public static List<LocationRecord> savedLocations() {
        Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver()
                .query(DbUris.rb_location.getUri(), null, null, null, "_id");
        List<LocationRecord> locations = BaseModel.listFromCursor(LocationRecord.class, cursor);
        cursor.close();
        return locations;
    }
}
