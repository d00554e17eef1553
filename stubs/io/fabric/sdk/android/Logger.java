// Stand-in for the crash-reporting kit's io.fabric.sdk.android.Logger interface (Fabric SDK, no longer
// served): the methods that the in-tree AndroidLogger implements.
package io.fabric.sdk.android;

public interface Logger {
    boolean isLoggable(String tag, int level);

    void verbose(String tag, String msg);

    void debug(String tag, String msg, Throwable t);

    void debug(String tag, String msg);

    void info(String tag, String msg);

    void warn(String tag, String msg, Throwable t);

    void warn(String tag, String msg);

    void error(String tag, String msg, Throwable t);

    void error(String tag, String msg);

    void log(int priority, String tag, String msg);

    void logMessage(int priority, String tag, String msg, boolean forced);
}
