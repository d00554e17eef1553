package com.zenrirex.app.modular;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.lifecycle.LifecycleOwner;

import java.lang.ref.WeakReference;

/**
 * A part of an activity that receives the activity's callbacks from {@link ModularActivity}.
 * Creating a module with its activity registers it there.
 */
public abstract class ActivityModule {
    private final WeakReference<ModularActivity> activity;

    protected ActivityModule(ModularActivity activity) {
        this.activity = new WeakReference<>(activity);
        if (activity != null) {
            activity.addModule(this);
        }
    }

    public ModularActivity getActivity() {
        return activity.get();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {}

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {}

    public void onStart(@NonNull LifecycleOwner owner) {}

    public void onResume(@NonNull LifecycleOwner owner) {}

    public void onPause(@NonNull LifecycleOwner owner) {}

    public void onStop(@NonNull LifecycleOwner owner) {}

    public void onDestroy(@NonNull LifecycleOwner owner) {}

    public void onPrepareOptionsMenu(Menu menu) {}

    /** Returns true when the module has handled the item. */
    public boolean onOptionsItemSelected(MenuItem item) {
        return false;
    }

    /** Returns true when the module has handled the back press. */
    public boolean onBackPressed() {
        return false;
    }

    public void onConfigurationChanged(Configuration newConfig) {}

    public void onPostCreate(Bundle savedInstanceState) {}

    public void onSaveInstanceState(Bundle outState) {}
}
