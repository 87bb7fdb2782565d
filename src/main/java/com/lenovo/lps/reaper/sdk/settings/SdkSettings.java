/*
 * Each getter reads the live value from the ConfigManager singleton on every call, so a config
 * change shows at once. Nothing is cached here, and the singleton itself holds no state.
 */
package com.lenovo.lps.reaper.sdk.settings;

import com.lenovo.lps.reaper.sdk.config.ConfigManager;

/**
 * Singleton giving the server-configured switches and limits of analysis, traffic control and LV1
 * updates, as ConfigManager holds them.
 */
public final class SdkSettings {

    private static final SdkSettings instance = new SdkSettings();

    private SdkSettings() {
    }

    public static SdkSettings getInstance() {
        return instance;
    }

    /** AnalysisSendConfig. */
    public boolean isAnalysisEnabled() {
        return ConfigManager.getInstance().isAnalysisSend();
    }

    /** BytesControlConfig. */
    public boolean isTrafficControlEnabled() {
        return ConfigManager.getInstance().isBytesControlEnabled();
    }

    /** TrafficConfig's mobile limit in bytes. */
    public long getMobileTrafficLimit() {
        return ConfigManager.getInstance().getMobileTrafficLimit();
    }

    /** TrafficConfig's metered Wi-Fi limit in bytes. */
    public long getPayWifiTrafficLimit() {
        return ConfigManager.getInstance().getPayWifiTrafficLimit();
    }

    /** UpdateIntervalConfig in ms. */
    public long getUpdateInterval() {
        return ConfigManager.getInstance().getUpdateInterval();
    }
}
