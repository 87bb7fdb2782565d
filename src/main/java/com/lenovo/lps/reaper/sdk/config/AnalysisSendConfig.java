/*
 * Keeps the "AnalysisSend" flag, which is off by default and after reset.
 */
package com.lenovo.lps.reaper.sdk.config;

import com.lenovo.lps.reaper.sdk.util.Logger;

public final class AnalysisSendConfig implements ConfigItem {

	private boolean analysisSend = false;

	@Override
	public boolean matches(String key) {
		return "AnalysisSend".equals(key);
	}

	@Override
	public void setValue(String key, String value) {
		try {
			// Only "true", ignoring case, turns the flag on; any other value, null included,
			// leaves it false.
			analysisSend = Boolean.parseBoolean(value);
		} catch (Exception e) {
			Logger.error("AnalysisStatusConfig", "", e);
		}
	}

	public boolean isAnalysisSend() {
		return analysisSend;
	}

	@Override
	public void reset() {
		analysisSend = false;
	}
}
