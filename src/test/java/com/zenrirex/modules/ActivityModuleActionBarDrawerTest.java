/*
 * Checks ActivityModuleActionBarDrawer on an activity with a start drawer. The title follows the
 * current fragment, shows the module's default title while the drawer is open, and back closes the
 * drawer before it leaves a screen. DrawerActivity builds its layout in code and puts a
 * TitledFragment in the content, and settle() advances the drawer's slide between steps. A last
 * test covers ActivityModuleActionBar when a fragment has no title.
 */
package com.zenrirex.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.drawerlayout.widget.DrawerLayout;

import app.navigation.BaseActivity;
import com.zenrirex.app.modular.ModularActivity;
import com.zenrirex.app.managed.CustomManagedFragment;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActivityModuleActionBarDrawerTest {

    public static class TitledFragment extends CustomManagedFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The fragment asks for an options menu, so the activity prepares one while the
            // fragment is shown.
            setHasOptionsMenu(true);
        }

        @Override
        protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return new TextView(inflater.getContext());
        }

        @Override
        public String getTitle(Context context) {
            // The title comes from the "title" argument, which may be null.
            return getArguments().getString("title");
        }

        @NonNull
        @Override
        public String getTrackingName() {
            return "Titled";
        }

        /**
         * Builds a TitledFragment whose title is the given string, stored under "title".
         */
        static TitledFragment titled(String title) {
            Bundle args = new Bundle();
            args.putString("title", title);
            TitledFragment fragment = new TitledFragment();
            fragment.setArguments(args);
            return fragment;
        }
    }

    public static class DrawerActivity extends BaseActivity {
        DrawerLayout drawerLayout;
        ActivityModuleActionBarDrawer drawerModule;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            drawerLayout = new DrawerLayout(this);
            FrameLayout content = new FrameLayout(this);
            content.setId(View.generateViewId());
            // The content view fills the layout and holds the fragments; its generated id is the
            // container id.
            drawerLayout.addView(content, new DrawerLayout.LayoutParams(-1, -1));
            // A 200-pixel TextView at the start edge serves as the drawer.
            drawerLayout.addView(new TextView(this), new DrawerLayout.LayoutParams(200, -1, Gravity.START));
            setContentView(drawerLayout);
            setContainerId(content.getId());
            // "Home" is the module's default title, shown while the drawer is open and when the
            // fragment's title is null.
            drawerModule = new ActivityModuleActionBarDrawer(this, drawerLayout, null, "Home");
            performTransition(content.getId(), TitledFragment.titled("First"), null);
        }

        @NonNull
        @Override
        public String getScreenName() {
            return "Drawer";
        }
    }

    /** Robolectric draws no frames, so the drawer's slide is stepped here as drawing would step it. */
    private static void settle(DrawerActivity activity) {
        // 100 steps of 16 ms move the clock 1.6 seconds, one frame at a time, and calling
        // computeScroll after each step lets the drawer's slide advance.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            activity.drawerLayout.computeScroll();
        }
        // Runs whatever the slide posted once it ended.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void drawerOpensClosesOnBackAndTitleFollowsTheFragment() {
        DrawerActivity activity = Robolectric.buildActivity(DrawerActivity.class).setup().get();
        settle(activity);
        assertEquals("First", activity.getTitle().toString());

        activity.drawerModule.openDrawerSafely(Gravity.START);
        settle(activity);
        assertTrue(activity.drawerLayout.isDrawerOpen(Gravity.START));
        // While the drawer is open, the title switches to the module's default.
        assertEquals("Home", activity.getTitle().toString());

        // back closes the drawer first and leaves the screen as it was
        activity.onBackPressed();
        // The drawer must be fully closed before the checks below.
        settle(activity);
        assertFalse(activity.drawerLayout.isDrawerOpen(Gravity.START));
        assertFalse(activity.isFinishing());
        assertEquals("First", activity.getTitle().toString());

        // Going forward to a second titled screen; the title follows it.
        activity.getCurrentFragment().transitionForward(TitledFragment.titled("Second"));
        settle(activity);
        assertEquals("Second", activity.getTitle().toString());

        activity.onBackPressed();
        settle(activity);
        // With the drawer closed, back goes to the previous fragment, and its title returns.
        assertEquals("First", activity.getTitle().toString());
    }

    @Test
    public void theActionBarModuleWithoutADefaultTitleKeepsTheTitle() {
        DrawerActivity activity = Robolectric.buildActivity(DrawerActivity.class).setup().get();
        activity.getCurrentFragment().transitionForward(TitledFragment.titled(null));
        settle(activity);
        // A null title leaves the default Home in place.
        assertEquals("Home", activity.getTitle().toString());

        // the module is built with no activity; a subclass hands it one
        new ActivityModuleActionBar() {
            @Override
            public ModularActivity getActivity() {
                return activity;
            }
        }.onPrepareOptionsMenu(null);
        // This module was given no default title, so preparing the menu, even with a null Menu,
        // leaves Home untouched.
        assertEquals("Home", activity.getTitle().toString());
    }
}
