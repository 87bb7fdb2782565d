/*
 * Keeps an on/off flag for the "AdditionLogItemConfig" key, on by default and after reset.
 */
package com.lenovo.lps.reaper.sdk.config;

import com.lenovo.lps.reaper.sdk.util.Logger;

class AdditionLogItemConfig implements ConfigItem{
	private static final String TAG = AdditionLogItemConfig.class.getSimpleName();
	
	private boolean enabled = true;

	@Override
	public boolean matches(String key) {
		return "AdditionLogItemConfig".equals(key);
	}
	

	@Override
	public void setValue(String key, String value) {
		try{
			// parseBoolean yields true only for "true" in any letter case; any other text, null
			// included, turns the flag off rather than failing.
			this.enabled = Boolean.parseBoolean(value);
			Logger.info(TAG, key + ":" + value);
		}catch(Exception e){
			Logger.error(TAG, e.getMessage(), e);
		}
		
	}
	
	public boolean isEnabled(){
		return this.enabled;
	}
	
	@Override
	public void reset() {
		this.enabled = true;
	}
	
}
