package com.lorlazo.app;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.lorlazo.app13467.R;
import com.zenrirex.jewishutil.TimeProvider;

import app.testing.MainLooper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.time.Duration;
import java.util.Calendar;
import java.util.function.BooleanSupplier;

import stubs.server.StandInServer;

/**
 * Runs MainActivity against the stand-in server, started in-process, with config.json's SC_URL
 * pointed at it, on a device with Play Services (PlayServicesDevice).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PlayServicesDevice.ShadowGoogleApiAvailability.class, PlayServicesDevice.ShadowProviderInstaller.class,
        SiteTestBase.DeviceCalendar.class})
public abstract class SiteTestBase {
    protected StandInServer server;
    protected String site;
    protected Application app;

    @Before
    public void startServer() throws Exception {
        server = StandInServer.start(0);
        site = server.getSiteUrl();
        app = RuntimeEnvironment.getApplication();
        // the user gave the app location access earlier; MainActivityTest asks anew
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        PlayServicesDevice.start(app);
        MyApplication.getConfig(app).appConfig.url = site;
    }

    @After
    public void stopServer() {
        DeviceCalendar.day = null;
        PlayServicesDevice.reset();
        server.stop();
    }

    protected ActivityController<MainActivity> launch(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    /** MainActivity started fresh, once the site's data is applied and the drawer holds the menu. */
    protected MainActivity startLoaded() {
        MainActivity activity = launch(null).get();
        waitFor(() -> activity.data != null && activity.findFragment(R.id.container_leftDrawer) != null);
        return activity;
    }

    protected void goOffline() {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(null);
    }

    /** The web view of the screen in the center, and the URL it was told to load. */
    protected static String loadedUrl(MainActivity activity) {
        WebView webView = activity.getCurrentFragment().getView().findViewById(R.id.webView);
        return shadowOf(webView).getLastLoadedUrl();
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Runs the main thread, its clock running too, until the condition holds; the site's answers
     * come on other threads.
     */
    protected static void waitFor(BooleanSupplier condition) {
        MainLooper.waitFor(Duration.ofMillis(10), condition);
    }

    /**
     * The device's calendar (TimeProvider): today, or the day a test sets in {@link #day}, until
     * the test ends.
     */
    @Implements(TimeProvider.class)
    public static class DeviceCalendar {
        static Calendar day;

        @Implementation
        protected static Calendar now() {
            return day == null ? Calendar.getInstance() : (Calendar) day.clone();
        }
    }
}
