/*
 * Each request becomes one info log under the SUS tag, written from a new thread, so callers must
 * poll for it.
 */
package com.lenovo.lps.sus;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the maker's app-update SDK, a client of the maker's update server, which is not
 * rebuilt here. It only logs each update request it is given, under the tag "SUS".
 */
public final class SUS {
    private static final String TAG = "SUS";
    private static boolean debugMode;

    private SUS() {
    }

    public static void setDebugModeFlag(boolean debug) {
        debugMode = debug;
    }

    /**
     * Starts a background thread that logs the request; no update check is made.
     */
    public static void AsyncStartVersionUpdateByPackageNameExt(Context context, final String packageName,
            final int versionCode, final String channel, final int flag) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "update request: package=" + packageName + ", versionCode=" + versionCode
                        + ", channel=" + channel + ", flag=" + flag + ", debug=" + debugMode);
            }
        }, TAG).start();
    }
}
