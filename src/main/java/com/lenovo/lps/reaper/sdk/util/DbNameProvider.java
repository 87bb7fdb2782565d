/*
 * Returns the local database file name, choosing between two fixed names by ConfigManager's
 * alternate-brand flag.
 */
package com.lenovo.lps.reaper.sdk.util;

import com.lenovo.lps.reaper.sdk.config.ConfigManager;

public final class DbNameProvider {

    public static String getDbName() {
        return ConfigManager.getInstance().isAlternateBrand() ? "shenqi_reaper.db" : "lenovo_reaper.db";
    }
}
