package com.lenovo.lps.reaper.sdk;

/**
 * Queued on queue 0 by startServices, after the session visits have been reset.
 */
final class FlushTask
  implements Runnable
{
  final AnalyticsTracker tracker;

  FlushTask(AnalyticsTracker tracker)
  {
    this.tracker = tracker;
  }

  public void run() {
    this.tracker.store.addSessionVisits();
  }
}
