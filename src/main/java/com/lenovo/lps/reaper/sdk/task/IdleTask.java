/*
 * Replaces the event source of EventSaveTask: getEvent builds the event from the analysis records
 * and removes those records from storage. setStorage must run before getEvent, because the storage
 * reference is kept here as well.
 */
package com.lenovo.lps.reaper.sdk.task;

import com.lenovo.lps.reaper.sdk.context.SdkContext;
import com.lenovo.lps.reaper.sdk.db.Analysis;
import com.lenovo.lps.reaper.sdk.db.Event;
import com.lenovo.lps.reaper.sdk.db.cache.DaoManager;
import com.lenovo.lps.reaper.sdk.util.LogLevel;

/**
 * Saves the stored analysis records as one LV0 "__ANALYSIS__" event (one record per label line,
 * the record count as value) and deletes them; no event when there are none.
 */
final class IdleTask extends EventSaveTask {

    private DaoManager storage;

    IdleTask(boolean isImmediate) {
        super(isImmediate);
    }

    @Override
    public synchronized void setStorage(DaoManager storage) {
        super.setStorage(storage);
        // Keeps its own reference for getEvent, in addition to the one passed to super.
        this.storage = storage;
    }

    @Override
    protected Event getEvent() {
        Analysis[] analyses = storage.loadAnalyses();
        if (analyses.length == 0) {
            return null;
        }
        StringBuilder label = new StringBuilder();
        for (Analysis a : analyses) {
            // Each line reads id,start,end,count,status,bytes,networkType,rssi; two records give
            // two lines and a value of 2.
            label.append(a.getId()).append(',').append(a.getStartTime()).append(',')
                    .append(a.getEndTime()).append(',').append(a.getCount()).append(',')
                    .append(a.getStatus()).append(',').append(a.getBytes()).append(',')
                    .append(a.getNetworkType()).append(',').append(a.getRssi()).append('\n');
        }
        SdkContext context = SdkContext.getInstance();
        Event event = new Event(context.getContext().getPackageName(), context.getAccount(),
                "__ANALYSIS__", "report", label.toString(), analyses.length,
                context.getUserId(), context.getUserIdClass(), LogLevel.LV0, null);
        // The records are deleted as soon as the event is built, before the event is returned to
        // be saved.
        storage.deleteAnalyses(analyses);
        return event;
    }
}
