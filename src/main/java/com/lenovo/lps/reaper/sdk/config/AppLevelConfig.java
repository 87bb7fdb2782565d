/*
 * Stores the value of the "AppLevelConfig" key as a string array, starting from and resetting to a
 * shared empty array.
 */
package com.lenovo.lps.reaper.sdk.config;

import com.lenovo.lps.reaper.sdk.util.EmptyArrays;
import com.lenovo.lps.reaper.sdk.util.Logger;

public final class AppLevelConfig implements ConfigItem {

	private String[] appLevels = EmptyArrays.EMPTY;

	@Override
	public boolean matches(String key) {
		return "AppLevelConfig".equals(key);
	}

	@Override
	public synchronized void setValue(String key, String value) {
		try {
			this.appLevels = value.split("");
			Logger.info("AppLevelConfig", appLevels.toString());
		} catch (Exception e) {
			Logger.error("AppLevelConfig", "", e);
		}
	}

	/**
	 * Returns the stored array itself, so callers share it with this object.
	 */
	public synchronized String[] getAppLevels() {
		return appLevels;
	}

	@Override
	public void reset() {
		appLevels = EmptyArrays.EMPTY;
	}
}
