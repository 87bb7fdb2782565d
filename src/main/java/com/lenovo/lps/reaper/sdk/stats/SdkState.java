/*
 * Singleton failure counter, updated after each post and read for the pause; every method holds
 * the instance lock.
 */
package com.lenovo.lps.reaper.sdk.stats;

/**
 * Back-off of the report rounds: each consecutive failed post adds 5 s of pause before the next
 * round, up to 60 s; a successful post or an interrupted pause clears it.
 */
public final class SdkState {

	private static final SdkState instance = new SdkState();
	private int failures = 0;

	private SdkState() {
	}

	public static SdkState getInstance() {
		return instance;
	}

	public synchronized void onReportSuccess() {
		failures = 0;
	}

	public synchronized void onReportFailure() {
		// The cap of 12 is where 12 × 5 reaches the 60 s ceiling, so the count stays small; 3
		// failures, for example, give 15 s.
		if (failures < 12) {
			failures++;
		}
	}

	/**
	 * 0 with no failures, else 5 s per consecutive failure, at most 60.
	 */
	public synchronized int getSleepSeconds() {
		return Math.min(failures * 5, 60);
	}

	public synchronized void markInterrupted() {
		failures = 0;
	}
}
