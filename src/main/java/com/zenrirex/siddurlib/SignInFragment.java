/*
 * Shows an email-and-password sign-in screen with a Facebook option, then sends the user on once
 * the server accepts the login. onRestoreFragment binds the views and attaches one shared click
 * listener. The login button, the password field's enter key and the Facebook callback each start
 * a server call, and its result is handled in a callback. On success the returned token is saved,
 * the user is marked as logged in, and navigation goes either to the fragment class named in
 * "ARG_KEY_BASE_FRAGMENT" or back to the previous screen with a flag set. The create-account path
 * passes the same destination forward, so that flow can end in the same place.
 */
package com.zenrirex.siddurlib;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import org.json.JSONObject;

import com.zenrirex.app.managed.CustomManagedFragment;
import com.zenrirex.modules.ActivityModuleFacebook;
import com.zenrirex.siddurlib.sync.SiddurApi;
import com.zenrirex.siddurlib.sync.SiddurApiRequest.AccountResponse;
import com.zenrirex.web.ApiRequest.ResponseCallback;
import app.navigation.AppInfo;
import app.navigation.FragmentTransitionOptions;
import app.util.DialogUtils;
import app.util.ErrorLogger;

public class SignInFragment extends BaseSiddurFragment {

    private EditText emailField;
    private EditText passwordField;

    private TextView forgotPasswordView;
    private Button loginButton;
    private Button facebookLoginButton;
    private TextView createAccountView;
    private ImageView logoImage;
    private TextView accountExplanationView;
    private TextView whyCreateAccountView;

    @Override
    protected void onRestoreFragment(Bundle inState, CustomManagedFragment.TransitionFlags flags) {
        super.onRestoreFragment(inState, flags);
        setTracking(true, "Sign In");
        // Must run before any listener is attached, because every view field stays null until it
        // is bound here.
        bindViews();

        SignInClickListener clickListener = new SignInClickListener();
        forgotPasswordView.setOnClickListener(clickListener);
        createAccountView.setOnClickListener(clickListener);
        whyCreateAccountView.setOnClickListener(clickListener);
        facebookLoginButton.setOnClickListener(clickListener);
        loginButton.setOnClickListener(clickListener);

        // For package names containing "artscroll", the logo is hidden and the account explanation
        // and the "why create an account" link are shown in its place.
        if (AppInfo.packageName.contains("artscroll")){
            logoImage.setVisibility(View.GONE);
            accountExplanationView.setVisibility(View.VISIBLE);
            whyCreateAccountView.setVisibility(View.VISIBLE);
        }

        // Pressing enter in the password field submits the form just as the login button does.
        // Returning true consumes the action, and returning false leaves any other editor action
        // to the default handling.
        passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (DialogUtils.isEnterKey(actionId, event)) {
                    attemptLogin();
                    return true;
                }
                return false;
            }
        });
    }


    private void bindViews() {
        emailField = findViewById(R.id.editTextEmail);
        passwordField = findViewById(R.id.editTextPassword);
        forgotPasswordView = findViewById(R.id.btn_forgot);
        loginButton = findViewById(R.id.btn_login);
        facebookLoginButton = findViewById(R.id.btn_loginWIthFacebook);
        createAccountView = findViewById(R.id.btn_createAccount);
        logoImage = findViewById(R.id.ivSiddurLogo);
        accountExplanationView = findViewById(R.id.siddurAccountExplanation);
        whyCreateAccountView = findViewById(R.id.btn_whyCreateAccount);
    }

    /**
     * One listener serves all five clickable views and picks the action by view id. A click on any
     * id not listed here is ignored.
     */
    private class SignInClickListener implements android.view.View.OnClickListener {

        @Override
        public void onClick(View view) {
            if (view.getId() == R.id.btn_forgot) {
                transitionForwardToClass(ForgotPasswordFragment.class, null);
            } else if (view.getId() == R.id.btn_createAccount) {
                Bundle args = new Bundle();
                // Passes the final destination on to account creation. If this screen was given a
                // destination, that class name and its args bundle are forwarded unchanged.
                // Otherwise the screen behind this one, taken from getBackClassName and
                // getBackArguments, becomes the destination.
                if (getArguments() != null && getArguments().getString("ARG_KEY_BASE_FRAGMENT") != null){
                    args.putString("ARG_KEY_BASE_FRAGMENT", getArguments().getString("ARG_KEY_BASE_FRAGMENT"));
                    args.putBundle("ARG_KEY_BASE_FRAGMENT_ARGS", getArguments().getBundle("ARG_KEY_BASE_FRAGMENT_ARGS"));
                } else {
                    args.putString("ARG_KEY_BASE_FRAGMENT", getBackClassName());
                    args.putBundle("ARG_KEY_BASE_FRAGMENT_ARGS", getBackArguments());
                }
                transitionForwardToClass(CreateAccountFragment.class, args);
            } else if (view.getId() == R.id.btn_loginWIthFacebook) {
                // The four boolean flags go to the Facebook module as they are. Only a successful
                // login goes on, and its access token is exchanged for an account in
                // loginWithFacebookToken.
                getModule().getFacebookModule().login(false, false, false, true, new ActivityModuleFacebook.LoginCallback() {
                    @Override
                    public void onLoginSucceeded(String facebookAccessToken) {
                        loginWithFacebookToken(facebookAccessToken);
                    }

                    // A failed Facebook login has no effect, so the sign-in screen stays as it is.
                    @Override
                    public void onLoginFailed() {

                    }
                });
            } else if (view.getId() == R.id.btn_whyCreateAccount) {
                transitionForwardToClass(WhyCreateAccountFragment.class, null);
            } else if (view.getId() == R.id.btn_login) {
                attemptLogin();
            }
        }
    }

    /**
     * Checks the email first, then the password. The first empty field gets a toast and the method
     * returns before any server call. Text that is only whitespace has a nonzero length, so it
     * passes this check.
     */
    private void attemptLogin(){
        if (emailField.getText().toString().length() == 0) {
            Toast.makeText(activity,
                    R.string.please_enter_email,
                    Toast.LENGTH_SHORT).show();
            return;
        } else if (passwordField.getText().toString().length() == 0) {
            Toast.makeText(activity,
                    R.string.please_enter_password,
                    Toast.LENGTH_SHORT).show();
            return;
        }

        // The dialog cannot be cancelled, so it blocks input until the callback dismisses it.
        final ProgressDialog pd = ProgressDialog.show(activity, null,
                activity.getString(R.string.please_wait));
        pd.setCancelable(false);

        // login
        SiddurApi.login(activity,
                emailField.getText().toString(),
                passwordField.getText().toString(),
                new ResponseCallback<AccountResponse>() {
                    @Override
                    public void onResult(AccountResponse accountResponse) {

                        // A null or empty response is passed to the fragment host to report. The
                        // login state and the stored token are left unchanged.
                        if (accountResponse == null || accountResponse.isEmpty()) {
                            getFragmentHost().handleResult(accountResponse);
                        } else {
                            JSONObject data = accountResponse.getDataObject();
                            // If the response data has no "token" key, optString returns an empty
                            // string, and that value is saved as it is.
                            final String userToken = data.optString("token");
                            SiddurApi.saveToken(activity, userToken);
                            SiddurUtils.setUserLoggedIn(activity, true);

                            // login success event
                            DialogUtils.showMessage(
                                    activity,
                                    activity.getString(R.string.log_in),
                                    activity.getString(R.string.log_in_successful),
                                    activity.getString(android.R.string.ok));


                            // When a destination class name was given, popBackTo first tries to
                            // return to an existing entry on the back stack. If it returns false,
                            // a new instance is shown with the stored args, and that transition is
                            // not added to the back stack.
                            if (getArguments() != null && getArguments().getString("ARG_KEY_BASE_FRAGMENT") != null){
                                try {
                                    Class c = loadClass(getArguments().getString("ARG_KEY_BASE_FRAGMENT"));

                                    if (!popBackTo(c)){
                                        Bundle baseArgs = getArguments().getBundle("ARG_KEY_BASE_FRAGMENT_ARGS");
                                        FragmentTransitionOptions options = new FragmentTransitionOptions();
                                        options.setAddToBackStack(false);
                                        transitionToClass(c, baseArgs, options);
                                    }

                                } catch (Exception e) {
                                    // A failure while loading the class or navigating is only
                                    // logged. The user is then logged in but stays on this screen.
                                    ErrorLogger.log(e);
                                }


                            } else {
                                navigateBack();
                            }
                        }

                        // Runs after both branches, so the dialog closes whether or not the login
                        // succeeded. On success it runs after navigation has already started.
                        pd.dismiss();
                    }
                }
        );


    }

    /**
     * Follows the same result handling as attemptLogin, with two differences in order. The
     * progress dialog is dismissed before the response is examined, and the logged-in flag is set
     * before the token is saved.
     */
    private void loginWithFacebookToken(String fbAccessToken) {
        final ProgressDialog pd = ProgressDialog.show(activity, null,
                activity.getString(R.string.please_wait));
        pd.setCancelable(false);

        SiddurApi.loginWithFacebook(activity, fbAccessToken, new ResponseCallback<AccountResponse>() {
            @Override
            public void onResult(AccountResponse accountResponse) {

                pd.dismiss();

                if (accountResponse == null || accountResponse.isEmpty()) {
                    getFragmentHost().handleResult(accountResponse);
                } else {

                    SiddurUtils.setUserLoggedIn(activity, true);
                    JSONObject data = accountResponse.getDataObject();
                    final String userToken = data.optString("token");
                    SiddurApi.saveToken(activity, userToken);

                    DialogUtils.showMessage(
                            activity,
                            activity.getString(R.string.log_in),
                            activity.getString(R.string.log_in_successful),
                            activity.getString(android.R.string.ok));


                    // Uses the same destination rule as the password login. A named class is
                    // popped back to, or else shown without a back-stack entry. With no name, the
                    // screen goes back.
                    if (getArguments() != null && getArguments().getString("ARG_KEY_BASE_FRAGMENT") != null){
                        try {
                            Class c = loadClass(getArguments().getString("ARG_KEY_BASE_FRAGMENT"));

                            if (!popBackTo(c)){
                                Bundle baseArgs = getArguments().getBundle("ARG_KEY_BASE_FRAGMENT_ARGS");
                                FragmentTransitionOptions options = new FragmentTransitionOptions();
                                options.setAddToBackStack(false);
                                transitionToClass(c, baseArgs, options);
                            }

                        } catch (Exception e) {
                            ErrorLogger.log(e);
                        }


                    } else {
                        navigateBack();
                    }
                }
            }
        });
    }

    /**
     * Every way back out of sign-in leads here: skipping, and success with no destination. The
     * previous screen gets ARG_KEY_COMING_BACK_FROM_SIGN_IN set to true, added to its own back
     * arguments or to a new bundle when it has none.
     */
    @Override
    public void navigateBack() {
        Bundle args = getBackArguments();

        if (args == null){
            args = new Bundle();
        }

        args.putBoolean("ARG_KEY_COMING_BACK_FROM_SIGN_IN", true);
        super.navigateBackWithState(args);
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle inState) {
        return inflater.inflate(R.layout.fragment_sign_in, container, false);
    }


    @Override
    public String getTitle(Context c) {
        // Uses the same package-name test as the layout change, so the title matches the
        // "artscroll" variant of the screen.
        if (AppInfo.packageName.contains("artscroll")){
            return c.getString(R.string.signin_siddur_account);
        }
        // default
        return c.getString(R.string.signin);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The skip item is shown unless ARG_KEY_HIDE_SKIP is true. Missing arguments or a missing
        // key both count as false, so skip is shown.
        if (getArguments() == null || !getArguments().getBoolean("ARG_KEY_HIDE_SKIP")) {
            inflater.inflate(R.menu.menu_with_skip, menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        // Skip uses the same navigateBack as a successful login with no destination. The previous
        // screen therefore gets the coming-back flag even though no login took place.
        if (item.getItemId() == R.id.menu_skip){
            navigateBack();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    @NonNull
    public String getTrackingName() {
        return "SiddurLib - Sign In";
    }
}
