/*
 * Holds the integer limit for the "BatteryCtrl" key, 20 by default and after reset.
 */
package com.lenovo.lps.reaper.sdk.config;

import com.lenovo.lps.reaper.sdk.util.Logger;

public final class BatteryCtrlConfig implements ConfigItem{

	private int limit =20;

	@Override
	public boolean matches(String key) {
		return "BatteryCtrl".equals(key);
	}

	@Override
	public void setValue(String key, String value) {
		try{
			// Any parse failure is logged and the previous limit stays in effect.
			this.limit = Integer.parseInt(value);
		}catch(Exception e){
			Logger.error("BatteryCtrlConfig", "", e);
		}
	}
	
	public int getLimit(){
		return this.limit;
	}

	@Override
	public void reset() {
		limit = 20;
	}
	
}
