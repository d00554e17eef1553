package com.lorlazo.app;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.security.ProviderInstaller;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.provider.FirebaseInitProvider;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Plays a device that has Google Play services, for tests that run MainActivity: the Play
 * Services app is present and current (GoogleApiAvailability), its security provider installs
 * (ProviderInstaller), and the app's process starts its Firebase provider from the manifest, as
 * the device does and Robolectric does not. Use the two shadows in @Config(shadows = ...), call
 * {@link #start(Context)} before the activity and {@link #reset()} after the test.
 */
public final class PlayServicesDevice {
    private PlayServicesDevice() {
    }

    @Implements(GoogleApiAvailability.class)
    public static class ShadowGoogleApiAvailability {
        @Implementation
        protected int isGooglePlayServicesAvailable(Context context) {
            return ConnectionResult.SUCCESS;
        }
    }

    @Implements(ProviderInstaller.class)
    public static class ShadowProviderInstaller {
        /** The provider is current: the listener hears so on the main thread, as from Play Services. */
        @Implementation
        protected static void installIfNeededAsync(Context context, ProviderInstaller.ProviderInstallListener listener) {
            new Handler(Looper.getMainLooper()).post(listener::onProviderInstalled);
        }
    }

    /** Starts the manifest's FirebaseInitProvider, as the app's process start does. */
    public static void start(Context context) {
        Robolectric.setupContentProvider(FirebaseInitProvider.class, context.getPackageName() + ".firebaseinitprovider");
    }

    /** Forgets the Firebase instances of this test's application. */
    public static void reset() {
        FirebaseInstanceId.clearInstancesForTest();
        FirebaseApp.clearInstancesForTest();
    }
}
