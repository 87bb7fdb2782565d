package com.lenovo.lps.reaper.sdk.config;

/**
 * One setting of the server config, applied key by key by ConfigManager.
 */
public interface ConfigItem {

	/**
	 * Whether this item handles the server config key.
	 */
	boolean matches(String key);

	/**
	 * Applies the server value given for the key.
	 */
	void setValue(String key, String value);

	/**
	 * Restores the default.
	 */
	void reset();
}
