package com.zenrirex.siddurlib;

import static app.testing.MainLooper.idle;
import static app.testing.MainLooper.waitFor;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.zenrirex.siddurlib.sync.SiddurApi;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.StandInServer;

/**
 * Runs the library's screens in SiddurHostActivity with the siddur web service of the stand-in
 * server, started in-process, and the account steps the tests share.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SiddurServiceTestBase {
    protected StandInServer server;
    protected SiddurHostActivity activity;

    @Before
    public void startServer() throws Exception {
        server = StandInServer.start(0);
        activity = SiddurHostActivity.start(server.getSiddurUrl());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected void type(int fieldId, String text) {
        ((EditText) activity.findViewById(fieldId)).setText(text);
    }

    /** Opens the sign-in screen as the push reminders do for a device that is not signed in. */
    protected void openSignIn() {
        activity.show(new ZmanimPushListFragment());
        assertTrue(activity.getCurrentFragment() instanceof SignInFragment);
    }

    /** Creates the account through the sign-in screen's create-account link, which signs it in. */
    protected void createAccount(String email, String password) {
        openSignIn();
        activity.findViewById(R.id.btn_createAccount).performClick();
        idle();
        type(R.id.editTextEmail, email);
        type(R.id.editTextPassword, password);
        type(R.id.editTextVerifyPassword, password);
        activity.findViewById(R.id.btn_finish).performClick();
        waitFor(() -> SiddurApi.getToken(activity) != null);
    }
}
