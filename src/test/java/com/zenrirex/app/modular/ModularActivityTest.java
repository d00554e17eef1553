/*
 * Checks that a LifecycleActivityModule attached to an activity receives the activity's lifecycle
 * callbacks and permission results in order. RecordingModule appends one entry per callback to
 * events. ModuleActivity creates the module during onCreate, and the test drives the activity with
 * an ActivityController and compares the whole list at the end.
 */
package com.zenrirex.app.modular;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.lifecycle.LifecycleOwner;

import app.navigation.BaseActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ModularActivityTest {

    /**
     * Each override appends a fixed string, so the list shows both which callbacks arrived and in
     * what order.
     */
    static class RecordingModule extends LifecycleActivityModule {
        final List<String> events = new ArrayList<>();

        RecordingModule(ModularActivity activity) {
            super(activity);
        }

        @Override public void onPostCreate(Bundle savedInstanceState) { events.add("postCreate"); }
        @Override public void onStart(@NonNull LifecycleOwner owner) { events.add("start"); }
        @Override public void onResume(@NonNull LifecycleOwner owner) { events.add("resume"); }
        @Override public void onPause(@NonNull LifecycleOwner owner) { events.add("pause"); }
        @Override public void onStop(@NonNull LifecycleOwner owner) { events.add("stop"); }
        @Override public void onDestroy(@NonNull LifecycleOwner owner) { events.add("destroy"); }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            // Records only the first permission and the first result, which is enough for the
            // single entry the test sends.
            events.add("permissions " + requestCode + " " + permissions[0] + " " + grantResults[0]);
        }
    }

    public static class ModuleActivity extends BaseActivity {
        RecordingModule module;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            module = new RecordingModule(this);
        }

        @NonNull
        @Override
        public String getScreenName() {
            return "Modules";
        }
    }

    @Test
    public void aModuleReceivesTheLifecycleAndPermissionResults() {
        // setup() runs the activity through create, start, postCreate and resume, which yields the
        // first three entries.
        ActivityController<ModuleActivity> controller = Robolectric.buildActivity(ModuleActivity.class).setup();
        ModuleActivity activity = controller.get();
        RecordingModule module = activity.module;

        // The result must reach the module unchanged: request code 7, the permission name, and
        // PERMISSION_GRANTED, which is 0.
        activity.onRequestPermissionsResult(7, new String[]{"android.permission.ACCESS_FINE_LOCATION"},
                new int[]{PackageManager.PERMISSION_GRANTED});
        controller.pause().stop().destroy();

        // start comes before postCreate, in the order the activity itself receives them.
        assertEquals(List.of("start", "postCreate", "resume",
                "permissions 7 android.permission.ACCESS_FINE_LOCATION 0", "pause", "stop", "destroy"), module.events);
        assertTrue(activity.isDestroyed());
    }
}
