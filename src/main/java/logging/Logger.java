/*
 * Wraps android.util.Log with one fixed tag. debugEnabled is static and starts true, so a single
 * setDebugEnabled(false) silences verbose and debug for the whole process, while info, warn and
 * error always log. The warning, exception, logException and printStackTrace aliases all end in
 * warn or Log.e.
 */
package logging;

import android.util.Log;

/**
 * The SDK's log: every line goes to logcat under one tag; debug and verbose lines only while
 * debugging is enabled.
 */
public final class Logger {
    private static final String TAG = "TellalinSDK";
    private static boolean debugEnabled = true;

    public static boolean isDebugEnabled() {
        return debugEnabled;
    }

    public static void setDebugEnabled(boolean enabled) {
        debugEnabled = enabled;
    }

    public static void verbose(String message) {
        if (debugEnabled) {
            Log.v(TAG, message);
        }
    }

    public static void debug(String message) {
        if (debugEnabled) {
            Log.d(TAG, message);
        }
    }

    public static void info(String message) {
        Log.i(TAG, message);
    }

    public static void warn(String message) {
        Log.w(TAG, message);
    }

    public static void warning(String message) {
        warn(message);
    }

    public static void error(String message) {
        Log.e(TAG, message);
    }

    public static void error(Throwable t) {
        // String.valueOf yields "null" for a null throwable, so the message is never null. The
        // throwable itself is also passed so that its stack trace is logged.
        Log.e(TAG, String.valueOf(t), t);
    }

    public static void error(String message, Throwable t) {
        Log.e(TAG, message, t);
    }

    public static void exception(Throwable t) {
        error(t);
    }

    public static void logException(Throwable t) {
        error(t);
    }

    public static void printStackTrace(Throwable t) {
        error(t);
    }
}
