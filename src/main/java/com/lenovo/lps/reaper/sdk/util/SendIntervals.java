/*
 * Caps on send tasks for each time window, indexed by SendCountCalculator from the shortest window
 * to the longest.
 */
package com.lenovo.lps.reaper.sdk.util;

public final class SendIntervals {

    public static final int[] INTERVALS = new int[]{1, 2, 3, 4, 6, 8, 12};
}
