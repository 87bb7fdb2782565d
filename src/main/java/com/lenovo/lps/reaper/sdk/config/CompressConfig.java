/*
 * Decides whether a batch of a given size should be compressed, using a separate threshold per
 * network kind set from three keys. setValue routes each key to its threshold, and shouldCompress
 * picks the threshold by the current network type.
 */
package com.lenovo.lps.reaper.sdk.config;

import com.lenovo.lps.reaper.sdk.net.NetworkUtils;
import com.lenovo.lps.reaper.sdk.util.Logger;

public final class CompressConfig implements ConfigItem {
	private static final String TAG = CompressConfig.class.getSimpleName();
	private int level2G;
	private int level3G4G;
	private int levelWifi;

	/**
	 * Calls reset so the default thresholds of 2, 2 and 3 are defined in one place.
	 */
	public CompressConfig() {
		reset();
	}

	@Override
	public boolean matches(String key) {
		return "Compress2G".equals(key) || "Compress3G4G".equals(key)
				|| "CompressWifi".equals(key);
	}

	@Override
	public void setValue(String key, String value) {
		try {
			int level = Integer.parseInt(value);
			if (key.equals("Compress2G")) {
				level2G = level;
			} else if (key.equals("Compress3G4G")) {
				level3G4G = level;
			} else {
				levelWifi = level;
			}
			Logger.info(TAG, key + ":" + level);
		} catch (Exception e) {
			Logger.error(TAG, "Wrong Value: " + value, e);
		}
	}

	/**
	 * A threshold of zero or less turns compression off for that network. With the Wi-Fi default
	 * of 3, a count of 3 compresses and a count of 2 does not. Any network type other than 2, 3 or
	 * 4 never compresses.
	 */
	public boolean shouldCompress(int count) {
		switch (NetworkUtils.getNetworkType()) {
		case 2:
			return levelWifi > 0 ? count >= levelWifi : false;
		case 3:
			return level3G4G > 0 ? count >= level3G4G : false;
		case 4:
			return level2G > 0 ? count >= level2G : false;
		}

		return false;
	}

	@Override
	public void reset() {
		level2G=2;
		level3G4G=2;
		levelWifi=3;
	}
}
