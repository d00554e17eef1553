package app.navigation;

import android.app.Application;

import app.preferences.IntPreference;

/**
 * Base Android application class.
 *
 * <br/><br/>
 * Extend this class in your project and override the {@see shouldUpgrade(int, int)}
 * method to decide whether the stored version should be updated.
 */
public class BaseApplication extends Application {
    private final IntPreference versionStore = new IntPreference("PREF_KEY_RB_APP_VERSION");

    private void checkVersion() {
        int currentVersion = versionStore.getValue(this);
        int newVersionCode = AppInfo.versionCode;

        if (currentVersion != newVersionCode && shouldUpgrade(currentVersion, newVersionCode)) {
            updateStoredVersion();
        }
    }

    /**
     * Stores the current version code.
     */
    protected void updateStoredVersion() {
        final int newVersionCode = AppInfo.versionCode;
        versionStore.save(this, newVersionCode);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AppInfo.init(this);
        checkVersion();
    }

    /**
     * Override this method to specify your custom handling for application
     * upgrades.
     */
    public boolean shouldUpgrade(int oldVersion, int newVersion) {
        return true;
    }
}
