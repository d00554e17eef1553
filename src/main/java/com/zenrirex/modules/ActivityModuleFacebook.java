package com.zenrirex.modules;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.lifecycle.LifecycleOwner;

import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.zenrirex.app.modular.ActivityModule;
import com.zenrirex.app.modular.ModularActivity;

import app.navigation.BaseActivity;
import app.util.ErrorLogger;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity Helper to handle Facebook login/logout behavior, uses UiLifecycleHelper from facebook
 * package to handle session stuff.
 */
public class ActivityModuleFacebook extends ActivityModule {
    /* appId the facebook app id */
    private String appId;
    /** listener for login callback */
    private LoginCallback loginListener;
    /** the facebook lifecycle helper */
    private UiLifecycleHelper lifecycleHelper;
    /** flag to let us know permissions are in the process of validation */
    private boolean permissionsRefreshing;
    /** flag to set if we've already attempted to request publish permissions */
    private boolean publishRequested;
    /** flag to set if we've already attempted to request read permissions */
    private boolean readRequested;
    /** a list of publish permissions requested */
    private ArrayList<String> publishPermissions;
    /** a list of read permissions requested */
    private ArrayList<String> readPermissions;
    /** flag to determine whether or not we should show an error dialog */
    private boolean showErrorDialog;
    /** flag to track whether login was initiated */
    private boolean loginStarted;
    /** flag to indicate an error has already been reported */
    private boolean errorShown;

    /**
     * callback listeners for response callback on Login status
     */
    public interface LoginCallback {
        /**
         * on login succeeded, this returns session token
         *
         * @param token access token to start making url requests on behalf of user
         */
        void onLoginSucceeded(String token);

        void onLoginFailed();
    }

    /**
     * constructor based on Facebook sdk implementation, bind to onCreate
     *
     * @param activity          the active base activity
     * @param savedInstanceData the value passed in activity's onCreate
     * @param appId             the app id to use for facebook api
     */
    public ActivityModuleFacebook(BaseActivity activity, Bundle savedInstanceData, String appId) {
        super(activity);
        this.appId = appId;
        lifecycleHelper = new UiLifecycleHelper(activity, new Session.StatusCallback() {
            @Override
            public void call(Session session, SessionState state, Exception exception) {
                onSessionStateChange(session, state, exception);
            }
        });
        lifecycleHelper.onCreate(savedInstanceData);
    }

    private void toggleSession() {
        ModularActivity activity = getActivity();
        Session session = Session.getActiveSession();
        if (session != null && !session.getState().isClosed())
            session.closeAndClearTokenInformation();
        else if (activity != null)
            Session.setActiveSession(new Session.Builder(activity).setApplicationId(appId).build());
    }

    /**
     * kick off call to login
     *
     * @param requestEmail   request permission for email
     * @param requestFriends request permission for user friends
     * @param requestPublish request permission to publish actions
     * @param showErrorModal a flag to tell us whether we should interact with the user on failures
     * @param listener       a handler function for the response function
     */
    public void login(boolean requestEmail, boolean requestFriends, boolean requestPublish, boolean showErrorModal, LoginCallback listener) {
        loginListener = listener;
        showErrorDialog = showErrorModal;
        publishPermissions = new ArrayList<String>();
        if (requestPublish)
            publishPermissions.add("publish_actions");
        readPermissions = new ArrayList<String>();
        readPermissions.add("public_profile");
        if (requestEmail)
            readPermissions.add("email");
        if (requestFriends)
            readPermissions.add("user_friends");
        openSession();
    }

    private void completeLogin(String token) {
        if (loginListener != null) {
            loginListener.onLoginSucceeded(token);
            loginListener = null;
        }
    }

    private void showLoginError() {
        errorShown = true;
        ModularActivity activity = getActivity();
        if (showErrorDialog && activity != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle("Error");
            builder.setMessage("Facebook Login Failed");
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            if (loginListener != null) {
                                loginListener.onLoginFailed();
                                loginListener = null;
                            }
                            break;
                        case DialogInterface.BUTTON_POSITIVE:
                            openSession();
                            break;
                    }
                }
            };
            builder.setPositiveButton("Retry", listener);
            builder.setNegativeButton(android.R.string.cancel, listener);
            // back or a tap outside ends the dialog as the cancel button does
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    listener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();
        } else if (loginListener != null) {
            loginListener.onLoginFailed();
            loginListener = null;
        }
    }

    private void openSession() {
        ModularActivity activity = getActivity();
        if (activity == null)
            return;
        publishRequested = false;
        readRequested = false;
        loginStarted = false;
        errorShown = false;
        Session.OpenRequest request = new Session.OpenRequest(activity);
        Session session = new Session.Builder(activity).setApplicationId(appId).build();
        Session.setActiveSession(session);
        request.setPermissions(readPermissions);
        session.openForRead(request);
    }

    private boolean hasMissingPermission(ArrayList<String> check, List<String> perms) {
        for (String p : check)
            if (!perms.contains(p))
                return true;
        return false;
    }

    /**
     * callback to handle session state change, this is the core tie in with Facebook Android sdk,
     * note that giving loginListener reference indicates that login attempt being made
     *
     * @param session   the user's session object of interaction with Facebook
     * @param state     the state of session already created or changing
     * @param exception error that was thrown during this callback
     */
    private void onSessionStateChange(final Session session, SessionState state, Exception exception) {
        ModularActivity activity = getActivity();
        if (activity == null)
            return;
        ErrorLogger.logDebug("RBActivityHelperFacebook", "onSessionStateChange: session: " + session);
        ErrorLogger.logDebug("RBActivityHelperFacebook", "onSessionStateChange: state: " + state);
        ErrorLogger.logDebug("RBActivityHelperFacebook", "onSessionStateChange: exception: " + exception);
        if (loginListener != null && session != null) {
            if (!permissionsRefreshing && state == SessionState.OPENED) {
                permissionsRefreshing = true;
                session.refreshPermissions();
            } else if (permissionsRefreshing && state == SessionState.CLOSED) {
                // the session closed while refreshing permissions, so start over
                permissionsRefreshing = false;
                toggleSession();
                openSession();
            } else if (state == SessionState.OPENED_TOKEN_UPDATED) {
                // request any missing permissions, then return the login token
                permissionsRefreshing = false;
                if (!readRequested && hasMissingPermission(readPermissions, session.getPermissions())) {
                    readRequested = true;
                    session.requestNewReadPermissions(new Session.NewPermissionsRequest(activity, readPermissions));
                } else if (!publishRequested && hasMissingPermission(publishPermissions, session.getPermissions())) {
                    publishRequested = true;
                    session.requestNewPublishPermissions(new Session.NewPermissionsRequest(activity, publishPermissions));
                } else if (session.getAccessToken() != null) {
                    completeLogin(session.getAccessToken());
                } else {
                    // no access token was returned
                    ErrorLogger.logError("Facebook Login unexpected fail");
                    showLoginError();
                }
            } else if (state == SessionState.CLOSED_LOGIN_FAILED) {
                permissionsRefreshing = false;
                // only report the failure once, and only after a login was started
                if (loginStarted && !errorShown)
                    showLoginError();
            } else if (state == SessionState.OPENING) {
                permissionsRefreshing = false;
                loginStarted = true;
            } else
                permissionsRefreshing = false;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ModularActivity activity = getActivity();
        if (activity == null)
            return;
        if (lifecycleHelper != null)
            lifecycleHelper.onActivityResult(requestCode, resultCode, data);
        Session session = Session.getActiveSession();
        if (session != null)
            session.onActivityResult(activity, requestCode, resultCode, data);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (lifecycleHelper != null)
            lifecycleHelper.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy(@NonNull LifecycleOwner owner) {
        super.onDestroy(owner);
        if (lifecycleHelper != null)
            lifecycleHelper.onDestroy();
    }

    @Override
    public void onPause(@NonNull LifecycleOwner owner) {
        super.onPause(owner);
        if (lifecycleHelper != null)
            lifecycleHelper.onPause();
    }

    @Override
    public void onResume(@NonNull LifecycleOwner owner) {
        super.onResume(owner);
        Session session = Session.getActiveSession();
        if (session != null && (session.isOpened() || session.isClosed()))
            onSessionStateChange(session, session.getState(), null);
        if (lifecycleHelper != null)
            lifecycleHelper.onResume();
    }
}
