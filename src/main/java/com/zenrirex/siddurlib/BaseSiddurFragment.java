/*
 * Gives its subclasses the hosting activity as a FragmentHost and that host's
 * ActivityModuleSiddurLib. It forwards restore, menu inflation, menu selection, resume and pause
 * to the module whenever the host returns one. The activity reference is cached in onAttach and
 * filled in on demand by getFragmentHost and getModule if it is still null. The module's onResume
 * runs after the base onResume, while its onPause runs before the base onPause.
 */
package com.zenrirex.siddurlib;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import app.navigation.BaseActivity;
import app.util.DialogUtils;
import app.util.ErrorLogger;
import com.zenrirex.app.managed.CustomManagedFragment;

/**
 * A base class for fragments with some conveniences for access the activity as a {@link FragmentHost}
 */
public abstract class BaseSiddurFragment extends CustomManagedFragment {

    /**
     * Cached host. The casts in this class require the activity to be a BaseActivity that also
     * implements FragmentHost, or they throw ClassCastException.
     */
    protected BaseActivity activity;

    @Override
    protected void onRestoreFragment(Bundle savedInstanceState, TransitionFlags flags) {
        super.onRestoreFragment(savedInstanceState, flags);

        if (getModule() != null) {
            getModule().onModuleCreate(this, savedInstanceState, flags);
        }
    }

    /**
     * Returns null while the fragment is not attached, so callers outside attached lifecycle
     * callbacks must check for null.
     */
    protected FragmentHost getFragmentHost() {
        if (activity == null)
            activity = (BaseActivity) getActivity();

        if (activity != null)
            return ((FragmentHost) activity);
        else
            return null;
    }

    /**
     * Resolves the module again on each call; callers invoke it twice and so check for null before
     * using it.
     */
    protected ActivityModuleSiddurLib getModule(){

        if(activity == null)
            activity = (BaseActivity)getActivity();

        if(activity != null)
            return ((FragmentHost)activity).getModule();

        return null;

    }

    @Override public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = (BaseActivity) getActivity();
        setHasOptionsMenu(true);
        setBackEnabled(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        if (getModule() != null) {
            getModule().onInflateMenu(this, menu, inflater);
        }
    }

    @Override public void onResume() {
        super.onResume();

        if (getModule() != null)
            getModule().onResume(this);
    }

    @Override public void onPause() {
        if (getModule() != null)
            getModule().onPause(this);

        super.onPause();
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        // Because of short-circuit evaluation, the module gets the first chance at the item;
        // returning true stops the base handling.
        if (getModule() != null
                && getModule().onMenuItemSelected(this, item))
            return true;

        return super.onOptionsItemSelected(item);
    }

    @Override public void onStart() {
        // Any exception from the base onStart is logged and not rethrown, so the dialog hook below
        // still runs.
        try {
            super.onStart();
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }

        if (activity != null)
            DialogUtils.onActivityStart(activity);
    }

}
