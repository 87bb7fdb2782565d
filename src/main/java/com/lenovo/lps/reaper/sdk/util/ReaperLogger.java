/*
 * Writes SDK messages to logcat under one fixed tag, each prefixed with its category. Verbose,
 * debug, info and warning output appears only in debug mode, while errors are always written.
 * Debug mode is on when setForceDebug(true) has been called or when a marker file exists on
 * external storage. The file is checked once, on the first isDebugEnabled call, and the result is
 * also passed to Logger.setDebug.
 */
package com.lenovo.lps.reaper.sdk.util;

import android.os.Environment;
import android.util.Log;

import java.io.File;

/**
 * ReaperLogger is used for logging.
 */
public final class ReaperLogger {

    private static boolean debugFileFound = false;

    /**
     * Once this is true the marker file is never checked again, so creating or deleting the file
     * later has no effect until the class is reloaded.
     */
    private static boolean debugChecked = false;

    private static boolean forceDebug = false;

    /**
     * @param e
     */
    public static void logException(Exception e) {
        // Writes a bare "[error]" line and then the exception's message as a second error line.
        writeError("[error]");
        logExceptionDetails(e);
    }

    /**
     * @param msg
     */
    public static void logInfo(String msg) {
        writeInfo("[info] " + msg);
    }

    public static void setForceDebug(boolean forceDebug) {
        ReaperLogger.forceDebug = forceDebug;
    }

    /**
     * Return true if currently in debug mode.
     */
    public static boolean isDebugEnabled() {
        if (!debugChecked) {
            checkDebugFile();
        }

        // forceDebug can turn debug mode on but not off, because a found marker file still enables
        // it.
        return forceDebug || debugFileFound;
    }

    /**
     * Check if debugging file /sdcard/debugmms.txt exists or not.
     *
     * If debugging file exists, set debugFileFound to true, then the logcat use
     * info level log, else debugFileFound is set to false, then the logcat use
     * error level log.
     */
    private static void checkDebugFile() {
        debugChecked = true;
        File debugFile = new File(Environment.getExternalStorageDirectory().getPath()
                + "/debugmms.txt");

        if (debugFile.exists()) {
            debugFileFound = true;
        } else {
            debugFileFound = false;
        }
        // Passes the result to Logger so that both loggers agree on debug mode.
        Logger.setDebug(debugFileFound);
    }

    /**
     * Logs the exception message; the stack trace is included in debug mode.
     */
    public static void logExceptionDetails(Exception e) {
        // A null exception or a null message is logged as an empty string.
        String error = "";
        if (e != null) {
            if (e.getMessage() == null) {
                error = "";
            } else {
                error = e.getMessage();
            }
        }
        // The stack trace is attached only in debug mode; otherwise only the message is logged.
        if (isDebugEnabled() && e != null) {
            Log.e("AnalyticsTrackerLogS", error, e);
        } else {
            Log.e("AnalyticsTrackerLogS", error);
        }
    }

    /**
     * @param msg
     */
    public static void logStatus(String msg) {
        writeVerbose("[status] " + msg);
    }

    /**
     * @param msg
     */
    public static void logCall(String msg) {
        writeDebug("[call] " + msg);
    }

    /**
     * @param msg
     */
    public static void logWarning(String msg) {
        writeWarning("[warning] " + msg);
    }

    /**
     * Print error msg.
     */
    public static void logError(String error) {
        writeError("[error] " + error);
    }

    /**
     * @param msg
     */
    public static void writeVerbose(String msg) {
        if (isDebugEnabled()) {
            Log.v("AnalyticsTrackerLogS", msg);
        }
    }

    /**
     * @param msg
     */
    public static void writeDebug(String msg) {
        if (isDebugEnabled()) {
            Log.d("AnalyticsTrackerLogS", msg);
        }
    }

    /**
     * @param msg
     */
    public static void writeInfo(String msg) {
        if (isDebugEnabled()) {
            Log.i("AnalyticsTrackerLogS", msg);
        }
    }

    /**
     * @param msg
     */
    public static void writeWarning(String msg) {
        if (isDebugEnabled()) {
            Log.w("AnalyticsTrackerLogS", msg);
        }
    }

    /**
     * print logcat error.
     */
    public static void writeError(String msg) {
        // Not gated by debug mode, so errors always reach logcat.
        Log.e("AnalyticsTrackerLogS", msg);
    }

}
