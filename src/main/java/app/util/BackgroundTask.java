package app.util;

import android.os.AsyncTask;

/**
 * An AsyncTask that starts on the thread pool, so tasks do not wait for one another.
 */
public abstract class BackgroundTask<P, Pr, R> extends AsyncTask<P, Pr, R> {

    /** Runs the task with the params and returns it. */
    @SafeVarargs
    public final BackgroundTask<P, Pr, R> start(P... params) {
        executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
        return this;
    }
}
