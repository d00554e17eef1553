/*
 * Manages a DrawerLayout through an ActionBarDrawerToggle. It finds which drawer gravities exist,
 * applies shadows and lock modes, and switches the home button between the drawer indicator and an
 * up arrow depending on the current fragment's back stack. setup, called from the constructor,
 * creates the handler, the toggle and the drawer flags that every other method uses. Open and
 * close events post an options-menu invalidation so that onPrepareOptionsMenu recomputes the title
 * and lock modes, and they also notify the listener if one is set. A back press closes any open
 * drawer first.
 */
package com.zenrirex.modules;

import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.core.view.ViewCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.lifecycle.LifecycleOwner;

import app.navigation.BaseActivity;
import app.navigation.BaseFragment;
import app.util.ErrorLogger;

import com.zenrirex.app.modular.ActivityModule;

@SuppressLint("RtlHardcoded")
public class ActivityModuleActionBarDrawer extends ActivityModule {

    private Handler handler;
    private DrawerLayout drawerLayout;
    private Integer defaultTitleRes = null;
    private String defaultTitle;
    /**
     * Left and right are probed only when neither a start nor an end drawer exists. closeRequested
     * is set by requestCloseDrawers and cleared once a close finishes; while it is set,
     * onConfigurationChanged issues the close again.
     */
    private boolean hasStartDrawer, hasEndDrawer, hasLeftDrawer, hasRightDrawer, isRtl, closeRequested;
    /**
     * A null value means no drawer shadow is applied.
     */
    private Integer shadowResId;

    public interface DrawerStateListener {
        void onDrawerClosed(View drawerView);
        void onDrawerOpened(View drawerView);
    }
    private DrawerStateListener listener;

    /**
     * In RTL layouts the indicator does not animate with the slide. refreshIndicator redraws it in
     * its closed state instead.
     */
    private class DrawerToggle extends ActionBarDrawerToggle {

        public DrawerToggle(BaseActivity activity, DrawerLayout layout, int openDrawerContentDescRes, int closeDrawerContentDescRes) {
            super(activity, layout, openDrawerContentDescRes, closeDrawerContentDescRes);
        }

        public void refreshIndicator() {
            if (isRtl) {
                // Calling super directly with offset 0 skips the RTL check in the override below
                // and draws the indicator as closed.
                super.onDrawerSlide(null, 0);
            }
        }

        @Override
        public void onDrawerClosed(final View drawerView) {
            // The invalidation is posted, so it runs after the drawer callback returns rather than
            // inside it.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The close has finished, so no pending close remains to replay after a
                    // configuration change.
                    closeRequested = false;
                    if (getActivity() != null) {
                        getActivity().supportInvalidateOptionsMenu();
                    }
                }
            });
            if (listener != null) {
                listener.onDrawerClosed(drawerView);
            }
        }

        @Override
        public void onDrawerOpened(final View drawerView) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() != null) {
                        getActivity().supportInvalidateOptionsMenu();
                    }
                }
            });
            if (listener != null) {
                listener.onDrawerOpened(drawerView);
            }
        }

        @Override
        public void onDrawerSlide(View drawerView, float slideOffset) {
            if (!isRtl) {
                super.onDrawerSlide(drawerView, slideOffset);
            }
        }
    }
    private DrawerToggle toggle;

    public ActivityModuleActionBarDrawer(BaseActivity activity, DrawerLayout layout, Integer shadowResId, String defaultTitle) {
        super(activity);
        this.defaultTitle = defaultTitle;
        setup(activity, layout, shadowResId);
    }

    /**
     * In LTR the shadow goes on the start drawer and in RTL on the end drawer. A left drawer
     * always gets it, and a right drawer never does here.
     */
    private void updateDrawerShadow() {
        if (shadowResId != null) {
            if (!isRtl) {
                if (hasStartDrawer) {
                    drawerLayout.setDrawerShadow(shadowResId, Gravity.START);
                }
            } else {
                if (hasEndDrawer) {
                    drawerLayout.setDrawerShadow(shadowResId, Gravity.END);
                }
            }
            if (hasLeftDrawer) {
                drawerLayout.setDrawerShadow(shadowResId, Gravity.LEFT);
            }
        }
        // This runs even with no shadow resource, so the indicator is refreshed after the RTL flag
        // changes.
        toggle.refreshIndicator();
    }

    /**
     * Gravity is compared exactly, so START does not match a child declared as LEFT. Returns the
     * first matching child, or null. Each child's layout params are cast to
     * DrawerLayout.LayoutParams.
     */
    public static View findDrawerByGravity(DrawerLayout drawerLayout, int gravity) {
        int childCount = drawerLayout.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = drawerLayout.getChildAt(i);
            final DrawerLayout.LayoutParams lp = (DrawerLayout.LayoutParams) child.getLayoutParams();
            if (lp.gravity == gravity) {
                return child;
            }
        }
        return null;
    }

    private boolean isAnyDrawerOpen() {
        // Only gravities found by setup are queried.
        return (hasStartDrawer && drawerLayout.isDrawerOpen(Gravity.START)) ||
            (hasEndDrawer && drawerLayout.isDrawerOpen(Gravity.END)) ||
            (hasLeftDrawer && drawerLayout.isDrawerOpen(Gravity.LEFT)) ||
            (hasRightDrawer && drawerLayout.isDrawerOpen(Gravity.RIGHT));
    }

    @Override
    public boolean onBackPressed() {
        // Returning true tells the caller the back press was consumed. false lets normal back
        // handling run.
        if (isAnyDrawerOpen()) {
            drawerLayout.closeDrawers();
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        toggle.onConfigurationChanged(newConfig);

        // Detect RTL layout.
        isRtl = ViewCompat.getLayoutDirection(drawerLayout) == ViewCompat.LAYOUT_DIRECTION_RTL;

        // Update the drawer shadow using RTL if needed.
        updateDrawerShadow();

        // If we have a close request fire it after the animation is done.
        if (closeRequested) {
            // Posted so that the close runs after the configuration change has been applied.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    requestCloseDrawers();
                }
            });
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Variables.
        BaseActivity activity = (BaseActivity) getActivity();
        if (activity == null) {
            return;
        }

        // Get the action bar.
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar == null) {
            return;
        }

        // Get the current fragment.
        BaseFragment currentFragment = activity.getCurrentFragment();

        // Determine the title and subtitle.
        boolean showUpEnabled, titleSet = false, subtitleSet = false;
        if (currentFragment == null || currentFragment.isDetached()) {
            showUpEnabled = false;
        } else {
            // Should the menu button be shown instead of the back arrow?
            boolean menuButtonOverride = currentFragment.getArguments() != null
                && currentFragment.getArguments().getBoolean("ARG_KEY_SHOW_MENU_BUTTON_OVERRIDE");

            // Update title and subtitle.
            String title = currentFragment.getTitle(activity);
            if (title != null) {
                activity.setTitle(title);
                titleSet = true;
            }

            title = currentFragment.getSubtitle(activity);
            if (title != null) {
                actionBar.setSubtitle(title);
                subtitleSet = true;
            }

            showUpEnabled = !menuButtonOverride && currentFragment.hasBackStack();
        }

        // Set default title if it isn't already set.
        if (!titleSet || isAnyDrawerOpen()) {
            if (defaultTitleRes != null) {
                activity.setTitle(defaultTitleRes);
            } else if (defaultTitle != null) {
                activity.setTitle(defaultTitle);
            }
        }
        if (!subtitleSet) {
            actionBar.setSubtitle(null);
        }

        // Handle drawer lock mode.
        boolean drawerEnabled = false;
        // isDrawerEnabled lets subclasses lock individual drawers closed. Example: a start drawer
        // that is disabled, on a fragment with no back stack, leaves drawerEnabled false, so the
        // home button is hidden.
        if (hasStartDrawer) {

            // Update lock mode.
            if (isDrawerEnabled(Gravity.START)) {
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, Gravity.START);
                drawerEnabled = true;
            } else {
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.START);
            }
        }
        if (hasEndDrawer) {

            // Update lock mode.
            if (isDrawerEnabled(Gravity.END)) {
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, Gravity.END);
                drawerEnabled = true;
            } else {
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.END);
            }
        }

        if (hasLeftDrawer) {
            // Unlock this drawer, or lock it closed if disabled.
            if (isDrawerEnabled(Gravity.LEFT)) {
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, Gravity.LEFT);
                drawerEnabled = true;
            } else {
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.LEFT);
            }
        }

        if (hasRightDrawer) {
            // Unlock this drawer, or lock it closed if disabled.
            if (isDrawerEnabled(Gravity.RIGHT)) {
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, Gravity.RIGHT);
                drawerEnabled = true;
            } else {
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.RIGHT);
            }
        }

        // Update the home button.
        if (showUpEnabled || drawerEnabled) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        } else {
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setHomeButtonEnabled(false);
        }

        // Update indicator.
        if (showUpEnabled) {
            toggle.setDrawerIndicatorEnabled(false);
        } else {
            toggle.setDrawerIndicatorEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Variables.
        BaseActivity activity = (BaseActivity) getActivity();
        if (activity == null) {
            return false;
        }

        // Give the toggle an opportunity to handle the click.
        if (toggle.onOptionsItemSelected(item)) {
            return true;
        }

        // Handle item selected.
        if (item.getItemId() == android.R.id.home) {
            // Drawers close before navigating up. Any other item also closes the drawers, then
            // returns false so that other handlers can act on it.
            requestCloseDrawers();
            activity.onSupportNavigateUp();
            return true;
        } else {
            requestCloseDrawers();
            return false;
        }
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Matches the indicator to the drawer's actual open state once the activity state has been
        // restored.
        toggle.syncState();
    }

    @Override
    public void onDestroy(@NonNull LifecycleOwner owner) {
        // Drops pending posted runnables so that none of them touch the activity after it is
        // destroyed.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy(owner);
    }

    /**
     * Always true here. Subclasses can override it per gravity to lock a drawer closed in
     * onPrepareOptionsMenu.
     */
    protected boolean isDrawerEnabled(int gravity) {
        return true;
    }

    public void requestCloseDrawers() {
        // The flag is set before closing, so a close interrupted by a configuration change is
        // retried there.
        closeRequested = true;
        drawerLayout.closeDrawers();
    }

    public void closeDrawerSafely(int drawerGravity) {
        // Exceptions from DrawerLayout, such as when no drawer has that gravity, are logged
        // instead of thrown.
        try {
            drawerLayout.closeDrawer(drawerGravity);
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    public void setup(BaseActivity activity, DrawerLayout layout, Integer shadowResId) {
        // Variables.
        handler = new Handler();
        drawerLayout = layout;
        this.shadowResId = shadowResId;

        // Do we have drawers defined via start and end?
        hasStartDrawer = findDrawerByGravity(layout, Gravity.START) != null;
        hasEndDrawer = findDrawerByGravity(layout, Gravity.END) != null;
        if (!hasStartDrawer && !hasEndDrawer) {
            hasLeftDrawer = findDrawerByGravity(layout, Gravity.LEFT) != null;
            hasRightDrawer = findDrawerByGravity(layout, Gravity.RIGHT) != null;
        }

        // Detect RTL layout.
        isRtl = ViewCompat.getLayoutDirection(layout) == ViewCompat.LAYOUT_DIRECTION_RTL;

        // Create, save and register the drawer toggle.
        toggle = new DrawerToggle(activity, layout, 0, 0);
        // Registering the toggle as a drawer listener is what makes its overridden open, close and
        // slide callbacks fire.
        layout.addDrawerListener(toggle);
        updateDrawerShadow();
    }

    public void openDrawerSafely(int drawerGravity) {
        try {
            // Mirrors closeDrawerSafely: failures are logged and the call returns normally.
            drawerLayout.openDrawer(drawerGravity);
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }
}
