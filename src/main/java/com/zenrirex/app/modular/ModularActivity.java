/*
 * Relays the activity's lifecycle, result, menu, back and configuration callbacks to each
 * registered module, in the order the modules were registered. Modules join through addModule,
 * which the ActivityModule constructor calls, and are dropped when the activity is destroyed. On
 * the way in (post-create, start, resume, results, saved state, configuration) the activity's own
 * super call runs first. On the way out (pause, stop, destroy) the modules run before super. Menu
 * item and back handling stop at the first module that reports it handled the event.
 */
package com.zenrirex.app.modular;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

/**
 * An AppCompat activity that hands its callbacks to the {@link ActivityModule}s created with it.
 */
public abstract class ModularActivity extends AppCompatActivity {
    /**
     * Holds strong references to the modules; cleared in onDestroy so the activity no longer keeps
     * them.
     */
    private final ArrayList<ActivityModule> modules = new ArrayList<>();

    /**
     * Package-private: only code in this package, such as the ActivityModule constructor, can
     * register a module.
     */
    void addModule(ActivityModule module) {
        modules.add(module);
    }

    /** Whether the activity went back itself; when false the back press goes to the system. */
    protected boolean canGoBack() {
        return false;
    }

    /** Whether the activity went up itself; when false up goes to the parent activity. */
    protected boolean canGoUp() {
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        for (ActivityModule module : modules) {
            module.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        for (ActivityModule module : modules) {
            module.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        for (ActivityModule module : modules) {
            module.onPostCreate(savedInstanceState);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        for (ActivityModule module : modules) {
            module.onStart(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        for (ActivityModule module : modules) {
            module.onResume(this);
        }
    }

    @Override
    protected void onPause() {
        // Modules run before super.onPause, the reverse of the order used in onStart and onResume.
        for (ActivityModule module : modules) {
            module.onPause(this);
        }
        super.onPause();
    }

    @Override
    protected void onStop() {
        for (ActivityModule module : modules) {
            module.onStop(this);
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        for (ActivityModule module : modules) {
            module.onDestroy(this);
        }
        // Cleared only after every module has had its onDestroy call.
        modules.clear();
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        for (ActivityModule module : modules) {
            module.onSaveInstanceState(outState);
        }
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        for (ActivityModule module : modules) {
            module.onConfigurationChanged(newConfig);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Every module may change the menu before super prepares it and supplies the return value.
        for (ActivityModule module : modules) {
            module.onPrepareOptionsMenu(menu);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        for (ActivityModule module : modules) {
            // The first module that returns true consumes the item, so later modules and super
            // never see it.
            if (module.onOptionsItemSelected(item)) return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        for (ActivityModule module : modules) {
            if (module.onBackPressed()) return;
        }
        // The system default runs only when no module handled the press and canGoBack returns
        // false, which is what it returns unless a subclass overrides it.
        if (!canGoBack()) super.onBackPressed();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Short-circuit: super.onSupportNavigateUp runs only when canGoUp returns false.
        return canGoUp() || super.onSupportNavigateUp();
    }
}
