/*
 * warn and error write whatever the flag is, while debug and info are dropped unless
 * setDebug(true) was called. The remaining methods are aliases that forward to warn or error. A
 * null tag becomes "Logger", and a null message is logged as the text "null" through
 * String.valueOf.
 */
package com.lenovo.lps.reaper.sdk.util;

import android.util.Log;

/**
 * Tag-based logging to android.util.Log. debug and info are written only while debug is on
 * (ReaperLogger turns it on when its debug file exists). Null tags and messages are allowed.
 */
public final class Logger {

    /**
     * One process-wide switch shared by every caller; it starts off and changes only through
     * setDebug.
     */
    private static boolean debug = false;

    private Logger() {
    }

    public static void setDebug(boolean enabled) {
        debug = enabled;
    }

    public static boolean isLoggable() {
        return debug;
    }

    public static void debug(String tag, String msg) {
        if (debug) {
            // The tag and the message are both checked only after the flag, so nothing is built
            // when debug is off.
            Log.d(tag(tag), String.valueOf(msg));
        }
    }

    public static void info(String tag, String msg) {
        if (debug) {
            Log.i(tag(tag), String.valueOf(msg));
        }
    }

    public static void warn(String tag, String msg) {
        // No debug check here: warnings always reach the system log.
        Log.w(tag(tag), String.valueOf(msg));
    }

    public static void warning(String tag, String msg) {
        warn(tag, msg);
    }

    public static void error(String tag, String msg) {
        Log.e(tag(tag), String.valueOf(msg));
    }

    public static void error(String tag, String msg, Throwable t) {
        Log.e(tag(tag), String.valueOf(msg), t);
    }

    /**
     * e, exception, logException and logThrowable are extra names for error, so they always log.
     */
    public static void e(String tag, String msg) {
        error(tag, msg);
    }

    public static void exception(String tag, String msg, Throwable t) {
        error(tag, msg, t);
    }

    public static void logException(String tag, String msg, Throwable t) {
        error(tag, msg, t);
    }

    public static void logThrowable(String tag, String msg, Throwable t) {
        error(tag, msg, t);
    }

    private static String tag(String tag) {
        return tag == null ? "Logger" : tag;
    }
}
