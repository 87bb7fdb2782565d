/*
 * Implements ReportApi over a ReportCallback. setRequest and setCallback must come before load.
 * load fills one array per level, getData hands those arrays out, and markReported deletes from
 * them. getRemaining counts the file anew, so it also sees rows deleted since the load.
 */
package com.lenovo.lps.reaper.sdk.storage.db11;

import com.lenovo.lps.reaper.sdk.api.AnalyticsEvent;
import com.lenovo.lps.reaper.sdk.api.ReportApi;
import com.lenovo.lps.reaper.sdk.storage.ReportCallback;
import com.lenovo.lps.reaper.sdk.storage.ReportRequest;
import com.lenovo.lps.reaper.sdk.util.LogLevel;
import com.lenovo.lps.reaper.sdk.util.Logger;

import java.util.EnumMap;
import java.util.Map;

/**
 * Reader of db11 data files: the EVENT table of the file at the callback's path, level by level.
 * A row whose PRIO is not LV1's ordinal counts as LV0, as EventDao reads it.
 */
public class Db11Reporter implements ReportApi {

    private static final String TAG = "Db11Reporter";

    private ReportRequest request;
    private ReportCallback callback;
    /**
     * Holds one array per level from the latest load; a level never loaded gives an empty array
     * through getData.
     */
    private final Map<LogLevel, AnalyticsEvent[]> data = new EnumMap<LogLevel, AnalyticsEvent[]>(LogLevel.class);

    @Override
    public void setRequest(ReportRequest request) {
        this.request = request;
    }

    @Override
    public void setCallback(ReportCallback callback) {
        this.callback = callback;
    }

    /** Reads up to the request's limit of rows of each level. */
    @Override
    public void load() {
        // Every level other than LV1 gets the same non-LV1 selection.
        for (LogLevel level : LogLevel.values()) {
            AnalyticsEvent[] events = callback.read(selection(level), selectionArgs(), request.getLimit());
            data.put(level, events);
            Logger.debug(TAG, "loaded " + events.length + " event(s) of " + level);
        }
    }

    @Override
    public AnalyticsEvent[] getData(LogLevel level) {
        AnalyticsEvent[] events = data.get(level);
        return events == null ? new AnalyticsEvent[0] : events;
    }

    /** Deletes the first count rows that getData(level) returned. */
    @Override
    public void markReported(int count, LogLevel level) {
        // Deletes from the loaded array, so markReported before load deletes nothing.
        callback.delete(getData(level), count);
    }

    @Override
    public int getRemaining(LogLevel level) {
        return callback.count(selection(level), selectionArgs());
    }

    private static String selection(LogLevel level) {
        // Example: if LV1's ordinal is 1, LV1 takes rows where PRIO is 1, and the other levels
        // take rows where PRIO is NULL, 0, 2 and so on. NULL needs its own test because PRIO <> ?
        // is not true for NULL in SQL.
        return level == LogLevel.LV1 ? "PRIO = ?" : "PRIO IS NULL OR PRIO <> ?";
    }

    private static String[] selectionArgs() {
        return new String[] { String.valueOf(LogLevel.LV1.ordinal()) };
    }
}
