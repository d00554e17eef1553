package app.navigation;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.zenrirex.app.modular.ModularActivity;

import app.util.RxUtils;
import app.util.Analytics;
import app.util.DateUtils;
import app.util.ErrorLogger;

import io.reactivex.disposables.CompositeDisposable;

import java.util.Date;

public abstract class BaseActivity extends ModularActivity {
    private CompositeDisposable subscription;

    private int fragmentContainerId;
    private boolean started;

    private String screenName;
    private boolean trackScreens;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Loads AsyncTask early on old API levels
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
            try {
                Class.forName("android.os.AsyncTask");
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    @Override protected void onDestroy() {
        RxUtils.dispose(subscription);
        super.onDestroy();
    }

    public BaseFragment getCurrentFragment() {
        return findFragment(getContainerId());
    }

    public BaseFragment findFragment(@IdRes int containerId) {
        Fragment f = getSupportFragmentManager().findFragmentById(containerId);
        if (f == null) {
            return null;
        }
        if (f instanceof BaseFragment) {
            return (BaseFragment) f;
        }
        return null;
    }

    @Override protected boolean canGoBack() {
        BaseFragment currentFragment = getCurrentFragment();
        return currentFragment != null && currentFragment.canGoBack();
    }

    @Override protected boolean canGoUp() {
        BaseFragment currentFragment = getCurrentFragment();
        return currentFragment != null && currentFragment.canGoUp();
    }

    public int getContainerId() {
        return fragmentContainerId;
    }

    @Override protected void onStart() {
        super.onStart();
        if (Analytics.isEnabled()) {
            String trackingName = screenName;
            CharSequence title = getTitle();
            if (trackingName == null) {
                trackingName = getScreenName();
            }

            Analytics.setKey("RBActvityName", trackingName);
            Analytics.setKey("RBActvityTitle", title == null ? null : title.toString());
            Analytics.setKey("RBActvityStartTime", DateUtils.DATE_TIME_FORMAT.format(new Date()));

            if (trackScreens) {
                CustomEvent event = new CustomEvent("ScreenView").putCustomAttribute("Name", trackingName);
                event.putCustomAttribute("Title", title == null ? null : title.toString());
                Answers.getInstance().logCustom(event);
            }
        }
        started = true;
    }

    @Override protected void onStop() {
        super.onStop();
        started = false;
    }

    /**
     * Replace the fragment in the given container.
     * The {@see BaseFragment} class calls this method in its
     * {@see BaseFragment#performTransition(Fragment, FragmentTransitionOptions)} method.
     *
     * @param container     The container id to perform the transition on.
     * @param fragment      The fragment to transition to.
     * @param options       Options for the transition; default options are used when null.
     */
    public void performTransition(@IdRes final int container, @Nullable Fragment fragment, @Nullable FragmentTransitionOptions options) {
        if (options == null) {
            options = new FragmentTransitionOptions();
        }
        options.navigateTo(this, container, fragment);
    }

    /**
     * Class version of fragment transition method with default options.
     * @param container Container to perform the transition on.
     * @param clazz     Class of the fragment to transition to.
     * @param args      Arguments to put in the fragment class before transitioning.
     */
    public void transitionTo(@IdRes int container, @Nullable Class<? extends Fragment> clazz,
                                  @Nullable Bundle args) {
        transitionToClass(container, clazz, args, new FragmentTransitionOptions());
    }

    /**
     * Class based version of a fragment transition.  The class must have a
     * public no-args constructor.
     * @param container     Container to perform the transition on.
     * @param clazz         Class of the fragment to transition to.
     * @param args          Arguments to put in the fragment class before transitioning.
     * @param options       Options for the transition.
     */
    public void transitionToClass(@IdRes int container, @Nullable Class<? extends Fragment> clazz,
                                  @Nullable Bundle args, @Nullable FragmentTransitionOptions options) {
        Fragment fragment = null;
        try {
            if (clazz != null) {
                fragment = clazz.newInstance();
                fragment.setArguments(args);
            }

            performTransition(container, fragment, options);

        } catch (InstantiationException e) {
            ErrorLogger.logError("RBActivity", e);
        } catch (IllegalAccessException e) {
            ErrorLogger.logError("RBActivity", e);
        }
    }

    /**
     * Get whether or not this activity is started, that is between onStart() and onStop().
     */
    public boolean isStarted() {
        return started;
    }

    @NonNull
    public abstract String getScreenName();

    /**
     * Set the parent container ID for future transactions.
     */
    public final void setContainerId(@IdRes int containerId) {
        this.fragmentContainerId = containerId;
    }

    public Context asContext() {
        return this;
    }
}
