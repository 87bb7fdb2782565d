/*
 * Returns the relative path of the device-id file, choosing one of two hidden directories by
 * ConfigManager's alternate-brand flag.
 */
package com.lenovo.lps.reaper.sdk.util;

import com.lenovo.lps.reaper.sdk.config.ConfigManager;

public final class DidPathProvider {

    public static String getDidPath() {
        return ConfigManager.getInstance().isAlternateBrand() ? "/.ZUKReaper/did" : "/.LenovoReaper/did";
    }
}
