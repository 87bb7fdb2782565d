/*
 * Reports whether the interval from SdkSettings has passed since ConfigManager last saved an
 * update time, and resetUpdateTime saves a new time to measure from.
 */
package com.lenovo.lps.reaper.sdk.stats;

import com.lenovo.lps.reaper.sdk.config.ConfigManager;
import com.lenovo.lps.reaper.sdk.settings.SdkSettings;

public class UpdateTimer {
    private static UpdateTimer instance = null;
    private ConfigManager config = null;

    private UpdateTimer() {
        this.config = ConfigManager.getInstance();
    }

    public static UpdateTimer getInstance() {
        synchronized (UpdateTimer.class) {
            if (instance == null) {
                instance = new UpdateTimer();
            }
        }
        return instance;
    }

    public synchronized void resetUpdateTime() {
        this.config.saveUpdateTime();
    }

    public synchronized boolean isUpdateDue() {
        // The interval is read from SdkSettings on every call, so a changed setting applies at
        // once. Reaching it exactly counts as due.
        return System.currentTimeMillis() - this.config.getLastUpdateTime() >= SdkSettings.getInstance().getUpdateInterval();
    }

}
