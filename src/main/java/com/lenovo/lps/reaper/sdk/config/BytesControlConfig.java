/*
 * Keeps the "BytesControl" flag, enabled by default and after reset.
 */
package com.lenovo.lps.reaper.sdk.config;

import com.lenovo.lps.reaper.sdk.util.Logger;

public final class BytesControlConfig implements ConfigItem{

	private boolean enabled = true;

	@Override
	public boolean matches(String key) {
		return "BytesControl".equals(key);
	}

	@Override
	public void setValue(String key, String value) {
		try{
			// Only "true", ignoring case, keeps the flag on; any other value, null included,
			// disables it.
			this.enabled = Boolean.parseBoolean(value);
		}catch(Exception e){
			Logger.error("BytesControlConfig", "", e);
		}
	}
	
	public boolean isEnabled(){
		return this.enabled;
	}

	@Override
	public void reset() {
		enabled = true;
	}
	
}
