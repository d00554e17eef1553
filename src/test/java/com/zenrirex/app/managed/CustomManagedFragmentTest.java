/*
 * Checks how CustomManagedFragment moves forward and back inside a ContainerActivity, and how its
 * back record survives parcelling. HostActivity puts a First in the container on creation. Each
 * test then moves forward, by transitionForward or by performTransition with
 * FragmentTransitionOptions, presses back and checks which fragment instance is current. idle()
 * follows each step because fragment transactions take effect only once the main looper runs.
 */
package com.zenrirex.app.managed;

import static app.testing.MainLooper.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.os.Parcel;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;

import app.navigation.ContainerActivity;
import app.navigation.FragmentTransitionOptions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CustomManagedFragmentTest {

    /**
     * Smallest concrete fragment: a bare TextView as content and its own tracking name.
     */
    public static class First extends CustomManagedFragment {
        @Override
        protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return new TextView(inflater.getContext());
        }

        @NonNull
        @Override
        public String getTrackingName() {
            return "First";
        }
    }

    /**
     * Same content as First; the separate class lets the tests tell the two screens apart.
     */
    public static class Second extends First {
        @NonNull
        @Override
        public String getTrackingName() {
            return "Second";
        }
    }

    public static class HostActivity extends ContainerActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Puts a First in the container during creation, so each test starts with it current.
            transitionTo(getContainerId(), First.class, null);
        }
    }

    @Test
    public void forwardKeepsTheFirstAndBackBringsItBack() {
        HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        idle();
        First first = (First) activity.getCurrentFragment();

        Second second = new Second();
        // Going forward keeps first detached rather than removed, and second records First's class
        // name as the place back leads to.
        first.transitionForward(second);
        idle();
        assertSame(second, activity.getCurrentFragment());
        assertTrue(first.isDetached());
        assertEquals(First.class.getName(), second.getBackClassName());

        // Back reattaches the very same First instance and removes second; the activity does not
        // finish while a screen is behind.
        activity.onBackPressed();
        idle();
        assertSame(first, activity.getCurrentFragment());
        assertFalse(first.isDetached());
        assertFalse(second.isAdded());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void theBackRecordOfTheOptionsBringsItsScreenBack() {
        HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        idle();
        First first = (First) activity.getCurrentFragment();

        Bundle args = new Bundle();
        args.putString("k", "v");
        // The record names First by class and carries args, so back must build a fresh First from
        // them instead of reusing the one that was on screen.
        FragmentTransitionOptions options = new FragmentTransitionOptions().setRecordWithBundle(First.class.getName(), args);
        activity.performTransition(activity.getContainerId(), new Second(), options);
        idle();
        assertTrue(activity.getCurrentFragment() instanceof Second);

        activity.onBackPressed();
        idle();
        First back = (First) activity.getCurrentFragment();
        assertEquals(First.class, back.getClass());
        // A new instance, holding the record's "v" under "k" in its arguments.
        assertNotSame(first, back);
        assertEquals("v", back.getArguments().getString("k"));
    }

    @Test
    public void aParcelledBackRecordKeepsTheRecordBehindIt() {
        HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        idle();
        First first = (First) activity.getCurrentFragment();
        Second second = new Second();
        first.transitionForward(second);
        idle();
        Second third = new Second();
        // A chain of three screens: third's record leads to second, whose own back class is First.
        second.transitionForward(third);
        idle();

        // as the back record is saved with the screen's state and read again after the process
        // is recreated
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(third.backRecord, 0);
        // Writing leaves the position at the end, so it is reset before reading.
        parcel.setDataPosition(0);
        ManagedRBFragmentRecord restored = parcel.readParcelable(ManagedRBFragmentRecord.class.getClassLoader());
        parcel.recycle();

        // The restored record rebuilds the second screen, which still knows First is behind it, so
        // the nested back information came through the parcel.
        assertEquals(First.class.getName(), restored.getOrCreateFragment().getBackClassName());
    }
}
