/*
 * Keeps the config server URL for the "ConfigServerUrl" key, defaulting to and resetting to the
 * CONFIG_URL constant.
 */
package com.lenovo.lps.reaper.sdk.config;

import com.lenovo.lps.reaper.sdk.util.ConfigUrlHolder;
import com.lenovo.lps.reaper.sdk.util.Logger;

public final class ConfigServerUrlConfig implements ConfigItem {

	private String serverUrl = ConfigUrlHolder.CONFIG_URL;

	@Override
	public boolean matches(String key) {
		return "ConfigServerUrl".equals(key);
	}

	@Override
	public void setValue(String key, String value) {
		try {
			// Stores the value unchecked, so an empty or null value replaces the URL until reset
			// is called.
			this.serverUrl = value;
		} catch (Exception e) {
			Logger.error("ConServerUrlConfig", "", e);
		}
	}

	public String getServerUrl() {
		return serverUrl;
	}

	@Override
	public void reset() {
		serverUrl = ConfigUrlHolder.CONFIG_URL;
	}
}
