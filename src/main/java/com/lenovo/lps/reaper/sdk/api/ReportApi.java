package com.lenovo.lps.reaper.sdk.api;

import com.lenovo.lps.reaper.sdk.storage.ReportCallback;
import com.lenovo.lps.reaper.sdk.storage.ReportRequest;
import com.lenovo.lps.reaper.sdk.util.LogLevel;

/**
 * Reader of another app's data file whose events are reported level by level.
 */
public interface ReportApi {

    /** Sets the request that limits the rows loaded. */
    void setRequest(ReportRequest request);

    /** Sets the callback that carries the data file's path. */
    void setCallback(ReportCallback callback);

    /** Loads the events of the data file. */
    void load();

    /** @return the events loaded for the level */
    AnalyticsEvent[] getData(LogLevel level);

    /** Removes the first count events of getData(level) from the data file. */
    void markReported(int count, LogLevel level);

    /** @return the number of events of the level still in the data file */
    int getRemaining(LogLevel level);
}
