package com.zenrirex.siddurlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.TextView;

import com.zenrirex.siddurlib.sync.SiddurApi;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class AccountFragmentsTest {
    private StandInServer server;
    private SiddurServiceHostActivity activity;

    @Before
    public void startServer() throws Exception {
        server = StandInServer.start(0);
        activity = SiddurServiceHostActivity.start(server);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private void type(int fieldId, String text) {
        ((EditText) activity.findViewById(fieldId)).setText(text);
    }

    private static String latestMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** Opens the sign-in screen as the push reminders do for a device that is not signed in. */
    static void openSignIn(SiddurServiceHostActivity activity) {
        activity.show(new ZmanimPushListFragment());
        assertTrue(activity.getCurrentFragment() instanceof SignInFragment);
    }

    /** Creates the account through the sign-in screen's create-account link, which signs it in. */
    static void createAccount(SiddurServiceHostActivity activity, String email, String password) throws InterruptedException {
        openSignIn(activity);
        activity.findViewById(R.id.btn_createAccount).performClick();
        SiddurHostActivity.idle();
        ((EditText) activity.findViewById(R.id.editTextEmail)).setText(email);
        ((EditText) activity.findViewById(R.id.editTextPassword)).setText(password);
        ((EditText) activity.findViewById(R.id.editTextVerifyPassword)).setText(password);
        activity.findViewById(R.id.btn_finish).performClick();
        SiddurHostActivity.idleUntil(() -> SiddurApi.getToken(activity) != null);
    }

    private void signOut() {
        SiddurApi.saveToken(activity, null);
        SiddurUtils.setUserLoggedIn(activity, false);
    }

    private void signIn(String email, String password) throws InterruptedException {
        openSignIn(activity);
        type(R.id.editTextEmail, email);
        type(R.id.editTextPassword, password);
        activity.findViewById(R.id.btn_login).performClick();
        SiddurHostActivity.idleUntil(() -> SiddurApi.getToken(activity) != null || !activity.errors.isEmpty());
    }

    @Test
    public void createAnAccount() throws Exception {
        createAccount(activity, "dovid@example.com", "shalom123");

        assertTrue(SiddurUtils.isUserLoggedIn(activity));
        assertEquals(activity.getString(R.string.log_in_successful), latestMessage());
        assertTrue(activity.errors.isEmpty());
    }

    @Test
    public void signInWithTheAccount() throws Exception {
        createAccount(activity, "dovid@example.com", "shalom123");
        signOut();

        signIn("dovid@example.com", "shalom123");

        assertNotNull(SiddurApi.getToken(activity));
        assertTrue(SiddurUtils.isUserLoggedIn(activity));
        assertEquals(activity.getString(R.string.log_in_successful), latestMessage());
        assertTrue(activity.errors.isEmpty());
        // back to the screen the push reminders were opened from
        assertTrue(activity.getCurrentFragment() instanceof ZmanimFragment);
    }

    @Test
    public void aWrongPasswordIsRefused() throws Exception {
        createAccount(activity, "dovid@example.com", "shalom123");
        signOut();

        signIn("dovid@example.com", "wrong-password");

        assertEquals("Invalid email or password", activity.errors.get(0));
        assertNull(SiddurApi.getToken(activity));
        assertTrue(activity.getCurrentFragment() instanceof SignInFragment);
    }

    @Test
    public void forgotPasswordIsAnswered() throws Exception {
        createAccount(activity, "dovid@example.com", "shalom123");
        signOut();
        activity.show(new ForgotPasswordFragment());
        type(R.id.editTextEmail, "dovid@example.com");
        type(R.id.editTextConfirmEmail, "dovid@example.com");

        activity.findViewById(R.id.btn_resetMyPassword).performClick();
        SiddurHostActivity.idleUntil(() -> !server.getSiddur().getPasswordResets().isEmpty());
        SiddurHostActivity.idleUntil(() -> latestMessage().startsWith("Instructions"));

        assertEquals("Instructions to reset your password have been sent to dovid@example.com.", latestMessage());
        assertEquals("dovid@example.com", server.getSiddur().getPasswordResets().get(0).get("email"));
    }
}
