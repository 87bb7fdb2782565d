/*
 * Two log levels whose ordinals, 0 and 1, are used elsewhere as int levels.
 */
package com.lenovo.lps.reaper.sdk.util;

/**
 * Log level enumeration.
 */
public enum LogLevel {
    LV0,

    LV1;
}
