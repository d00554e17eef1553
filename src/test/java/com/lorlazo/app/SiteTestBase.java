package com.lorlazo.app;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.webkit.WebView;

import com.lorlazo.app13467.R;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubs.server.StandInServer;

/**
 * Runs MainActivity against the stand-in server, started in-process, with config.json's SC_URL
 * pointed at it, on a device with Play Services (PlayServicesDevice).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PlayServicesDevice.ShadowGoogleApiAvailability.class, PlayServicesDevice.ShadowProviderInstaller.class})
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

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main thread, its clock running too, until the condition holds; the site's answers
     * come on other threads.
     */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
