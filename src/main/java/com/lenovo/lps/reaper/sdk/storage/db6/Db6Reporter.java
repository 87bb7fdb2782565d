/*
 * setOptions and setCallback must come before load. load reads up to the limit with no selection,
 * getEvents returns that batch, and markReported deletes from the start of it. getEventCount
 * counts the file anew on each call.
 */
package com.lenovo.lps.reaper.sdk.storage.db6;

import com.lenovo.lps.reaper.sdk.api.AnalyticsEvent;
import com.lenovo.lps.reaper.sdk.storage.ReportCallback;
import com.lenovo.lps.reaper.sdk.util.Logger;

/**
 * Reader of db6 data files: the EVENT table of the file at the callback's path, all levels
 * together.
 */
public class Db6Reporter {

    private static final String TAG = "Db6Reporter";

    private Db6Options options;
    private ReportCallback callback;
    /**
     * Empty until load, so getEvents never returns null and markReported before load deletes
     * nothing.
     */
    private AnalyticsEvent[] events = new AnalyticsEvent[0];

    public void setOptions(Db6Options options) {
        this.options = options;
    }

    public void setCallback(ReportCallback callback) {
        this.callback = callback;
    }

    /** Reads up to the options' limit of rows. */
    public void load() {
        events = callback.read(null, null, options.getLimit());
        Logger.debug(TAG, "loaded " + events.length + " event(s)");
    }

    /** @return the number of rows in the file */
    public int getEventCount() {
        // Counts every row in the file, loaded or not.
        return callback.count(null, null);
    }

    /** @return the rows loaded */
    public AnalyticsEvent[] getEvents() {
        return events;
    }

    /** Deletes the first count rows loaded. */
    public void markReported(int count) {
        callback.delete(events, count);
    }
}
