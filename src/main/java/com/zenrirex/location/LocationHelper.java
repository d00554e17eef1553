/*
 * Finds the device location and reports it to a SearchCallback. startSearch builds a Play services
 * client and connects; onConnected requests fused updates, while a failed connection falls back to
 * LocationManager updates, and both paths feed handleLocation. handleLocation keeps the better
 * fix, may run a background address and altitude lookup, then notifies the callback and saves the
 * fix as JSON in the default shared preferences. Cached fixes are delivered first with fromCache
 * true, and only live fixes set SUCCESS. The host activity must forward its permission and
 * activity results, and stopSearch releases the client, listeners, timeout and task.
 */
package com.zenrirex.location;

import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.zenrirex.rblibv2.location.R;

import app.model.JsonValueStore;

import app.util.BackgroundTask;
import app.util.BundleUtils;
import app.util.CountryUtils;
import app.util.CursorUtils;
import app.util.ErrorLogger;

import java.io.IOException;
import java.io.Reader;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;

/**
 * This class finds a device's location through Google Play services, falling back to the platform
 * LocationManager, and optionally looks up addresses and altitude. Results are sent to a SearchCallback.
 *
 * private LocationHelper helper = new LocationHelper(this)
 *     .setCallback(this)
 *     //.setAllowPassive(true)  //also use the passive provider for the last known location
 *     //.setTimeoutSeconds(null) //allow search to wait indefinitely
 *     ;
 *
 * helper.startSearch();
 */
public class LocationHelper implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {

    /**
     * STOPPED before a search or after stopSearch, SEARCHING while waiting for a live fix, SUCCESS
     * after a live fix, and FAILED on missing permission, no providers, a timeout or a client
     * error. Cached deliveries never set SUCCESS.
     */
    public enum SearchState {
        STOPPED,
        FAILED,
        SEARCHING,
        SUCCESS,
    }

    private final static String LOG_TAG = "RBLocationHelper";
    /**
     * Held weakly so the helper does not keep the activity alive. When it is null,
     * onConnectionFailed sends a resolution intent instead of showing a dialog.
     */
    private final WeakReference<Activity> activityRef;
    /**
     * The application context, taken in the constructor, used for system services, permission
     * checks and preferences.
     */
    private final Context context;
    private SearchCallback callback;
    /**
     * Applied in initClient after the defaults are set; when it is null the defaults stand.
     */
    private RequestModifier requestModifier;
    private boolean wantAddress;
    private boolean requireAltitude;
    private boolean allowPassive;
    /**
     * When true, the platform fallback asks the GPS provider directly instead of choosing a
     * provider by Criteria.
     */
    private boolean useGps;
    /**
     * True when the delivered location came from a cache or a last known fix rather than a live
     * update. It is passed to the callback, and notifyCallback uses it to decide whether to save.
     */
    private boolean fromCache;
    private List<Address> addresses;
    private GoogleApiClient apiClient;
    private LocationRequest locationRequest;
    private Location lastLocation;
    /**
     * Works with dialogShown so requestLocationAccess asks the system once and shows an
     * explanation dialog on a later call.
     */
    private boolean permissionRequested;
    /**
     * Set whenever a prompt or dialog is shown. A permission result and every handled location
     * clear it, so a later requestLocationAccess can show the next dialog.
     */
    private boolean dialogShown;
    private int permissionRequestCode;
    private SearchState state;
    private android.location.LocationListener updateListener;
    /**
     * Milliseconds before a SEARCHING search becomes FAILED; -1 means no timeout.
     */
    private long timeoutMillis;
    private Handler timeoutHandler;
    /**
     * The current background lookup, kept so it can be cancelled when it is replaced or when the
     * search stops.
     */
    private AsyncTask<Location, Void, Void> elevationTask;
    /**
     * False until initClient runs and again after stopSearch, so the next startSearch builds a new
     * client and request.
     */
    private boolean started;

    /**
     * An Activity passed as context also serves as the activity for dialogs; any other context
     * leaves the activity null.
     */
    public LocationHelper(@NonNull Context context) {
        this(context, context instanceof Activity ? (Activity) context : null);

    }

    /**
     * Defaults are no address, no altitude, passive provider allowed, GPS not forced and a 60 s
     * timeout. The client is not built until startSearch.
     */
    public LocationHelper(@NonNull Context context, @Nullable Activity activity) {
        this.context = context.getApplicationContext();
        this.activityRef = new WeakReference<>(activity);
        state = SearchState.STOPPED;
        setWantAddress(false);
        setRequireAltitude(false);
        setAllowPassive(true);
        setUseGps(false);
        setTimeoutSeconds(60);
    }

    /**
     * Callback after location changes or failure to get a location.
     */
    public interface SearchCallback {
        /**
         * Called for cached and live deliveries, for failures, and for state changes from
         * restartSearch. Location and addresses may be null, and fromCache tells a cached fix from
         * a live one.
         */
        void onSearchComplete(Location location, List<Address> addresses, SearchState state, boolean fromCache);
    }

    /**
     * Interface used to modify the LocationRequest before use.
     */
    public interface RequestModifier {
        /**
         * Called by initClient after the default intervals, displacement and priority are set. The
         * high-accuracy preference check runs after it and can still override the priority.
         */
        LocationRequest modify(LocationRequest locationRequest);
    }

    /**
     * Runs the address lookup and the elevation fetch off the main thread for the current
     * lastLocation, then hands both back through applyTaskResult. It holds the helper weakly, so a
     * helper that has been discarded receives no result.
     */
    private static class ElevationTask extends BackgroundTask<Location, Void, Void> {
        private List<Address> addresses;
        private Double altitude;
        private WeakReference<LocationHelper> helperRef;
        private boolean useAddress;
        private boolean useAltitude;

        public ElevationTask(LocationHelper helper, boolean useAddress, boolean useAltitude) {
            this.useAddress = useAddress;
            this.useAltitude = useAltitude;
            this.helperRef = new WeakReference<>(helper);
        }

        /**
         * Asks an elevation web service for the point and finds the value by text search in the
         * XML reply rather than with an XML parser. Any failure, including a missing tag or a
         * number that does not parse, leaves the result null.
         */
        private Double fetchElevation(Location location) {
            Double elevation = null;
            Reader stream = null;
            try {
                OkHttpClient client = new OkHttpClient();
                String apiUrl = "https://maps.googleapis.com/maps/api/elevation/xml?locations=" + location.getLatitude() + "," + location.getLongitude() + "&sensor=true";
                Request request = new Request.Builder().url(apiUrl).build();
                Response response = client.newCall(request).execute();
                ResponseBody body = response.body();
                if (body != null) {
                    stream = body.charStream();
                    StringBuilder content = new StringBuilder();
                    int i;
                    // Reads one character at a time until the stream returns -1 at its end.
                    while ((i = stream.read()) != -1) {
                        content.append((char) i);
                    }
                    if (content.indexOf("<elevation>") != -1) {
                        // 11 is the length of the opening tag, so the substring is the text
                        // between the tags. For example, <elevation>123.4</elevation> gives 123.4.
                        elevation = Double.parseDouble(content.substring(content.indexOf("<elevation>") + 11, content.indexOf("</elevation>")));
                    }
                }
            } catch (Exception ex) {
                // Elevation is optional, so failures just leave it null
            } finally {
                // Closes the reader on every path, including when the request throws.
                CursorUtils.closeQuietly(stream);
            }
            return elevation;
        }

        @Override
        protected Void doInBackground(Location... locations) {
            // The helper may have been collected; in that case nothing is done here, and
            // onPostExecute also skips.
            LocationHelper helper = helperRef.get();
            if (!isCancelled() && helper != null) {
                Location location = locations[0];
                if (useAddress) {
                    // postalRequired is false, so every address found is kept, up to the ten the
                    // geocoder is asked for. Finding none gives null.
                    addresses = LocationHelper.geocodeLocation(helper.context, location, false);
                }
                // Cancellation is checked again because geocoding can take a while. A location
                // that already has an altitude needs no lookup.
                if (!isCancelled() && useAltitude && !location.hasAltitude()) {
                                altitude = fetchElevation(location);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            LocationHelper helper = helperRef.get();
            // A cancelled task must not overwrite newer state; tasks are cancelled when
            // startElevationTask replaces them or when stopSearch runs.
            if (!isCancelled() && helper != null) {
                helper.applyTaskResult(addresses, altitude);
            }
        }
    }

    /**
     * Do not call directly. For internal use only.
     */
    @Override
    public final void onLocationChanged(Location location) {
        // Fused updates and the platform listener both arrive here, so every update on this path
        // is treated as a live fix (isLast false).
        handleLocation(location, false);
    }

    /**
     * Do not call directly. For internal use only.
     */
    @Override
    public void onConnected(Bundle connectionHint) {
        // Without a client the platform LocationManager is used instead.
        if (apiClient == null) {
            startPlatformUpdates();
            return;
        }
        //Make sure we don't have any leaked platform listeners
        removePlatformUpdates();
        //API available so starting API updates
        try {
            // Uses the request built in initClient, with updates arriving at onLocationChanged on
            // this helper.
            LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, this);
            // Delivers a cached fix at once so the caller does not wait for the first live update;
            // a null cached result is dropped here.
            deliverWithFallback(false);
        } catch (SecurityException e) {
            // A permission revoked since startSearch lands here. The search fails but still
            // delivers any cached location.
            failSearch();
            ErrorLogger.logException(e);
        } catch (Exception e) {
            failSearch();
            ErrorLogger.logException(e);
        }
    }

    /**
     * Do not call directly. For internal use only.
     */
    @Override
    public void onConnectionSuspended(int i) { }

    /**
     * Do not call directly. For internal use only.
     */
    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        // 9000 is the request code that onActivityResult watches for, so a resolved error restarts
        // the search.
        if (GoogleApiAvailability.getInstance().isUserResolvableError(connectionResult.getErrorCode())) {
            if (activityRef.get() != null) {
                Dialog errorDialog = GoogleApiAvailability.getInstance().getErrorDialog(activityRef.get(), connectionResult.getErrorCode(), 9000);
                if (errorDialog != null) {
                    errorDialog.show();
                }
            } else {
                // Without an activity, the resolution screen is launched from the pending intent
                // instead of from a dialog.
                PendingIntent pIntent = GoogleApiAvailability.getInstance().getErrorResolutionPendingIntent(context, connectionResult.getErrorCode(), 9000);
                if (pIntent != null) {
                    try {
                        pIntent.send();
                    } catch (Exception ex) {
                        ErrorLogger.logException(ex);
                    }
                }
            }
        }
        // Whether or not the error can be resolved, the search continues with the platform
        // LocationManager.
        startPlatformUpdates();
    }

    /**
     * Sets whether the passive provider may be used for the last known location.
     */
    public LocationHelper setAllowPassive(boolean allowPassive) {
        this.allowPassive = allowPassive;
        return this;
    }

    /**
     * Affects only the platform fallback. True requests the GPS provider; false picks the best
     * enabled provider by accuracy.
     */
    public LocationHelper setUseGps(boolean useGps) {
        this.useGps = useGps;
        return this;
    }

    /**
     * Sets the callback that receives search results.
     */
    public LocationHelper setCallback(SearchCallback callback) {
        this.callback = callback;
        return this;
    }

    /**
     * When true, each new best fix triggers a background geocode before the callback, provided the
     * network is available.
     */
    public LocationHelper setWantAddress(boolean wantAddress) {
        this.wantAddress = wantAddress;
        return this;
    }

    /**
     * When true, a fix without altitude triggers a background elevation fetch before the callback,
     * provided the network is available.
     */
    public LocationHelper setRequireAltitude(boolean requireAltitude) {
        this.requireAltitude = requireAltitude;
        return this;
    }

    /**
     * The addresses for the current best fix, or null before the lookup finishes or when none were
     * wanted or found.
     */
    public List<Address> getAddresses() {
        return addresses;
    }

    /**
     * Runs on the main thread after the background task. The addresses replace the current ones
     * even when they are null, and the altitude is written onto the current lastLocation.
     */
    private void applyTaskResult(List<Address> addresses, Double altitude) {
        this.addresses = addresses;
        if (altitude != null) {
            lastLocation.setAltitude(altitude.doubleValue());
        }
        // A cached delivery (fromCache true) leaves the state unchanged; only a live fix promotes it
        // to SUCCESS.
        if (!fromCache) {
            state = SearchState.SUCCESS;
        }
        notifyCallback();
    }

    /**
     * Instance shortcut for noProvidersAvailable using the helper's context.
     */
    public boolean noProvidersEnabled() {
        return noProvidersAvailable(context);
    }

    /**
     * Forward Activity.onActivityResult here so the search restarts once a Google Play services
     * error has been resolved.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // 9000 matches the request code used in onConnectionFailed.
        if (requestCode == 9000 && resultCode == Activity.RESULT_OK) {
            //Play services OK now!
            restartSearch();
        }
    }

    /**
     * True when the location service is missing, no provider is enabled, or the passive provider
     * is the only one enabled, since that provider only relays fixes that other providers obtain.
     */
    public static boolean noProvidersAvailable(Context context) {
        LocationManager manager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
        List<String> providers = manager != null ? manager.getProviders(true) : null;
        return providers == null || providers.size() == 0 || (providers.size() == 1 && providers.get(0).equals(LocationManager.PASSIVE_PROVIDER));
    }

    /**
     * The value is in seconds; null, zero or a negative value disables the
     * timeout. Example: 60 becomes 60000 ms.
     */
    public LocationHelper setTimeoutSeconds(Integer timeoutSeconds) {
        // The disabled value -1 fails the timeoutMillis > 0 check in startSearch, which then also
        // removes any pending timeout.
        if (timeoutSeconds != null && timeoutSeconds.intValue() > 0) {
            timeoutMillis = TimeUnit.SECONDS.toMillis(timeoutSeconds.intValue());
        } else {
            timeoutMillis = -1;
        }
        return this;
    }

    /**
     * The search is marked FAILED first, so the delivery that follows, whether a cached fix or
     * null, reaches the callback with the FAILED state.
     */
    private void failSearch() {
        state = SearchState.FAILED;
        deliverWithFallback(true);
    }

    /**
     * Builds the client on the first call or after stopSearch, checks permissions, connects and
     * arms the timeout. Results arrive later through the connection callbacks.
     */
    public void startSearch() {
        // initClient also resets the state to STOPPED, so a freshly built client always passes the
        // guard below.
        if (!started || apiClient == null) {
            initClient();
        }
        // Ignores a second call while a search is active on a client that is connected or
        // connecting.
        if (state != SearchState.STOPPED && (apiClient.isConnected() || apiClient.isConnecting())) {
            ErrorLogger.warn(LOG_TAG, "startSearch called from state: " + state);
            return;
        }
        // Both coarse and fine permission are needed. Before API 23 both are granted at install
        // time.
        boolean permissionsOk = Build.VERSION.SDK_INT < Build.VERSION_CODES.M || (context.checkSelfPermission(PERMISSION_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED && context.checkSelfPermission(PERMISSION_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);
        if (!permissionsOk) {
            //No permission
            failSearch();
            return;
        }
        state = SearchState.SEARCHING;
        apiClient.connect();
        // With no usable provider the caller is told FAILED at once. The client connection is not
        // cancelled here.
        if (noProvidersEnabled()) {
            state = SearchState.FAILED;
            notifyCallback();
        }
        if (timeoutMillis > 0) {
            // new Handler() binds to the calling thread's looper, so startSearch must run on a
            // thread with a looper. Reusing the handler drops a timeout left from an earlier
            // search, so only one timeout is pending.
            if (timeoutHandler == null) {
                timeoutHandler = new Handler();
            } else {
                timeoutHandler.removeCallbacksAndMessages(null);
            }
            timeoutHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    onSearchTimeout();
                }
            }, timeoutMillis);
        } else if (timeoutHandler != null) {
            // With the timeout disabled, any pending timeout from an earlier search is removed.
            timeoutHandler.removeCallbacksAndMessages(null);
            timeoutHandler = null;
        }
    }

    /**
     * Only a search still waiting for a live fix fails. After SUCCESS, FAILED or STOPPED the
     * timeout does nothing.
     */
    private void onSearchTimeout() {
        if (state == SearchState.SEARCHING) {
            state = SearchState.FAILED;
            notifyCallback();
        }
    }

    /**
     * Ranks a new fix against the current best by age first, then by accuracy and provider.
     * Accuracy is a radius in metres, so a smaller value is better.
     */
    private static boolean isBetterLocation(Location currentBestLocation, Location location) {
        final int TWO_MINUTES = 1000 * 60 * 2;
        if(currentBestLocation == null) {
            // A new location is always better than no location
            return true;
        }
        // Check whether the new location fix is newer or older
        long timeDelta = location.getTime() - currentBestLocation.getTime();
        // Example: a fix 180000 ms newer is accepted outright because 180000 > 120000. A fix
        // 180000 ms older is rejected without checking accuracy.
        boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
        boolean isSignificantlyOlder = timeDelta < - TWO_MINUTES;
        boolean isNewer = timeDelta > 0;
        // If it's been more than two minutes since the current location, use the new location
        if (isSignificantlyNewer) {
            return true;
            // If the new location is more than two minutes older, it must be worse
        } else if(isSignificantlyOlder) {
            return false;
        }
        // Check whether the new location fix is more or less accurate
        int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
        boolean isLessAccurate = accuracyDelta > 0;
        boolean isMoreAccurate = accuracyDelta < 0;
        boolean isSignificantlyLessAccurate = accuracyDelta > 200;
        // Check if the old and new location are from the same provider
        boolean isFromSameProvider = CountryUtils.areEqual(location.getProvider(), currentBestLocation.getProvider(), true);
        // Determine location quality using a combination of timestamp and accuracy
        if (isMoreAccurate) {
            return true;
        } else if (isNewer && !isLessAccurate) {
            return true;
        } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
            return true;
        }
        return false;
    }

    /**
     * Returns the latest location. If none was found yet, a last known or saved location is loaded.
     * @return Returns the latest Location object or null if no location is available.
     */
    @Nullable
    public Location getLocation() {

        // Loaded lazily using the same cache order as a search, and marked fromCache because it is
        // not a live fix.
        if (lastLocation == null) {
            lastLocation = getCurrentLocation(false);
            if (lastLocation != null) {
                fromCache = true;
                // Seeds the saved copy only when none exists yet, so a later cold start has
                // something to load.
                if (!PreferenceManager.getDefaultSharedPreferences(context).contains(PREF_KEY_LAST_LOC)) {
                    saveLastLocation();
                }
            }
        }
        return lastLocation;
    }

    public SearchState getState() {
        return state;
    }

    /**
     * The fallback path when Play services cannot connect. It reads locationRequest, so it must
     * run after initClient.
     */
    private void startPlatformUpdates() {
        try {
            LocationManager manager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
            String provider = null;
            if (useGps) {
                provider = LocationManager.GPS_PROVIDER;
            } else {
                Criteria c = new Criteria();
                // Only the high accuracy priority asks for a fine provider.
                if (locationRequest.getPriority() == LocationRequest.PRIORITY_HIGH_ACCURACY) {
                    c.setAccuracy(Criteria.ACCURACY_FINE);
                } else {
                    c.setAccuracy(Criteria.ACCURACY_COARSE);
                }
                // With true, getBestProvider considers only enabled providers and may return null.
                // In that case no updates are requested, but a cached fix is still delivered.
                provider = manager == null ? null : manager.getBestProvider(c, true);
            }
            // Only location changes are forwarded; status and provider on/off events are ignored.
            // The field keeps the listener so that removePlatformUpdates and getCurrentLocation
            // can see it.
            updateListener = new android.location.LocationListener() {
                @Override
                public void onLocationChanged(Location location) { LocationHelper.this.onLocationChanged(location); }

                @Override
                public void onStatusChanged(String s, int i, Bundle bundle) { }

                @Override
                public void onProviderEnabled(String s) { }

                @Override
                public void onProviderDisabled(String s) { }
            };
            if (manager != null && provider != null) {
                // With the defaults from initClient, this means at most one update per 1000 ms and
                // only after the device moves 10 m.
                manager.requestLocationUpdates(provider, locationRequest.getFastestInterval(), locationRequest.getSmallestDisplacement(), updateListener);
            }
            deliverWithFallback(false);
        } catch (SecurityException e) {
            // A missing permission here fails the search, which still hands any saved location to
            // the callback.
            failSearch();
            ErrorLogger.logError(LOG_TAG, e);
        } catch (Exception e) {
            failSearch();
            ErrorLogger.logError(LOG_TAG, e);
        }
        // If no provider is available it will remain null
    }

    /**
     * Delivers the best cached fix as non-live (isLast true). When no cached source has a fix, it
     * falls back to the current lastLocation.
     */
    private void deliverWithFallback(boolean deliverNullness) {
        Location location = getCurrentLocation(deliverNullness);
        if (location == null && lastLocation != null) {
            location = lastLocation;
        }
        // With deliverNullness false a null result is ignored; with it true (the failure path)
        // handleLocation receives null and notifies the callback with the FAILED state.
        if (location != null || deliverNullness) {
            handleLocation(location, true);
        }
    }

    /**
     * Does nothing when no platform listener is registered. It clears the field even when removal
     * throws.
     */
    private void removePlatformUpdates() {
        if (updateListener != null) {
            try {
                LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                //noinspection MissingPermission
                if (manager != null) {
                    manager.removeUpdates(updateListener);
                }
            } catch (SecurityException e) {
                ErrorLogger.logError(LOG_TAG, e);
            } catch (Exception e) {
                ErrorLogger.logError(LOG_TAG, e);
            }
            updateListener = null;
        }
    }

    /**
     * Puts the helper back to STOPPED and releases what startSearch and the callbacks set up: the
     * pending timeout, fused updates, the client connection, any running background task and the
     * platform listener. It does not notify the callback.
     */
    public void stopSearch() {
        state = SearchState.STOPPED;
        if (timeoutHandler != null) {
            timeoutHandler.removeCallbacksAndMessages(null);
        }
        if (apiClient != null) {
            //noinspection MissingPermission
            try {
                // Updates can be removed only on a connected client; a client that is still
                // connecting is simply disconnected.
                if (apiClient.isConnected()) {
                    LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, this);
                    apiClient.disconnect();
                } else if (apiClient.isConnecting()) {
                    apiClient.disconnect();
                }
            } catch (SecurityException e) {
                ErrorLogger.logError(LOG_TAG, e);
            } catch (Exception e) {
                ErrorLogger.logError(LOG_TAG, e);
            }
        }
        if (elevationTask != null) {
            elevationTask.cancel(true);
        }
        removePlatformUpdates();
        // Clearing the client and started makes the next startSearch build a fresh client and
        // request.
        apiClient = null;
        started = false;
    }

    /**
     * Forward Activity.onRequestPermissionsResult here; the search restarts when the location
     * permission is granted.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int [] grantResults) {
        // Ignores results for other requests. The expected code is the one last passed to
        // requestLocationAccess.
        if (requestCode != permissionRequestCode) {
            return;
        }
        dialogShown = false;
        // Only the first result is checked; coarse is requested first, so it decides the restart.
        // An interrupted request delivers no results and counts as denied.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            ErrorLogger.info(LOG_TAG, "Location permission granted");
            restartSearch();
        } else {
            // Permission denied.
            ErrorLogger.info(LOG_TAG, "Location permission denied");
        }
    }

    /**
     * Restarts only a search that was running, failed or succeeded; a STOPPED helper stays
     * stopped. The callback is told when the state ends up different, for example FAILED before
     * and SEARCHING after.
     */
    public void restartSearch() {
        SearchState lastState = state;
        boolean restart = state != SearchState.STOPPED;
        stopSearch();
        if (restart) {
            startSearch();
        }
        if (state != lastState) {
            notifyCallback();
        }
    }

   /** This method will request location access and handle the whole UX around it if necessary.
    */
    public void requestLocationPermission(Activity activity, int requestCode) {
        // Same as requestLocationAccess, without resetting the earlier prompt history.
        requestLocationAccess(activity, requestCode, false);
    }

    /** This method will request location access and handle the whole UX around it if necessary.
     */
    public void requestLocationAccess(final Activity activity, int requestCode, boolean reset) {
        // reset makes the next steps behave as if no prompt or dialog had been shown, so the
        // system is asked again.
        if (reset) {
            permissionRequested = false;
            dialogShown = false;
        }
        // Stored so onRequestPermissionsResult can match the reply.
        permissionRequestCode = requestCode;
        boolean hasPermission = Build.VERSION.SDK_INT < Build.VERSION_CODES.M || (context.checkSelfPermission(PERMISSION_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED && context.checkSelfPermission(PERMISSION_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);
        if (!hasPermission) {
            // On the first call without permission, the system prompt asks for both permissions,
            // and the method stops until the result arrives.
            if (!permissionRequested) {
                permissionRequested = true;
                dialogShown = true;
                activity.requestPermissions(new String[] { PERMISSION_COARSE_LOCATION, PERMISSION_FINE_LOCATION }, requestCode);
                return;
            } else if (!dialogShown) {
                // Later calls while permission is still denied show one explanation dialog.
                // dialogShown keeps it from repeating until a permission result or a handled
                // location clears the flag.
                dialogShown = true;
                //If we've already requested permission, we have to explain that its required
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new AlertDialog.Builder(activity)
                                .setTitle(R.string.error)
                                .setMessage(R.string.error_location_permission_denied)
                                .setPositiveButton(android.R.string.ok, null)
                                .show();
                    }
                });
                return;
            }
        }
        // Reached when permission is held, or when a dialog is already up. Warns once when all
        // providers are off.
        if (!dialogShown && noProvidersEnabled()) {
            dialogShown = true;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new AlertDialog.Builder(activity)
                                .setTitle(R.string.error)
                                .setMessage(R.string.error_location_providers_disabled)
                                .setPositiveButton(android.R.string.ok, null)
                                .show();
                    }
                });
        }
    }

    /**
     * Key of the saved JSON location in the default shared preferences, written by
     * saveLastLocation and read by loadSavedLocation.
     */
    private static final String PREF_KEY_LAST_LOC = "RBActivityHelperLocation_PREF_KEY_LAST_LOC";
    private static final String PERMISSION_COARSE_LOCATION = "android.permission.ACCESS_COARSE_LOCATION";
    private static final String PERMISSION_FINE_LOCATION = "android.permission.ACCESS_FINE_LOCATION";

    /**
     * Pair returned by loadSavedLocation. address is null when none was saved or it failed to
     * parse.
     */
    public static class LocationResult {
        public final Location location;
        public final Address address;

        LocationResult(Location location, Address address) {
            this.location = location;
            this.address = address;
        }
    }

    /**
     * Writes lastLocation and its first address as JSON to the default preferences; these keys
     * must match those read in loadSavedLocation. A failure in the extras or the address is
     * logged, and the rest is still saved.
     */
    private void saveLastLocation() {
        if (lastLocation == null) {
            return;
        }
        JSONObject locationJson = new JSONObject();
        try {
            locationJson.put("provider", lastLocation.getProvider());
            locationJson.put("accuracy", lastLocation.getAccuracy());
            locationJson.put("altitude", lastLocation.getAltitude());
            locationJson.put("bearing", lastLocation.getBearing());
            locationJson.put("latitude", lastLocation.getLatitude());
            locationJson.put("longitude", lastLocation.getLongitude());
            locationJson.put("speed", lastLocation.getSpeed());
            locationJson.put("time", lastLocation.getTime());
            try {
                if (lastLocation.getExtras() != null) {
                    locationJson.put("extras", BundleUtils.toJson(lastLocation.getExtras()));
                }
            } catch (Exception e) {
                ErrorLogger.logError(LOG_TAG, e);
            }
            // elapsedRealtimeNanos exists from API 17 on, so it is stored only there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                locationJson.put("elapsedRealtimeNanos", lastLocation.getElapsedRealtimeNanos());
            }
            if (addresses != null && addresses.size() > 0) {
                final Address address = addresses.get(0);
                if (address != null) {
                    try {
                        JSONObject addressJson = new JSONObject();
                        // The locale is saved as language and country so the Address can be
                        // rebuilt with the same locale.
                        addressJson.put("language", address.getLocale().getLanguage());
                        addressJson.put("country", address.getLocale().getCountry());
                        // getMaxAddressLineIndex returns -1 for an address with no lines, so N is
                        // 0 and no lines are written.
                        int n = address.getMaxAddressLineIndex() + 1;
                        addressJson.put("N", n);
                        // N is the number of lines: lines 0 to n-1 are stored, matching the loop
                        // that reads them back in loadSavedLocation.
                        if (n > 0) {
                            for (int i = 0; i < n; i++) {
                                addressJson.put("address_line_" + i, address.getAddressLine(i));
                            }
                        }
                        addressJson.put("feature_name", address.getFeatureName());
                        addressJson.put("admin_area", address.getAdminArea());
                        addressJson.put("sub_admin_area", address.getSubAdminArea());
                        addressJson.put("locality", address.getLocality());
                        addressJson.put("sub_locality", address.getSubLocality());
                        addressJson.put("thoroughfare", address.getThoroughfare());
                        addressJson.put("sub_thoroughfare", address.getSubThoroughfare());
                        addressJson.put("premises", address.getPremises());
                        addressJson.put("postal_code", address.getPostalCode());
                        addressJson.put("country_code", address.getCountryCode());
                        addressJson.put("country_name", address.getCountryName());
                        addressJson.put("latitude", address.getLatitude());
                        addressJson.put("longitude", address.getLongitude());
                        addressJson.put("phone", address.getPhone());
                        addressJson.put("url", address.getUrl());
                        try {
                            if (address.getExtras() != null) {
                                addressJson.put("extras", BundleUtils.toJson(address.getExtras()));
                            }
                        } catch (Exception e) {
                            ErrorLogger.logError(LOG_TAG, e);
                        }
                        locationJson.put("address", addressJson);
                    } catch (Exception ex) {
                        ErrorLogger.logError(LOG_TAG, ex);
                    }
                }
            }
            // apply writes asynchronously, so the method returns before the data reaches disk.
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                    .putString(PREF_KEY_LAST_LOC, locationJson.toString())
                    .apply();
        } catch (Exception e) {
            ErrorLogger.logError(LOG_TAG, e);
        }
    }
    /**
     * Reads the last location saved in the preferences, together with its first address if one
     * was saved. Returns null if nothing valid was saved.
     */
    public static LocationResult loadSavedLocation(Context context) {
        // With no saved value, the method returns null without parsing anything.
        String jsonStr = PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_KEY_LAST_LOC, null);
        Location location = null;
        Address address = null;
        if (jsonStr != null) {
            try {
                JSONObject jsonObject = new JSONObject(jsonStr);
                JsonValueStore valueStore = new JsonValueStore(jsonObject);
                location = new Location(valueStore.readString("provider"));
                location.setAccuracy(valueStore.getFloat("accuracy", 0));
                location.setAltitude(valueStore.getDouble("altitude", 0));
                location.setBearing(valueStore.getFloat("bearing", 0));
                location.setLatitude(valueStore.getDouble("latitude", 0));
                location.setLongitude(valueStore.getDouble("longitude", 0));
                location.setSpeed(valueStore.getFloat("speed", 0));
                location.setTime(valueStore.getLong("time", 0));
                try {
                    // Extras are optional; a failure here is logged and the location is kept.
                    location.setExtras(BundleUtils.fromJson(valueStore.getJsonObject("extras")));
                } catch (Exception e) {
                    ErrorLogger.logError(LOG_TAG, e);
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    location.setElapsedRealtimeNanos(valueStore.readLong("elapsedRealtimeNanos"));
                }
                try {
                    jsonObject = valueStore.getJsonObject("address");
                    if (jsonObject != null) {
                        valueStore = new JsonValueStore(jsonObject);
                        String language = valueStore.readString("language");
                        String country = valueStore.readString("country");
                        // An empty country gives a language-only locale, matching an address saved
                        // from such a locale.
                        Locale locale = country.length() > 0 ? new Locale(language, country) : new Locale(language);
                        address = new Address(locale);
                        // N lines are restored in order from index 0, mirroring saveLastLocation.
                        int n = valueStore.readInt("N");
                        if (n > 0) {
                            for (int i = 0; i < n; i++) {
                                address.setAddressLine(i, valueStore.readString("address_line_" + i));
                            }
                        }
                        address.setFeatureName(valueStore.readString("feature_name"));
                        address.setAdminArea(valueStore.readString("admin_area"));
                        address.setSubAdminArea(valueStore.readString("sub_admin_area"));
                        address.setLocality(valueStore.readString("locality"));
                        address.setSubLocality(valueStore.readString("sub_locality"));
                        address.setThoroughfare(valueStore.readString("thoroughfare"));
                        address.setSubThoroughfare(valueStore.readString("sub_thoroughfare"));
                        address.setPremises(valueStore.readString("premises"));
                        address.setPostalCode(valueStore.readString("postal_code"));
                        address.setCountryCode(valueStore.readString("country_code"));
                        address.setCountryName(valueStore.readString("country_name"));
                        address.setLatitude(valueStore.readDouble("latitude"));
                        address.setLongitude(valueStore.readDouble("longitude"));
                        address.setPhone(valueStore.readString("phone"));
                        address.setUrl(valueStore.readString("url"));
                        try {
                            address.setExtras(BundleUtils.fromJson(valueStore.getJsonObject("extras")));
                        } catch (Exception e) {
                            ErrorLogger.logException(e);
                        }
                    }
                } catch (Exception e) {
                    // An address that fails to load leaves address null but keeps the location.
                    ErrorLogger.logError(LOG_TAG, e);
                }
            } catch (Exception ex) {
                ErrorLogger.logException(ex);
                // A failure in the location fields discards everything, so the method returns
                // null.
                location = null;
            }
        }
        return location != null ? new LocationResult(location, address) : null;
    }

    /**
     * Builds the Play services client with this helper as its connection and failure listener, and
     * the request shared by the fused and platform paths. Defaults are balanced power, a 5 s
     * interval, a 1 s fastest interval and a 10 m displacement.
     */
    private void initClient() {
        state = SearchState.STOPPED;
        apiClient = new GoogleApiClient.Builder(context)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
        locationRequest = LocationRequest.create();
        locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        locationRequest.setInterval(5 * 1000);
        locationRequest.setFastestInterval(1 * 1000);
        locationRequest.setSmallestDisplacement(10);
        if (requestModifier != null) {
            requestModifier.modify(locationRequest);
        }
        // Applied after the modifier, so it can override a priority the modifier set.
        if (CountryUtils.preferHighAccuracy()) {
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        }
        started = true;
    }

    /**
     * With permission and deliverNullness false, the order is: the fused last location if
     * connected, then the LocationManager last known fix if a platform listener exists, then the
     * saved JSON location, then the last known fix if not yet tried. With deliverNullness true the
     * first two steps are skipped, so the saved location takes precedence over the providers' last
     * known fix.
     */
    private Location getCurrentLocation(boolean deliverNullness) {
        Location location = null;
        boolean hasPermission = Build.VERSION.SDK_INT < Build.VERSION_CODES.M || (context.checkSelfPermission(PERMISSION_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED && context.checkSelfPermission(PERMISSION_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);
        boolean triedLastKnown = false;
        if (hasPermission) {
            //First try API (better accuracy, etc.)
            if (!deliverNullness && apiClient != null && apiClient.isConnected()) {
                try {
                    location = LocationServices.FusedLocationApi.getLastLocation(apiClient);
                } catch (SecurityException e) {
                    ErrorLogger.logException(e);
                } catch (Exception e) {
                    ErrorLogger.logException(e);
                }
            }
            //If that fails, try the old-fashioned way
            if (!deliverNullness && location == null && updateListener != null) {
                triedLastKnown = true;
                //Try the LocationManager next
                location = getLastKnownLocation();
            }
        }
        // Without permission, only the saved location can be returned.
        if (location == null) {
            LocationResult result = LocationHelper.loadSavedLocation(context);
            if (result != null) {
                location = result.location;
            }
        }
        if (hasPermission && location == null && !triedLastKnown) {
            location = getLastKnownLocation();
        }
        return location;
    }

    /**
     * Tries GPS, then network, then the passive provider if allowed, and takes the first non-null
     * fix regardless of its age or accuracy.
     */
    private Location getLastKnownLocation() {
        Location location = null;
        try {
            LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            //We'll go for the most accurate provider as a first pass
            //noinspection MissingPermission
            if (manager != null) {
                location = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                if (location == null) {
                    location = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                }
                if (location == null && allowPassive) {
                    location = manager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
                }
            }
        } catch (SecurityException e) {
            ErrorLogger.logException(e);
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
        return location;
    }

    /**
     * Only one task runs at a time: any running task is cancelled before the new one starts on the
     * current best fix.
     */
    private void startElevationTask() {
        if (elevationTask != null) {
            elevationTask.cancel(true);
        }
        elevationTask = new ElevationTask(this, wantAddress, requireAltitude).start(new Location[]{lastLocation});
    }

    private void notifyCallback() {
        // Saves the fix when it is a live success, or when nothing is saved yet so that a cached
        // fix seeds the store. Then it calls the callback, if one is set, with the current state.
        if (lastLocation != null && ((!fromCache && state == SearchState.SUCCESS) || !PreferenceManager.getDefaultSharedPreferences(context).contains(PREF_KEY_LAST_LOC))) {
            saveLastLocation();
        }
        if (callback != null) {
            callback.onSearchComplete(lastLocation, addresses, state, fromCache);
        }
    }

    /**
     * Entry point for every delivery, with isLast true for cached fixes and false for live
     * updates. A null location counts as a failure only on live calls; a cached null just notifies
     * with the current state.
     */
    public final void handleLocation(Location location, boolean isLast) {
        if (location == null) {
            if (!isLast) {
                state = SearchState.FAILED;
            }
            notifyCallback();
            return;
        }
        if (location.getLatitude() == 0 && location.getLongitude() == 0) {
            // Ignore empty 0,0 coordinates
            return;
        }
        // When the new fix is not better, lastLocation and its addresses are kept, but fromCache and
        // the state below are still updated from this call.
        if (lastLocation == null || isBetterLocation(lastLocation, location)) {
            // A new best fix invalidates the addresses found for the old one.
            lastLocation = location;
            addresses = null;
        }
        // Example: with wantAddress true, a new best fix has just cleared addresses, so the
        // background task runs. With requireAltitude alone, the task runs only when the kept fix
        // has no altitude.
        boolean needsElevationData = (wantAddress && addresses == null) || (requireAltitude && !lastLocation.hasAltitude());
        // fromCache mirrors isLast: true for a cached or last known location, false for a live
        // update, and only a live update moves the state to SUCCESS.
        fromCache = isLast;
        dialogShown = false;
        // Without a network the lookup is skipped, and the callback gets the fix at once without
        // addresses or looked-up altitude.
        if (needsElevationData && CountryUtils.isNetworkAvailable(context)) {
            startElevationTask();
        } else {
            if (!fromCache) {
                state = SearchState.SUCCESS;
            }
            notifyCallback();
        }
    }

    /**
     * Joins locality, sub-locality, admin area and country code with single spaces, skipping
     * nulls; the country code falls back to the default locale's country. Example: locality
     * Springfield, no sub-locality, admin area IL and country code US give "Springfield IL US".
     */
    public static String formatAddress(Address address) {
        //Currently just worldwide address formatting
        String fmt = "";
        String city = address.getLocality();
        String subLocality = address.getSubLocality();
        String country = address.getCountryCode();
        String adminArea = address.getAdminArea();
        if (country == null) {
            country = Locale.getDefault().getCountry();
        }
        if (city != null) fmt += city;
        if (subLocality != null) {
            if (fmt.length() > 0) fmt += " ";
            fmt += subLocality;
        }
        if (adminArea != null) {
            if (fmt.length() > 0) fmt += " ";
            fmt += adminArea;
        }
        if (country != null) {
            if (fmt.length() > 0) fmt += " ";
            fmt += country;
        }
        return fmt.length() == 0 ? null : fmt;
    }

    /**
     * Convenience wrapper that passes the location's coordinates to geocode.
     */
    public static List<Address> geocodeLocation(Context context, Location location, boolean postalRequired) {
        return geocode(context, location.getLatitude(), location.getLongitude(), postalRequired);
    }


    /**
     * Reverse geocodes up to 10 addresses. With postalRequired, only addresses that have a postal
     * code are kept. Both paths return null rather than an empty list, and an IOException also
     * gives null.
     */
    public static List<Address> geocode(Context context, double latitude, double longitude, boolean postalRequired) {
        List<Address> addresses = null;
        try {
            Geocoder geocoder = new Geocoder(context);
            addresses = geocoder.getFromLocation(latitude, longitude, 10);
            if (postalRequired) {
                //Filter query for postal code
                List<Address> fullAddresses = new ArrayList<>();
                if (addresses != null) {
                    for (Address address : addresses) {
                        if (address.getPostalCode() != null) {
                            fullAddresses.add(address);
                        }
                    }
                }
                if (fullAddresses.size() > 0) {
                    return fullAddresses;
                }
                return null;
            }
        } catch (IOException e) {
            ErrorLogger.logException(e);
            return null;
        }
        return addresses == null || addresses.size() == 0 ? null : addresses;
    }
}
