package com.lenovo.lps.reaper.sdk;

import com.lenovo.lps.reaper.sdk.net.UsageTracker;

/**
 * Creates and initializes the UsageTracker on its first run and reuses it afterwards. Queued on
 * queue 0 by trackAppUsage.
 */
final class UsageTrackTask
  implements Runnable
{
  final AnalyticsTracker tracker;

  UsageTrackTask(AnalyticsTracker tracker)
  {
    this.tracker = tracker;
  }

  public void run() {
    if (this.tracker.usageTracker == null) {
      this.tracker.usageTracker = new UsageTracker();
      this.tracker.usageTracker.init();
    }
    this.tracker.usageTracker.track(this.tracker.appContext);
  }
}
