/*
 * Drives the account screens against the in-process siddur web service: creating an account,
 * signing in again after signing out, a refused password, and a password-reset request. The
 * helpers fill fields by id, click the screen's button and wait on the main looper. The checks
 * read the latest dialog's message, the host's recorded errors and its current fragment.
 */
package com.zenrirex.siddurlib;

import static app.testing.MainLooper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import com.zenrirex.siddurlib.sync.SiddurApi;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class AccountFragmentsTest extends SiddurServiceTestBase {

    /**
     * Reads the message text of the most recent dialog Robolectric recorded. The cast expects that
     * dialog to have a TextView with the platform's message id.
     */
    private static String latestMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Clearing both the saved token and the logged-in flag leaves the device signed out, while the
     * account created earlier can still be signed into.
     */
    private void signOut() {
        SiddurApi.saveToken(activity, null);
        SiddurUtils.setUserLoggedIn(activity, false);
    }

    private void signIn(String email, String password) {
        openSignIn();
        type(R.id.editTextEmail, email);
        type(R.id.editTextPassword, password);
        activity.findViewById(R.id.btn_login).performClick();
        // The wait ends on either outcome, so a refused password does not leave the test waiting
        // for a token.
        waitFor(() -> SiddurApi.getToken(activity) != null || !activity.errors.isEmpty());
    }

    @Test
    public void createAnAccount() throws Exception {
        createAccount("dovid@example.com", "shalom123");

        assertTrue(SiddurUtils.isUserLoggedIn(activity));
        assertEquals(activity.getString(R.string.log_in_successful), latestMessage());
        assertTrue(activity.errors.isEmpty());
        // on to the screen the push reminders were opened from
        assertTrue(activity.getCurrentFragment() instanceof ZmanimFragment);
    }

    @Test
    public void signInWithTheAccount() throws Exception {
        createAccount("dovid@example.com", "shalom123");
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
        createAccount("dovid@example.com", "shalom123");
        signOut();

        signIn("dovid@example.com", "wrong-password");

        // The refusal is the first error the host recorded. No token is saved, and the screen
        // stays on sign-in.
        assertEquals("Invalid email or password", activity.errors.get(0));
        assertNull(SiddurApi.getToken(activity));
        assertTrue(activity.getCurrentFragment() instanceof SignInFragment);
    }

    @Test
    public void forgotPasswordIsAnswered() throws Exception {
        createAccount("dovid@example.com", "shalom123");
        signOut();
        activity.show(new ForgotPasswordFragment());
        type(R.id.editTextEmail, "dovid@example.com");
        type(R.id.editTextConfirmEmail, "dovid@example.com");

        activity.findViewById(R.id.btn_resetMyPassword).performClick();
        // The first wait is for the server to record the reset request, and the second is for the
        // confirmation dialog on the device.
        waitFor(() -> !server.getSiddur().getPasswordResets().isEmpty());
        waitFor(() -> latestMessage().startsWith("Instructions"));

        assertEquals("Instructions to reset your password have been sent to dovid@example.com.", latestMessage());
        assertEquals("dovid@example.com", server.getSiddur().getPasswordResets().get(0).get("email"));
    }
}
