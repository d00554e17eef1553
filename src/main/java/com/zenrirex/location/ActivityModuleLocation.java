/*
 * Attaches a LocationHelper to an activity's lifecycle so that location searching runs only while
 * the activity is started. Activity results and permission results are passed on to the helper,
 * and getHelper gives other code access to it.
 */
package com.zenrirex.location;

import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.lifecycle.LifecycleOwner;

import app.navigation.BaseActivity;

import com.zenrirex.app.modular.ActivityModule;

public class ActivityModuleLocation extends ActivityModule {

    private final LocationHelper helper;

    public ActivityModuleLocation(BaseActivity activity) {
        super(activity);
        helper = new LocationHelper(activity);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        helper.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Permission results go only to the helper. Unlike onActivityResult, the base class is not
        // called here.
        helper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onStart(@NonNull LifecycleOwner owner) {
        super.onStart(owner);
        helper.startSearch();
    }

    @Override
    public void onStop(@NonNull LifecycleOwner owner) {
        // The search stops before the base onStop runs, the reverse of onStart, where the search
        // starts after the base call.
        helper.stopSearch();
        super.onStop(owner);
    }

    public LocationHelper getHelper() {
        return helper;
    }
}
