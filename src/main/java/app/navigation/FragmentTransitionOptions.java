/*
 * Carries the settings for one navigation step: the fragment record, an optional fragment manager,
 * a transition type and whether to keep history, set through setters that return this for
 * chaining. navigateTo applies them to a container: it picks the manager, skips a destination that
 * is already shown, lets either fragment override the animation, passes the container id and a
 * screen name to the destination, then hands the transaction to CustomManagedFragment or to
 * replaceFragment. A null destination instead removes whatever the container holds.
 */
package app.navigation;

import android.os.Bundle;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.zenrirex.app.managed.CustomManagedFragment;
import com.zenrirex.app.managed.ManagedRBFragmentRecord;

import app.util.ErrorLogger;

/**
 * FragmentTransitionOptions() - Holds information required to navigate
 * from one fragment to another
 */
public class FragmentTransitionOptions {
    /**
     * Default animations: FORWARD opens, BACK closes, HORIZONTAL fades, NONE sets no transition.
     */
    public enum TransitionType {FORWARD, BACK, HORIZONTAL, NONE}

    private ManagedRBFragmentRecord record;
    private FragmentManager fragmentManager;
    private TransitionType transitionType;

    /**
     * True by default; when false, replaceFragment clears the whole back stack instead of adding
     * an entry.
     */
    private boolean addToBackStack = true;

    /**
     * constructor
     */
    public FragmentTransitionOptions() {
        transitionType = TransitionType.FORWARD;
    }

    /**
     * Get the managed fragment record
     * @return
     */
    public ManagedRBFragmentRecord getRecord() {
        return this.record;
    }

    /**
     * Get the fragment manager
     * @return
     */
    public FragmentManager getFragmentManager() {
        return this.fragmentManager;
    }

    /**
     * Get the transition type
     * @return
     */
    public TransitionType getTransitionType() {
        return this.transitionType;
    }

    /**
     * Apply transition settings
     * @param activity
     * @param transaction
     * @param currentFragment
     * @param nextFragment
     */
    private void applyTransition(@NonNull BaseActivity activity, @NonNull FragmentTransaction transaction,
                                 @Nullable Fragment currentFragment,
                                 @Nullable Fragment nextFragment) {

        // Either fragment can take over by returning true from onTransition; the current one is
        // asked first and, if it handles it, the next is not asked. The default animation applies
        // only when neither handles it, with a null or non-BaseFragment fragment counting as not
        // handling.
        if ((currentFragment == null || !(currentFragment instanceof BaseFragment) ||
                !((BaseFragment) currentFragment).onTransition(activity, this, transaction, currentFragment, nextFragment)) &&
                (nextFragment == null || !(nextFragment instanceof BaseFragment) ||
                        !((BaseFragment) nextFragment).onTransition(activity, this, transaction, currentFragment, nextFragment))) {

            switch (transitionType) {
                case FORWARD:
                    transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                    break;

                case BACK:
                    transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
                    break;

                case HORIZONTAL:
                    transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                    break;

                case NONE:
                    transaction.setTransition(FragmentTransaction.TRANSIT_NONE);
                    break;
            }
        }
    }

    /**
     * manual navigation to destination
     */
    void navigateTo(BaseActivity activity, @IdRes int containerId, Fragment dest) {
        // A manager set through setFragmentManager takes priority; otherwise the activity's
        // support fragment manager is used.
        FragmentManager fragmentManager;
        if (getFragmentManager() != null) {
            fragmentManager = getFragmentManager();
        } else {
            fragmentManager = activity.getSupportFragmentManager();
        }

        if(dest != null) {
            Fragment foundFragment = fragmentManager.findFragmentById(containerId);

            // A fragment that is not a BaseFragment is treated as absent, so it gets no callbacks
            // and no screen name is taken from it.
            BaseFragment currentFragment = foundFragment instanceof BaseFragment ? (BaseFragment) foundFragment : null;

            // Navigating to the fragment already in the container is ignored rather than replacing
            // it with itself.
            if(currentFragment != null && currentFragment.equals(dest)) {
                ErrorLogger.log("Trying to go to already active fragment");

                return;
            }

            FragmentTransaction transaction = fragmentManager.beginTransaction();

            applyTransition(activity, transaction, currentFragment, dest);

            if (dest instanceof BaseFragment) {
                ((BaseFragment)dest).setContainerId(containerId);

                // The previous screen's tracking name becomes the destination's screen name, which
                // replaceFragment uses as the back stack entry name, so only history-keeping
                // navigation sets it.
                if(currentFragment != null) {
                    if (getAddToBackStack()) {
                        ((BaseFragment) dest).setScreenName(currentFragment.getTrackingName());
                    }

                    currentFragment.onPageChanged(((BaseFragment)dest), getAddToBackStack());
                }
            }

            // CustomManagedFragment destinations are handed to
            // CustomManagedFragment.executeTransition with the prepared transaction; all others
            // are replaced here.
            if (dest instanceof CustomManagedFragment) {
                CustomManagedFragment.executeTransition(this, containerId, currentFragment, (CustomManagedFragment)dest, transaction, fragmentManager);
            } else {
                replaceFragment(containerId, currentFragment, dest, transaction, fragmentManager);
            }
        } else {
            Fragment currentFragment = fragmentManager.findFragmentById(containerId);

            // Removes only a fragment that is attached and not already being removed, so repeated
            // calls do nothing.
            if(currentFragment != null && currentFragment.isAdded() && !currentFragment.isRemoving()) {
                FragmentTransaction transaction = fragmentManager.beginTransaction();

                applyTransition(activity, transaction, currentFragment, null);

                transaction.remove(currentFragment);

                transaction.commitAllowingStateLoss();
            }
        }
    }

    public boolean getAddToBackStack() {
        return addToBackStack;
    }

    /**
     * When keeping history, an entry is added only if the destination has a screen name, so a
     * destination reached with no BaseFragment before it gets none. When not keeping history,
     * every back stack entry is popped, so Back cannot return to earlier screens.
     */
    private void replaceFragment(@IdRes int containerId, BaseFragment currentFragment, Fragment dest, FragmentTransaction transaction, FragmentManager fragmentManager) {
        if (getAddToBackStack()) {
            String screenName = null;

            if (dest instanceof BaseFragment) {
                BaseFragment fragment = ((BaseFragment)dest);

                screenName = fragment.getScreenName();
            }

            if (screenName != null) {
                transaction.addToBackStack(screenName);
            }
        } else if(fragmentManager.getBackStackEntryCount() > 0) {
            fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }

        transaction.replace(containerId, dest);

        // Commit failures are passed to ErrorLogger.handleException instead of propagating out of
        // navigation.
        try {
            transaction.commitAllowingStateLoss();
        } catch (Exception e) {
            ErrorLogger.handleException("RBFragmentTransitionOptions", e);
        }
    }

    /**
     * Set record with bundle
     * @param className
     * @param extras
     * @return
     */
    public FragmentTransitionOptions setRecordWithBundle(String className, Bundle extras) {
        // Wraps the class name and extras in a new record and stores it through setRecord.
        return setRecord(new ManagedRBFragmentRecord(className, extras));
    }

    /**
     * Set the record
     * @param record
     * @return
     */
    public FragmentTransitionOptions setRecord(ManagedRBFragmentRecord record) {
        this.record = record;
        return this;
    }

    /**
     * Set the fragment manager
     * @param fragmentManager
     * @return
     */
    public FragmentTransitionOptions setFragmentManager(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
        return this;
    }

    /**
     * Set the transition type
     * @param transitionType
     * @return
     */
    public FragmentTransitionOptions setTransitionType(TransitionType transitionType) {
        this.transitionType = transitionType;
        return this;
    }

    /**
     * Set the add to backstack value
     * @param value
     * @return
     */
    public FragmentTransitionOptions setAddToBackStack(boolean value) {
        this.addToBackStack = value;
        return this;
    }
}
