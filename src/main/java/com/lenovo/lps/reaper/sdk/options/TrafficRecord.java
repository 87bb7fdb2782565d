/*
 * Immutable pair of received and sent byte counts, built by SessionManager.getTrafficRecord from
 * the uid counters and kept exactly as given, negative values included.
 */
package com.lenovo.lps.reaper.sdk.options;

/**
 * The bytes this app has received and sent, as TrafficStats counts them.
 */
public final class TrafficRecord {

    private final long rxBytes;
    private final long txBytes;

    public TrafficRecord(long rxBytes, long txBytes) {
        this.rxBytes = rxBytes;
        this.txBytes = txBytes;
    }

    public long getRxBytes() {
        return rxBytes;
    }

    public long getTxBytes() {
        return txBytes;
    }
}
