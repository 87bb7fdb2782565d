/*
 * Parses strings into int, long and float values. Null or malformed text gives the caller's
 * default, or zero in the OrZero variants, instead of an exception. Each catch covers both the
 * NumberFormatException and the NullPointerException the parse calls may throw.
 */
package com.lenovo.lps.reaper.sdk.util;

public final class NumberParser {

    public static final float parseFloatOrDefault(String strValue, float fDefault) {
        float value = fDefault;
        try {
            // parseFloat also accepts forms such as "1e3" or "NaN", and these come back as parsed
            // values rather than the default.
            value = Float.parseFloat(strValue);
        } catch (Exception e) {

        }
        return value;
    }

    public static final int parseIntOrZero(String strValue) {
        return parseIntOrDefault(strValue, 0);
    }

    public static final int parseIntOrDefault(String strValue, int iDefault) {
        int value = iDefault;
        try {
            // Text outside the int range, such as "3000000000", fails to parse and therefore also
            // yields the default.
            value = Integer.parseInt(strValue);
        } catch (Exception e) {

        }
        return value;
    }

    public static final long parseLongOrDefault(String strValue, long lDefault) {
        long value = lDefault;
        try {
            value = Long.parseLong(strValue);
        } catch (Exception e) {

        }
        return value;
    }

    public static final long parseLongOrZero(String strValue) {
        return parseLongOrDefault(strValue, 0);
    }

    public static final float parseFloatOrZero(String strValue) {
        return parseFloatOrDefault(strValue, 0);
    }

}
