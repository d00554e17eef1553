/*
 * Checks that ActivityModuleFacebook tells its callback a login failed when the user leaves the
 * login screen and then dismisses the error dialog that follows. A small BaseActivity hosts the
 * module. The test registers the login activity so the login intent resolves, answers that intent
 * by hand, and idles the main looper after each step so posted work runs before the next check.
 */
package com.zenrirex.modules;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Looper;

import androidx.annotation.NonNull;

import app.navigation.BaseActivity;

import com.facebook.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ActivityModuleFacebookTest {

    public static class FacebookActivity extends BaseActivity {
        ActivityModuleFacebook facebook;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The module is built in onCreate, so it exists once setup() returns and gets the
            // saved state the activity receives.
            facebook = new ActivityModuleFacebook(this, savedInstanceState, "123");
        }

        @NonNull
        @Override
        public String getScreenName() {
            return "Facebook";
        }
    }

    @Test
    public void dismissingTheLoginErrorReportsTheFailure() {
        // as the app's manifest entry would give it
        Settings.setApplicationId("123");
        FacebookActivity activity = Robolectric.buildActivity(FacebookActivity.class).setup().get();
        ActivityInfo loginScreen = new ActivityInfo();
        loginScreen.name = "com.facebook.LoginActivity";
        loginScreen.packageName = activity.getPackageName();
        // Registers the login activity with the shadow package manager so an intent aimed at it
        // resolves in the test.
        shadowOf(activity.getPackageManager()).addOrUpdateActivity(loginScreen);
        // A one-element array lets the anonymous callback set a flag the test can read, since
        // captured locals must be effectively final.
        boolean[] failed = new boolean[1];
        activity.facebook.login(false, false, false, true, new ActivityModuleFacebook.LoginCallback() {
            @Override
            public void onLoginSucceeded(String token) {
            }

            @Override
            public void onLoginFailed() {
                failed[0] = true;
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        // the user leaves the login screen without logging in
        Intent login = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Answers the recorded start-for-result intent with a cancel and no data.
        shadowOf(activity).receiveResult(login, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // Cancelling the dialog is the dismissal under test, and the idle after it lets the
        // failure reach the callback before the flag is read.
        dialog.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(failed[0]);
    }
}
