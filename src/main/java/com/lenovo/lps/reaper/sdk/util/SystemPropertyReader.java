/*
 * The class depends entirely on ReflectUtils to reach a method that is not in the public SDK.
 */
package com.lenovo.lps.reaper.sdk.util;

import com.lenovo.lps.reaper.sdk.sdac.ReflectUtils;

/**
 * Reads system properties through the hidden android.os.SystemProperties.
 */
public final class SystemPropertyReader {

    private SystemPropertyReader() {
    }

    /**
     * The property's value, or def when it cannot be read.
     */
    public static String get(String key, String def) {
        // The Class array picks the two-String overload, so key and def go through unchanged.
        Object value = ReflectUtils.invokeStaticMethod("android.os.SystemProperties", "get",
                new Class[] { String.class, String.class }, key, def);
        // A null from the reflective call, e.g. when it fails, falls back to def.
        return value == null ? def : (String) value;
    }
}
