/*
 * Holds the "InstalledAppInterval" number as parsed, with no unit conversion, defaulting to 24.
 */
package com.lenovo.lps.reaper.sdk.config;

import com.lenovo.lps.reaper.sdk.util.Logger;

class InstalledAppIntervalConfig implements ConfigItem {

	private static final String TAG = InstalledAppIntervalConfig.class
			.getSimpleName();
	private int interval = 24;

	@Override
	public boolean matches(String key) {
		return "InstalledAppInterval".equals(key);
	}

	@Override
	public void setValue(String key, String value) {
		try {
			// A non-integer value throws before the assignment, so the old interval is kept and an
			// error is logged.
			interval = Integer.parseInt(value);
			Logger.info(TAG, key + ":" + interval);
		} catch (NumberFormatException e) {
			Logger.error(TAG, "Wrong Value: " + value, e);
		}
	}

	public int getInterval() {
		return interval;
	}

	@Override
	public void reset() {
		interval = 24;
	}
}
