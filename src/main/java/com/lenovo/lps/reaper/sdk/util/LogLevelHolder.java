/*
 * The current log level as an int, fixed at class load to the default level.
 */
package com.lenovo.lps.reaper.sdk.util;

public final class LogLevelHolder {

    public static final int LEVEL = DefaultLevelHolder.DEFAULT_LEVEL;
}
