package com.lenovo.lps.reaper.sdk;

/**
 * Reports the crash at level 0, then hands it to the previous handler so its handling still
 * happens.
 */
final class TrackerExceptionHandler
  implements Thread.UncaughtExceptionHandler
{
  final AnalyticsTracker tracker;
  private final Thread.UncaughtExceptionHandler previousHandler;

  TrackerExceptionHandler(AnalyticsTracker tracker, Thread.UncaughtExceptionHandler previous)
  {
    this.tracker = tracker;
    this.previousHandler = previous;
  }

  public void uncaughtException(Thread t, Throwable e) {
    this.tracker.reportThrowable(e, 0);
    this.previousHandler.uncaughtException(t, e);
  }
}
