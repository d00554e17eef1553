/*
 * Adapts an ActivityLifecycleListener to the platform's Application.ActivityLifecycleCallbacks and
 * registers the adapter with the application, so the listener receives all seven activity events.
 * Each adapter is recorded in CallbackRegistry so that unregisterAll can remove the ones this
 * manager added and leave others on the Application in place. Below API 14 no registry is created,
 * so register returns false and unregisterAll does nothing.
 */
package io.fabric.sdk.android;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import java.util.HashSet;
import java.util.Set;

/**
 * Registers {@link ActivityLifecycleListener}s for activity lifecycle callbacks of the application.
 */
public class ActivityLifecycleManager {
    private final Application application;
    /**
     * Stays null below API 14, so both public methods check it before use.
     */
    private CallbackRegistry callbackRegistry;

    /**
     * Construct with {@link Context}, the context used to extract the application and register callbacks.
     *
     * @param context The context is used to extract application and register callbacks.
     */
    public ActivityLifecycleManager(Context context) {
        // The cast throws ClassCastException if the application context is not an Application
        // instance.
        application = (Application) context.getApplicationContext();
        // Application.registerActivityLifecycleCallbacks is only available from API 14, which is
        // why the registry is gated on this check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            callbackRegistry = new CallbackRegistry(application);
        }
    }

    /**
     * Register with this method a instance of {@link ActivityLifecycleListener} to get callbacks
     * @param listener @link{ActivityLifecycleListener} to get callbacks directly
     * @return <code>true</code> if the callbacks are successfully registered
     */
    public boolean register(final ActivityLifecycleListener listener) {
        // Short-circuits to false when no registry exists, so callers can tell that no events will
        // arrive.
        return callbackRegistry != null && callbackRegistry.registerCallbacks(listener);
    }

    /**
     * Call this to unregister all callbacks from this class. Doesn't affect callbacks registered
     * from {@link android.app.Application}
     */
    public void unregisterAll() {
        if (callbackRegistry != null) {
            callbackRegistry.unregisterCallbacks();
        }
    }

    private static class CallbackRegistry {
        private final Application application;
        /**
         * Compared by identity, and each registerCallbacks call builds a new adapter, so
         * registering the same listener twice adds two entries and it receives every event twice.
         */
        private final Set<Application.ActivityLifecycleCallbacks> callbacks = new HashSet<Application.ActivityLifecycleCallbacks>();

        CallbackRegistry(Application application) {
            this.application = application;
        }

        @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        private void unregisterCallbacks() {
            // Removes only the adapters recorded in the set, not every callback on the
            // Application.
            for (Application.ActivityLifecycleCallbacks callbackItem : callbacks) {
                application.unregisterActivityLifecycleCallbacks(callbackItem);
            }
        }

        @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        private boolean registerCallbacks(final ActivityLifecycleListener listener) {
            // Returns false without registering anything if no Application is held.
            if (application != null) {
                Application.ActivityLifecycleCallbacks callback = new Application.ActivityLifecycleCallbacks() {
                    @Override
                    public void onActivityCreated(Activity activity, Bundle bundle) {
                        listener.onActivityCreated(activity, bundle);
                    }

                    @Override
                    public void onActivityDestroyed(Activity activity) {
                        listener.onActivityDestroyed(activity);
                    }

                    @Override
                    public void onActivityPaused(Activity activity) {
                        listener.onActivityPaused(activity);
                    }

                    @Override
                    public void onActivityResumed(Activity activity) {
                        listener.onActivityResumed(activity);
                    }

                    @Override
                    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
                        listener.onActivitySaveInstanceState(activity, bundle);
                    }

                    @Override
                    public void onActivityStarted(Activity activity) {
                        listener.onActivityStarted(activity);
                    }

                    @Override
                    public void onActivityStopped(Activity activity) {
                        listener.onActivityStopped(activity);
                    }
                };
                application.registerActivityLifecycleCallbacks(callback);
                // Recorded only after registration succeeds, so unregisterCallbacks never removes
                // an adapter that was never registered.
                callbacks.add(callback);
                return true;
            }
            return false;
        }
    }

    /**
     * Listens to {@link android.app.Activity} lifecycle events.
     */
    public static abstract class ActivityLifecycleListener {
        /**
         * The first three events must be implemented, while the remaining four default to no-ops
         * and can be overridden as needed.
         */
        public abstract void onActivityCreated(Activity activity, Bundle savedInstanceState);

        public abstract void onActivityStarted(Activity activity);

        public abstract void onActivityResumed(Activity activity);

        public void onActivityPaused(Activity activity) {
            // no-op
        }

        public void onActivityStopped(Activity activity) {
            // no-op
        }

        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            // no-op
        }

        public void onActivityDestroyed(Activity activity) {
            // no-op
        }
    }
}
