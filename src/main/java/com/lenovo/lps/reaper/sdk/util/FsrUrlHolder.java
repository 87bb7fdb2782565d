/*
 * Picks the report server base URL once at class load, choosing one of two hosts by whether the
 * sanitized manufacturer string equals a fixed value.
 */
package com.lenovo.lps.reaper.sdk.util;

public final class FsrUrlHolder {

    public static final String FSR_URL = buildFsrUrl();

    private static String buildFsrUrl() {
        String manufacturer = android.os.Build.MANUFACTURER;
        manufacturer = CommonUtils.sanitizeString(manufacturer);
        return "ZUK".equals(manufacturer) ? "http://reports.alt-vendor.example"
                : "http://reports.main-vendor.example";
    }
}
