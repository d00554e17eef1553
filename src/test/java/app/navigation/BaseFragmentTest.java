/*
 * Checks under Robolectric that a BaseFragment shown in a ContainerActivity can replace itself
 * with another fragment class when it is given no arguments or options. Afterwards the container
 * must hold an instance of the target class.
 */
package app.navigation;

import static app.testing.MainLooper.idle;
import static org.junit.Assert.assertTrue;

import androidx.annotation.NonNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BaseFragmentTest {
    /**
     * A minimal concrete BaseFragment. The test supplies only its tracking name.
     */
    public static class Page extends BaseFragment {
        @NonNull
        @Override
        public String getTrackingName() {
            return "Page";
        }
    }

    public static class Next extends Page {
    }

    @Test
    public void aClassTransitionWithoutOptionsUsesTheDefaults() {
        ContainerActivity activity = Robolectric.buildActivity(ContainerActivity.class).setup().get();
        Page page = new Page();
        activity.performTransition(activity.getContainerId(), page, null);
        // Runs the main looper so the first transition commits before the page starts its own.
        idle();

        page.transitionToClass(Next.class, null, null);
        idle();

        assertTrue(activity.getCurrentFragment() instanceof Next);
    }
}
