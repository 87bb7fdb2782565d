/*
 * Keeps the list of config server addresses for the "ConfigServerIp" key, falling back to the
 * shared backup host list.
 */
package com.lenovo.lps.reaper.sdk.config;

import com.lenovo.lps.reaper.sdk.util.BackupHostsHolder;
import com.lenovo.lps.reaper.sdk.util.Logger;

public final class ConfigServerIpConfig implements ConfigItem {

	/**
	 * Starts as the shared BACKUP_HOSTS array itself, and reset points back to that same array.
	 */
	private String[] serverIps = BackupHostsHolder.BACKUP_HOSTS;

	@Override
	public boolean matches(String key) {
		return "ConfigServerIp".equals(key);
	}

	@Override
	public void setValue(String key, String value) {
		try {
			this.serverIps = value.split("");
		} catch (Exception e) {
			Logger.error("ConServerIpConfig", "", e);
		}
	}

	/**
	 * Returns the stored array directly, so changes made by a caller affect this object.
	 */
	public String[] getServerIps() {
		return serverIps;
	}

	@Override
	public void reset() {
		serverIps = BackupHostsHolder.BACKUP_HOSTS;
	}
}
