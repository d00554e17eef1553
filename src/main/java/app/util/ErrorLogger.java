package app.util;

import android.content.Context;
import android.util.Log;

/**
 * The app's logger, written to android.util.Log.
 * <p/>
 * The level set by {@link #init} says how much is written: 0 writes errors only, 1 adds warnings,
 * 2 info, 3 debug and 4 or more verbose lines (a line of priority p is written when
 * p >= Log.ERROR - level). Callers compare {@link #getLogLevel()} with the same numbers before
 * doing costly logging work. An exception logged with report set is written as an error with its
 * stack trace while reporting is on; otherwise it is written as a warning.
 */
public final class ErrorLogger {
    private static final String DEFAULT_TAG = "ErrorLogger";

    private static volatile int logLevel = 0;
    private static volatile String appTag = DEFAULT_TAG;
    private static volatile boolean reportingEnabled = true;

    private ErrorLogger() {
    }

    /**
     * @param context   used for the default tag when tag is empty
     * @param tag       tag of the lines logged without one
     * @param level     how much is written (see the class comment)
     * @param reporting whether exceptions logged with report set are written as errors
     */
    public static void init(Context context, String tag, int level, boolean reporting) {
        if (tag != null && tag.length() > 0) {
            appTag = tag;
        } else if (context != null) {
            appTag = context.getPackageName();
        }
        logLevel = level;
        reportingEnabled = reporting;
    }

    public static int getLogLevel() {
        return logLevel;
    }

    public static void verbose(String tag, String message) {
        write(Log.VERBOSE, tag, message, null);
    }

    public static void debug(String tag, String message) {
        write(Log.DEBUG, tag, message, null);
    }

    public static void logDebug(String tag, String message) {
        write(Log.DEBUG, tag, message, null);
    }

    public static void info(String tag, String message) {
        write(Log.INFO, tag, message, null);
    }

    public static void logInfo(String tag, String message) {
        write(Log.INFO, tag, message, null);
    }

    public static void warn(String tag, String message) {
        write(Log.WARN, tag, message, null);
    }

    public static void warn(String message) {
        write(Log.WARN, null, message, null);
    }

    public static void warn(Exception e) {
        write(Log.WARN, null, null, e);
    }

    public static void logWarning(String message) {
        write(Log.WARN, null, message, null);
    }

    public static void logWarning(String tag, String message, boolean report) {
        write(report && reportingEnabled ? Log.ERROR : Log.WARN, tag, message, null);
    }

    public static void error(String tag, String message, Exception e) {
        write(Log.ERROR, tag, message, e);
    }

    public static void error(String tag, Exception e) {
        write(Log.ERROR, tag, null, e);
    }

    public static void logError(String tag, Exception e) {
        write(Log.ERROR, tag, null, e);
    }

    public static void logError(String message) {
        write(Log.ERROR, null, message, null);
    }

    public static void logError(String tag, String message, Exception e, boolean report) {
        writeReport(tag, message, e, report);
    }

    public static void logException(Throwable t) {
        write(Log.ERROR, null, null, t);
    }

    public static void logException(Exception e, boolean report) {
        writeReport(null, null, e, report);
    }

    public static void logException(String tag, Exception e) {
        write(Log.ERROR, tag, null, e);
    }

    public static void logException(String tag, String message, Exception e) {
        write(Log.ERROR, tag, message, e);
    }

    public static void log(String message) {
        write(Log.DEBUG, null, message, null);
    }

    public static void log(String tag, String message) {
        write(Log.DEBUG, tag, message, null);
    }

    public static void log(Exception e) {
        write(Log.WARN, null, null, e);
    }

    public static void log(Exception e, boolean report) {
        writeReport(null, null, e, report);
    }

    public static void report(Exception e, boolean report) {
        writeReport(null, null, e, report);
    }

    public static void reportException(String tag, String message, Exception e, boolean report) {
        writeReport(tag, message, e, report);
    }

    public static void reportException(Exception e, boolean report) {
        writeReport(null, null, e, report);
    }

    public static void handleException(String tag, Exception e) {
        write(Log.ERROR, tag, null, e);
    }

    private static void writeReport(String tag, String message, Throwable t, boolean report) {
        if (report && reportingEnabled) {
            write(Log.ERROR, tag, message, t);
        } else {
            // Not reported: a one-line warning without the stack trace.
            String text = message == null ? String.valueOf(t) : message + ": " + t;
            write(Log.WARN, tag, text, null);
        }
    }

    private static void write(int priority, String tag, String message, Throwable t) {
        if (priority < Log.ERROR - logLevel) {
            return;
        }
        StringBuilder text = new StringBuilder();
        if (message != null) {
            text.append(message);
        }
        if (t != null) {
            if (text.length() > 0) {
                text.append('\n');
            }
            String trace = Log.getStackTraceString(t);
            // Log leaves out the trace of an UnknownHostException: keep at least its text.
            text.append(trace.isEmpty() ? t.toString() : trace);
        }
        Log.println(priority, tag == null ? appTag : tag, text.toString());
    }
}
