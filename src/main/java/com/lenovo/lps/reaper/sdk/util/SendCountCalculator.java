/*
 * Estimates how many send tasks to schedule from a pending message count and a time window in
 * milliseconds. It computes about one task per 300 messages, caps that by a per-window limit from
 * SendIntervals, then adds 30% plus one.
 */
package com.lenovo.lps.reaper.sdk.util;

import android.text.format.DateUtils;

/**
 * Send count calculator.
 */
public final class SendCountCalculator {

    /**
     * Compute the count of message send tasks.
     *
     * @param count
     * @param timePeriod in ms
     */
    public static int computeSendCount(int count, long timePeriod) {
        long minutes = timePeriod / DateUtils.MINUTE_IN_MILLIS;
        int interval = 0;
        // A window under one minute or over 1440 minutes leaves interval at 0, so need becomes 0
        // and the result is 1.
        if (minutes >= 1 && minutes <= 30) {
            interval = SendIntervals.INTERVALS[0];
        } else if (minutes > 30 && minutes <= 120) {
            interval = SendIntervals.INTERVALS[1];
        } else if (minutes > 120 && minutes <= 240) {
            interval = SendIntervals.INTERVALS[2];
        } else if (minutes > 240 && minutes <= 480) {
            interval = SendIntervals.INTERVALS[3];
        } else if (minutes > 480 && minutes <= 720) {
            interval = SendIntervals.INTERVALS[4];
        } else if (minutes > 720 && minutes <= 960) {
            interval = SendIntervals.INTERVALS[5];
        } else if (minutes > 960 && minutes <= 1440) {
            interval = SendIntervals.INTERVALS[6];
        }
        
        // Rounds up only when more than 10 messages are left over: 650 gives a remainder of 50 and
        // max 3, while 305 gives a remainder of 5 and max 1.
        int remain = count % 300;
        int max = 0;
        if (remain > 10) {
            max = count / 300 + 1;
        } else {
            max = count / 300;
        }
        // With 650 messages over 90 minutes: interval 2, need min(3, 2) = 2, and the result is
        // (int)(2 * 1.3 + 1) = (int)3.6 = 3.
        int need = Math.min(max, interval);

        // Multiply by 1.3 and plus 1.
        return (int) (need * 1.3 + 1);
    }
}
