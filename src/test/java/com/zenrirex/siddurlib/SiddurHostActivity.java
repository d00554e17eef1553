package com.zenrirex.siddurlib;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import app.model.ModelStore;
import app.navigation.BaseActivity;

import com.zenrirex.location.LocationRecord;
import com.zenrirex.siddurlib.db.DB_SiddurLib;
import com.zenrirex.siddurlib.db.DbUris;
import com.zenrirex.web.ApiRequest;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

/**
 * A BaseActivity that hosts the library's screens with the siddur module, as MainActivity does
 * (no siddur web service, the device's location with addresses), and the steps the tests share.
 */
public class SiddurHostActivity extends BaseActivity implements FragmentHost {
    private ActivityModuleSiddurLib module;

    /** Starts the host on a fresh library database, the provider running as on a device. */
    public static SiddurHostActivity start() {
        Robolectric.setupContentProvider(DB_SiddurLib.class);
        return Robolectric.buildActivity(SiddurHostActivity.class).setup().get();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout container = new FrameLayout(this);
        container.setId(View.generateViewId());
        setContentView(container);
        setContainerId(container.getId());
        module = new ActivityModuleSiddurLib(this, savedInstanceState, null, true, false, false, 1, null, null);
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
    }

    @Override
    public void setLoading(boolean loading) {
    }

    @Override
    public void setBusy(boolean busy) {
    }

    @NonNull
    @Override
    public String getScreenName() {
        return "Siddur host";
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

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds; loaders and searches answer from other threads. */
    public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            idle();
            Thread.sleep(10);
        }
        idle();
    }
}
