/*
 * Wires device location lookup, an optional Facebook module and the API base URL into an activity,
 * and tracks the user's saved location record. The constructor configures the location helper and
 * registers itself as its callback and request modifier, then reads the saved location id from
 * default shared preferences and loads that row from the location content provider. When a search
 * completes and the saved location is absent or marked auto, every attached BaseFragment that is
 * not detached is reset before the outside listener is told. setLocationId stores a new id and
 * reloads; onDestroy clears the helper callback.
 */
package com.zenrirex.siddurlib;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Address;
import android.location.Location;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.LifecycleOwner;

import com.google.android.gms.location.LocationRequest;
import com.zenrirex.app.managed.CustomManagedFragment;
import com.zenrirex.app.modular.LifecycleActivityModule;
import com.zenrirex.location.ActivityModuleLocation;
import com.zenrirex.location.LocationHelper;
import com.zenrirex.location.LocationRecord;
import com.zenrirex.modules.ActivityModuleFacebook;
import com.zenrirex.siddurlib.db.DbUris;
import com.zenrirex.siddurlib.sync.SiddurApi;
import app.navigation.BaseActivity;
import app.navigation.BaseFragment;
import app.model.BaseModel;
import app.util.CursorUtils;

import java.util.List;

public class ActivityModuleSiddurLib extends LifecycleActivityModule
        implements LocationHelper.SearchCallback, LocationHelper.RequestModifier {
    private final ActivityModuleLocation locationModule;
    private final ActivityModuleFacebook facebookModule;
    /**
     * Picks the priority that modify puts on each location request the helper builds.
     */
    private boolean highAccuracy;
    /**
     * Row loaded by loadLocation; null when no provider row matches the saved id.
     */
    private LocationRecord currentLocation;
    /**
     * Passed with the permission request so the activity can match the permission result to it.
     */
    private final int requestCode;
    /**
     * May be null; when set it receives every search result after dependent fragments are reset.
     */
    private final LocationHelper.SearchCallback listener;

    public ActivityModuleSiddurLib(BaseActivity activity, Bundle savedInstanceState, String baseUrl, boolean useUserLocation, boolean highAccuracy, boolean continuous, int requestPermissionsCode, String facebookAppId, LocationHelper.SearchCallback listener){
        super(activity);


        this.requestCode = requestPermissionsCode;
        this.listener = listener;
        this.highAccuracy = highAccuracy;

        locationModule = new ActivityModuleLocation(activity);
        LocationHelper locationHelper = locationModule.getHelper();
        // useUserLocation turns address lookup on, and continuous is what makes the helper require
        // altitude.
        locationHelper.setWantAddress(useUserLocation);
        locationHelper.setRequireAltitude(continuous);
        locationHelper.setCallback(this);

        // A null or empty app id leaves facebookModule null, so callers of getFacebookModule must
        // handle null.
        if(!TextUtils.isEmpty(facebookAppId)) {
            facebookModule = new ActivityModuleFacebook(activity, savedInstanceState, facebookAppId);
        }else{
            facebookModule = null;
        }

        // A null base URL leaves whatever SiddurApi already holds.
        if(baseUrl != null) {
            SiddurApi.setBaseUrl(baseUrl);
        }

        loadLocation();

    }

    /**
     * True when no location is saved or the saved one is automatic, meaning the device position
     * must be used.
     */
    private boolean needsLocationRefresh(){
        return (currentLocation == null || currentLocation.isAuto);
    }

    @Override
    public LocationRequest modify(LocationRequest old) {
        if(highAccuracy){
            old.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        }else{
            old.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        }
        return old;
    }

    @Override
    public void onSearchComplete(Location location, List<Address> addresses, LocationHelper.SearchState locationState, boolean fromCache) {
        // reset the state of attached fragments that depend on the location
        if(needsLocationRefresh()) {
            if (getActivity() != null) {
                List<Fragment> fragments = getActivity().getSupportFragmentManager().getFragments();
                if (fragments != null) {
                    for (Fragment fragment : fragments) {
                        // Detached fragments are skipped; onResetState lets each attached one
                        // recompute from the new position.
                        if (fragment instanceof BaseFragment && !fragment.isDetached()) {
                            ((BaseFragment) fragment).onResetState();
                        }
                    }
                }
            }
        }

        if(listener != null) listener.onSearchComplete(location, addresses, locationState, fromCache);
    }

    public void requestLocation(){
        if(getActivity() != null) {
            getLocationController().requestLocationPermission(getActivity(), requestCode);
        }
    }


    /**
     * Always builds a fresh record from the helper's state, preferring the activity as context and
     * falling back to the module context.
     */
    public LocationRecord newLocation(){
        Context context = getActivity();
        if(context == null) context = getContext();

        return new LocationRecord(context, locationModule.getHelper());
    }

    public LocationRecord getCurrentLocation(){
        return getLocation(false);
    }

    /**
     * With forceNew false and a manual saved location this returns that same stored instance;
     * otherwise it returns a new record built from the helper.
     */
    public LocationRecord getLocation(boolean forceNew){
        if(forceNew || needsLocationRefresh()) {
            Context context = getActivity();
            if (context == null) context = getContext();

            return new LocationRecord(context, locationModule.getHelper());
        }else{
            return currentLocation;
        }
    }

    public ActivityModuleFacebook getFacebookModule(){
        return this.facebookModule;
    }

    public List<Address> getAddresses() {
        return getLocationController().getAddresses();
    }

    public void onLocationChanged2(LocationRecord location){

    }

    public LocationHelper getLocationController(){
        return locationModule.getHelper();
    }

    public LocationHelper.SearchState getLocationResult(){
        return getLocationController().getState();
    }

    /**
     * Results arrive later through onSearchComplete, not from this call.
     */
    public void updateLocation(){
        getLocationController().restartSearch();
    }

    @Override
    public void onDestroy(@NonNull LifecycleOwner owner) {
        getLocationController().setCallback(null);
        super.onDestroy(owner);
    }

    public void setLocationId(int newId){
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        // apply writes to disk in the background, but the in-memory preferences already hold the
        // new id when loadLocation reads it next.
        preferences.edit().putInt("PREF_KEY_LOCID", newId).apply();
        loadLocation();
    }

    void loadLocation(){
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        // A missing key yields 0, which is queried like any id; no matching row leaves
        // currentLocation null.
        int currentLocationId = preferences.getInt("PREF_KEY_LOCID", 0);
        // Cleared first so an empty or failed query cannot leave a stale location behind.
        currentLocation = null;

        Cursor cursor = getContext().getContentResolver().query(DbUris.rb_location.getUri(), null, "_id = ?", new String[]{Integer.toString(currentLocationId)}, null);
        if(cursor != null && cursor.moveToFirst()){
            currentLocation = BaseModel.fromCursor(LocationRecord.class, cursor);
        }
        CursorUtils.closeQuietly(cursor);
    }

    /**
     * Per-fragment hooks with empty defaults for subclasses to override.
     */
    protected void onModuleCreate(BaseSiddurFragment frag, Bundle inState, CustomManagedFragment.TransitionFlags flags){
    }

    public void onInflateMenu(BaseSiddurFragment frag, Menu menu, MenuInflater inflater){

    }

    /**
     * Returning false leaves the menu item unhandled by this module.
     */
    public boolean onMenuItemSelected(BaseSiddurFragment frag, MenuItem item){
        return false;
    }

    public void onResume(BaseSiddurFragment frag){

    }

    public void onPause(BaseSiddurFragment frag){

    }
}
