/*
 * The default log level as an int: the ordinal of LV1, which is 1.
 */
package com.lenovo.lps.reaper.sdk.util;

public final class DefaultLevelHolder {

    public static final int DEFAULT_LEVEL = LogLevel.LV1.ordinal();
}
