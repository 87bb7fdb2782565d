package com.lenovo.lps.reaper.sdk;

import com.lenovo.lps.reaper.sdk.stats.TrafficControlManager;

/**
 * Queued on queue 3 by scheduleCleanup; it refreshes traffic control.
 */
final class CleanupTask
  implements Runnable
{
  final AnalyticsTracker tracker;

  CleanupTask(AnalyticsTracker tracker)
  {
    this.tracker = tracker;
  }

  public void run() {
    TrafficControlManager.getInstance().updateTrafficControl();
  }
}
