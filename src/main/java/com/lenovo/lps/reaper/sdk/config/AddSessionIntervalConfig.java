/*
 * Holds the interval configured under the key "AddSessionInterval", given in seconds and kept in
 * milliseconds, with a 30-second default that reset restores.
 */
package com.lenovo.lps.reaper.sdk.config;

import com.lenovo.lps.reaper.sdk.util.Logger;

class AddSessionIntervalConfig implements ConfigItem {

	private static final String TAG = AddSessionIntervalConfig.class
			.getSimpleName();
	/**
	 * Default of 30000 ms is 30 seconds, the same value reset writes back.
	 */
	private int interval = 30000; // millisecond

	@Override
	public boolean matches(String key) {
		return "AddSessionInterval".equals(key);
	}

	/**
	 * Semantics of value: in seconds
	 *
	 * @param value
	 */
	@Override
	public void setValue(String key, String value) {
		try {
			// parseInt throws before the assignment, so a non-numeric value leaves the previous
			// interval in place.
			interval = Integer.parseInt(value);
			// Converts seconds to milliseconds; for example "45" is stored as 45000.
			interval *=1000;
			Logger.info(TAG, key + ":" + interval );
		} catch (NumberFormatException e) {
			Logger.error(TAG, "Wrong Value: " + value, e);
		}
	}

	public int getInterval() {
		return interval;
	}

	@Override
	public void reset() {
		interval = 30000;
	}
}
