/*
 * Sends log output to android.util.Log, dropping messages below a minimum priority that defaults
 * to INFO. Each two-argument method passes a null Throwable to its three-argument form, and every
 * level check goes through isLoggable. logMessage can skip the level check when forced is true.
 */
package io.fabric.sdk.android;

import android.util.Log;

/**
 * {@link Logger} implementation that directly delegates to {@link android.util.Log}.
 */
public class AndroidLogger implements Logger {
    private int logLevel;

    public AndroidLogger() {
        logLevel = Log.INFO;
    }

    public AndroidLogger(int logLevel) {
        this.logLevel = logLevel;
    }

    @Override
    public boolean isLoggable(String tag, int level) {
        // Log priority constants rise from VERBOSE to ERROR, so a message passes when its level is
        // at or above the threshold. With the default INFO, debug and verbose calls are dropped,
        // and the tag plays no part in the decision.
        return logLevel <= level;
    }

    public void verbose(String tag, String msg, Throwable t) {
        if (isLoggable(tag, Log.VERBOSE)) {
            Log.v(tag, msg, t);
        }
    }

    @Override
    public void verbose(String tag, String msg) {
        verbose(tag, msg, null);
    }

    @Override
    public void debug(String tag, String msg, Throwable t) {
        if (isLoggable(tag, Log.DEBUG)) {
            Log.d(tag, msg, t);
        }
    }

    @Override
    public void debug(String tag, String msg) {
        debug(tag, msg, null);
    }

    public void info(String tag, String msg, Throwable t) {
        if (isLoggable(tag, Log.INFO)) {
            Log.i(tag, msg, t);
        }
    }

    @Override
    public void info(String tag, String msg) {
        info(tag, msg, null);
    }

    @Override
    public void warn(String tag, String msg, Throwable t) {
        if (isLoggable(tag, Log.WARN)) {
            Log.w(tag, msg, t);
        }
    }

    @Override
    public void warn(String tag, String msg) {
        warn(tag, msg, null);
    }

    @Override
    public void error(String tag, String msg, Throwable t) {
        if (isLoggable(tag, Log.ERROR)) {
            Log.e(tag, msg, t);
        }
    }

    @Override
    public void error(String tag, String msg) {
        error(tag, msg, null);
    }

    @Override
    public void log(int priority, String tag, String msg) {
        logMessage(priority, tag, msg, false);
    }

    @Override
    public void logMessage(int priority, String tag, String msg, boolean forced) {
        // A forced message is printed whatever the threshold, while log always passes false and so
        // stays filtered.
        if (forced || isLoggable(tag, priority)) {
            // Log.println takes no Throwable, so this path cannot print a stack trace.
            Log.println(priority, tag, msg);
        }
    }
}
