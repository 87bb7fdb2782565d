package com.lenovo.lps.reaper.sdk;

import android.content.pm.PackageInfo;

import java.util.List;

/**
 * Reports the installed packages as one "__APPINFO__" event: the names joined by "," as label,
 * their count as value. Queued on queue 0 by trackInstalledApps.
 */
final class InstalledAppsTask
  implements Runnable
{
  final AnalyticsTracker tracker;
  private final boolean isReplace;

  InstalledAppsTask(AnalyticsTracker tracker, boolean isReplace)
  {
    this.tracker = tracker;
    this.isReplace = isReplace;
  }

  public void run() {
    List<PackageInfo> packages = this.tracker.appContext.getPackageManager().getInstalledPackages(0);
    StringBuilder names = new StringBuilder();
    for (PackageInfo info : packages) {
      if (names.length() > 0) {
        names.append(',');
      }
      names.append(info.packageName);
    }
    this.tracker.trackEvent("__APPINFO__", this.isReplace ? "replace" : "installed",
        names.toString(), packages.size(), null, false);
  }
}
