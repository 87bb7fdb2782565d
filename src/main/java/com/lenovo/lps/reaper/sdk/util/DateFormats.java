/*
 * Formats the current time as HHmmss and the current date as yyyy-MM-dd, using the default locale
 * and time zone. Both methods share static SimpleDateFormat instances, which are not thread-safe,
 * so they synchronize on the class.
 */
package com.lenovo.lps.reaper.sdk.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Shared date formats utility class.
 */
public final class DateFormats {

    private static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("HHmmss");

    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");

    public static synchronized String getTimeString() {
        Date now = new Date();
        return TIME_FORMAT.format(now);
    }

    public static synchronized String getDateString() {
        Date now = new Date();
        return DATE_FORMAT.format(now);
    }

}
