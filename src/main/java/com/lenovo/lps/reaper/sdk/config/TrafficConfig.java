/*
 * Holds the mobile and Wi-Fi traffic limits in bytes, both read from one "TrafficConfig" value.
 */
package com.lenovo.lps.reaper.sdk.config;

import com.lenovo.lps.reaper.sdk.util.Logger;

public final class TrafficConfig implements ConfigItem {

	/**
	 * The default is binary: 1024 × 1024 × 2 = 2,097,152 bytes.
	 */
	private long mobileLimit = 1024L * 1024L * 2;
	private long wifiLimit = 1024L * 1024L * 2;

	@Override
	public boolean matches(String key) {
		return "TrafficConfig".equals(key);
	}

	@Override
	public void setValue(String key, String value) {
		try {
			String[] values = value.split("");
			// Parsed values are decimal megabytes, for example "3" becomes 3,000,000. The mobile
			// limit is assigned before the Wi-Fi part is parsed, so a bad or missing second part
			// still leaves the new mobile limit in place.
			mobileLimit = Long.parseLong(values[0]) * 1000L * 1000L;
			wifiLimit = Long.parseLong(values[1]) * 1000L * 1000L;
		} catch (Exception e) {
			Logger.error("TrafficByteConfig", "", e);
		}
	}

	public long getMobileLimit() {
			return mobileLimit;
	}

	public long getWifiLimit() {
		return wifiLimit;
	}

	@Override
	public void reset() {
		mobileLimit = 1024L * 1024L * 2;
		wifiLimit = 1024L * 1024L * 2;
	};
}
