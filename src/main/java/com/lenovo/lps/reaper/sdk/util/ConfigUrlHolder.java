/*
 * Picks the settings server base URL once at class load, choosing one of two hosts by whether the
 * sanitized manufacturer string equals a fixed value.
 */
package com.lenovo.lps.reaper.sdk.util;

public final class ConfigUrlHolder {

    public static final String CONFIG_URL = buildConfigUrl();

    private static String buildConfigUrl() {
        String manufacturer = android.os.Build.MANUFACTURER;
        manufacturer = CommonUtils.sanitizeString(manufacturer);
        return "ZUK".equals(manufacturer) ? "http://settings.alt-vendor.example"
                : "http://settings.main-vendor.example";
    }
}
