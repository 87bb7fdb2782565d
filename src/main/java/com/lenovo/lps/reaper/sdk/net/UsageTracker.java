/*
 * track reads usage buckets from UsageStatsManager between windowStart and now, turns each package
 * with foreground time into an Event, and hands each event to its own save task on TaskHandler
 * queue 1. The only state is windowStart, so init must run before the first track, and consecutive
 * tracks then cover adjoining windows.
 */
package com.lenovo.lps.reaper.sdk.net;

import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;

import com.lenovo.lps.reaper.sdk.ComponentFactory;
import com.lenovo.lps.reaper.sdk.context.SdkContext;
import com.lenovo.lps.reaper.sdk.db.Event;
import com.lenovo.lps.reaper.sdk.task.TaskHandler;
import com.lenovo.lps.reaper.sdk.util.LogLevel;

import java.util.List;

/**
 * Saves one "__APPINFO__" usage event per package used in the query window (label the package,
 * value its foreground ms); the window starts 12 h back and moves to the end of each query.
 */
public class UsageTracker {

    /**
     * Epoch ms of the window's start; 0 until init runs.
     */
    private long windowStart;

    public void init() {
        windowStart = System.currentTimeMillis() - 12 * 60 * 60 * 1000L;
    }

    public void track(Context context) {
        UsageStatsManager manager = (UsageStatsManager) context
                .getSystemService(Context.USAGE_STATS_SERVICE);
        long now = System.currentTimeMillis();
        List<UsageStats> stats = manager.queryUsageStats(UsageStatsManager.INTERVAL_BEST,
                windowStart, now);
        SdkContext sdk = SdkContext.getInstance();
        for (UsageStats usage : stats) {
            // Packages with no foreground time in the window make no event.
            if (usage.getTotalTimeInForeground() > 0) {
                Event event = new Event(context.getPackageName(), sdk.getAccount(),
                        "__APPINFO__", "usage", usage.getPackageName(),
                        usage.getTotalTimeInForeground(), sdk.getUserId(), sdk.getUserIdClass(),
                        LogLevel.LV0, null);
                TaskHandler.getInstance().submit(1, ComponentFactory.getInstance()
                        .getTaskFactory().createSaveTask(event, false));
            }
        }
        // The next call starts where this query ended, so a span already queried is not asked for
        // again.
        windowStart = now;
    }
}
