/*
 * Keeps the action bar in step with the activity's current fragment each time the options menu is
 * prepared: it sets the title and subtitle and decides whether the up button shows. A press on the
 * home item is passed to the activity's onSupportNavigateUp.
 */
package com.zenrirex.modules;

import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;

import app.navigation.BaseActivity;
import app.navigation.BaseFragment;

import com.zenrirex.app.modular.ActivityModule;

public class ActivityModuleActionBar extends ActivityModule {

    private int defaultTitleRes;
    private String defaultTitle;

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Variables.
        BaseActivity activity = (BaseActivity) getActivity();
        if (activity == null) {
            return;
        }

        // Get the action bar.
        ActionBar actionBar = activity.getSupportActionBar();

        // Get the current fragment.
        BaseFragment currentFragment = activity.getCurrentFragment();

        // Determine the title and subtitle.
        boolean showUpEnabled, titleSet = false, subtitleSet = false;
        // With no fragment, or a detached one, the up button is hidden and the title falls back to
        // the defaults below.
        if (currentFragment == null || currentFragment.isDetached()) {
            showUpEnabled = false;
        } else {
            String title = currentFragment.getTitle(activity);
            if (title != null) {
                activity.setTitle(title);
                titleSet = true;
            }

            title = currentFragment.getSubtitle(activity);
            // The subtitle needs an action bar, but the title can still be set without one.
            if (title != null && actionBar != null) {
                actionBar.setSubtitle(title);
                subtitleSet = true;
            }

            showUpEnabled = currentFragment.hasBackStack();
        }

        // Set default title if it isn't already set.
        if (!titleSet) {
            if (defaultTitle != null) {
                activity.setTitle(defaultTitle);
            } else if (defaultTitleRes != 0) {
                activity.setTitle(defaultTitleRes);
            }
        }

        // Configure the title and subtitle.
        if (actionBar == null) {
            return;
        }
        // Clears any subtitle left over from a previous fragment whose getSubtitle returned a
        // value.
        if (!subtitleSet) {
            actionBar.setSubtitle(null);
        }

        // Setup up button.
        if (showUpEnabled) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        } else {
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setHomeButtonEnabled(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        BaseActivity activity = (BaseActivity) getActivity();
        // Home is handled only while an activity is attached. Otherwise the base class decides.
        if (item.getItemId() == android.R.id.home && activity != null) {
            activity.onSupportNavigateUp();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    protected ActivityModuleActionBar() {
        super(null);
    }
}
