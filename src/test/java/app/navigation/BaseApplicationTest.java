/*
 * Starts Robolectric with two BaseApplication subclasses to check how the app version is stored
 * when the app starts. With the default upgrade rule, AppInfo's versionCode ends up in the
 * PREF_KEY_RB_APP_VERSION int preference. When shouldUpgrade returns false, that preference stays
 * at 0.
 */
package app.navigation;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import app.preferences.IntPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class BaseApplicationTest {
    private static final IntPreference VERSION = new IntPreference("PREF_KEY_RB_APP_VERSION");

    public static class UpgradingApplication extends BaseApplication {
    }

    public static class RefusingApplication extends BaseApplication {
        @Override
        public boolean shouldUpgrade(int oldVersion, int newVersion) {
            return false;
        }
    }

    @Test
    @Config(application = UpgradingApplication.class)
    public void storesTheAppVersionOnStart() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("com.lorlazo.app13467", AppInfo.packageName);
        assertEquals(1, AppInfo.versionCode);
        // The version stored when the app started must be the one AppInfo reports.
        assertEquals(AppInfo.versionCode, VERSION.getValue(context));
    }

    @Test
    @Config(application = RefusingApplication.class)
    public void keepsTheStoredVersionWhenTheAppRefusesTheUpgrade() {
        // Robolectric gives each test fresh preferences, so 0 means nothing was written.
        assertEquals(0, VERSION.getValue(RuntimeEnvironment.getApplication()));
    }
}
