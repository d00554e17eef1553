package app.navigation;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.util.RxUtils;
import app.util.Analytics;
import app.util.ErrorLogger;

import io.reactivex.disposables.CompositeDisposable;

public abstract class BaseFragment extends Fragment {
    private CompositeDisposable subscription;

    private boolean transitioning;

    private int containerId;
    private boolean resumed;

    private boolean trackScreen;
    private String screenTitle;
    private String screenName;

    /**
     * Load a Fragment Class based on its name.
     * @param name Name of the fragment class.
     * @throws ClassNotFoundException
     */
    public static Class<? extends BaseFragment> loadClass(String name) throws ClassNotFoundException {
        Class<?> c = Class.forName(name);
        //noinspection unchecked
        return (Class<? extends BaseFragment>) c;
    }

    @Override public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        transitioning = false;
        if (savedInstanceState != null) {
            setContainerId(savedInstanceState.getInt("ARG_KEY_CONTAINER"));
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle args = getArguments();
        if (args != null) {
            readArguments(args);
        }
    }

    @Override public void onDestroyView() {
        RxUtils.dispose(subscription);
        super.onDestroyView();
    }

    /**
     * Replace the current fragment in this fragment's container.
     *
     * @param fragment      The fragment to transition to.
     * @param options       Options for the transition.
     */
    private void performTransition(Fragment fragment, FragmentTransitionOptions options) {
        if (transitioning) {
            ErrorLogger.logWarning("Inactive Fragment calling performTransition");
            return;
        }
        if (options == null) {
            options = new FragmentTransitionOptions();
        }
        transitioning = true;
        if (options.getFragmentManager() == null)
            options.setFragmentManager(getFragmentManager());
        final BaseActivity activity = getBaseActivity();
        if (activity != null) {
            activity.performTransition(getContainerId(), fragment, options);
        }
    }

    private void performTransitionToClass(Class<? extends Fragment> clazz, Bundle args, FragmentTransitionOptions options) {
        if (transitioning) {
            ErrorLogger.logWarning("Inactive Fragment calling performTransition");
            return;
        }
        if (options == null) {
            options = new FragmentTransitionOptions();
        }
        transitioning = true;
        if (options.getFragmentManager() == null)
            options.setFragmentManager(getFragmentManager());
        final BaseActivity activity = getBaseActivity();
        if (activity != null) {
            activity.transitionToClass(getContainerId(), clazz, args, options);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
    }

    /**
     * Hook for page changes; does nothing by default.
     * @param fragment   The fragment in the container.
     * @param isAdjacent Whether the page is adjacent to the one displayed.
     */
    public void onPageChanged(BaseFragment fragment, boolean isAdjacent) {}

    /**
     * Hook to reset the state of the fragment; does nothing by default.
     */
    public void onResetState() {}

    /**
     * Hook for a transition that is about to take place; returns false by default.
     * @param activity The parent activity.
     * @param options  Options object specifying the transitions.
     * @param transaction The FragmentTransaction of the transition.
     * @param outFragment The fragment transitioning from.
     * @param inFragment The fragment transitioning to.
     */
    public boolean onTransition(@NonNull BaseActivity activity, @NonNull FragmentTransitionOptions options, @NonNull FragmentTransaction transaction,
                                @Nullable Fragment outFragment, @Nullable Fragment inFragment) {
        return false;
    }

    public boolean hasBackStack() {
        return getFragmentManager() != null && getFragmentManager().getBackStackEntryCount() > 0;
    }

    public <T extends View> T findViewById(int id) {
        if (getView() != null) {
            return getView().findViewById(id);
        }
        return null;
    }

    /**
     * Whether this fragment enters with a transition.
     */
    public boolean isAnimated() {
        return getEnterTransition() != null;
    }

    @NonNull
    public abstract String getTrackingName();

    @Nullable
    public String getSubtitle(Context context) {
        return null;
    }

    @Nullable
    public String getTitle(Context context) {
        return null;
    }

    public String getScreenName() {
        return screenName;
    }

    /**
     * Override to report to the activity whether this fragment can go back.
     * Returns false by default.
     */
    public boolean canGoBack() {
        return false;
    }

    public int getContainerId() {
        if (containerId == 0) {
            ErrorLogger.logWarning("Fragment container id not set.");
            // Fall back to the id of the parent view
            View rootView = getView();
            if (rootView != null && rootView.getParent() != null && rootView.getParent() instanceof View) {
                return ((View) rootView.getParent()).getId();
            }
        }
        return containerId;
    }

    @Nullable
    public BaseActivity getBaseActivity() {
        return (BaseActivity) getActivity();
    }

    /**
     * Override to report to the activity whether this fragment can go up.
     * Returns false by default.
     */
    public boolean canGoUp() {
        return false;
    }

    /**
     * Forward transition to a new fragment, triggered from this fragment.
     *
     * @param newFragment The fragment to transition to.
     */
    public void transitionForward(Fragment newFragment) {
        FragmentTransitionOptions options = new FragmentTransitionOptions();
        options.setFragmentManager(getFragmentManager());
        options.setTransitionType(FragmentTransitionOptions.TransitionType.FORWARD);
        performTransition(newFragment, options);
    }

    /**
     * Fragment transition with a trigger from this fragment.  This method will utilize the
     * passed in options.
     * @param newFragment The fragment to transition to.
     * @param options     Options for the transition.
     */
    public void transitionTo(Fragment newFragment, FragmentTransitionOptions options) {
        performTransition(newFragment, options);
    }

    public void transitionForwardToClass(Class<? extends Fragment> clazz, Bundle args) {
        FragmentTransitionOptions options = new FragmentTransitionOptions();
        options.setFragmentManager(getFragmentManager());
        options.setTransitionType(FragmentTransitionOptions.TransitionType.FORWARD);
        performTransitionToClass(clazz, args, options);
    }

    /**
     * Fragment transition with a trigger from this fragment.  This method will transition
     * to a new fragment of the clazz param.
     * @param clazz     Class of the fragment to transition to.
     * @param args      Arguments for the new fragment.
     * @param options   Options for the transition; default options are used when null.
     */
    public void transitionToClass(Class<? extends Fragment> clazz, Bundle args, FragmentTransitionOptions options) {
        performTransitionToClass(clazz, args, options);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (Analytics.isEnabled()) {
            Analytics.trackScreen(getTrackingName(), screenTitle, trackScreen, getTitle(getContext()));
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("ARG_KEY_CONTAINER", getContainerId());
    }

    /**
     * Return whether or not onResume() has been called on this fragment.
     * @return True if resumed.
     */
    public boolean wasResumed() {
        return resumed;
    }

    protected void readArguments(@NonNull Bundle args) {

    }

    protected void setTracking(boolean track, String title) {
        this.trackScreen = track;
        this.screenTitle = title;
    }

    public void setScreenName(@Nullable String name) {
        this.screenName = name;
    }

    public void setContainerId(int containerId) {
        this.containerId = containerId;
    }
}
