/*
 * BuildConfig.DEBUG is a build-time constant, so release builds skip every d call. e always logs.
 * A null msg becomes "null".
 */
package com.lenovo.lps.service.utils;

import android.util.Log;

import com.lenovo.lps.service.BuildConfig;

/**
 * Log helpers of the service: debug lines only in debug builds, errors always.
 */
public final class TLog {

	private TLog() {
	}

	public static void d(String tag, String msg) {
		if (BuildConfig.DEBUG) {
			Log.d(tag, String.valueOf(msg));
		}
	}

	public static void e(String tag, String msg, Throwable t) {
		Log.e(tag, String.valueOf(msg), t);
	}
}
