package app.testing;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Runs the main thread for tests whose answers come from other threads (servers, loaders, tasks). */
public final class MainLooper {
    /** Long enough for a slow, busy machine; a test that passes never waits it out. */
    private static final Duration TIMEOUT = Duration.ofSeconds(30);

    private MainLooper() {
    }

    /** Runs what the main thread has to do now. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main thread, its clock standing still, until the condition holds. */
    public static void waitFor(BooleanSupplier condition) {
        waitFor(Duration.ZERO, condition);
    }

    /**
     * Runs the main thread until the condition holds, its clock moving on by clockStep each round
     * (for delayed posts and animations), then once more for what the awaited answer started.
     * Fails after TIMEOUT of real time.
     */
    public static void waitFor(Duration clockStep, BooleanSupplier condition) {
        long deadline = System.nanoTime() + TIMEOUT.toNanos();
        while (true) {
            if (clockStep.isZero()) {
                idle();
            } else {
                shadowOf(Looper.getMainLooper()).idleFor(clockStep);
            }
            if (condition.getAsBoolean()) {
                idle();
                return;
            }
            if (System.nanoTime() - deadline > 0) {
                fail("timed out waiting");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
