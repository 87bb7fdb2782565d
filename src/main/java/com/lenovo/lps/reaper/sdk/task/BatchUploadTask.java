/*
 * Runs as a single Runnable: the upload time is saved first, then the two report tasks are
 * submitted, LV0 before LV1, and the force flag is passed on to both.
 */
package com.lenovo.lps.reaper.sdk.task;

import com.lenovo.lps.reaper.sdk.ComponentFactory;
import com.lenovo.lps.reaper.sdk.config.ConfigManager;
import com.lenovo.lps.reaper.sdk.util.LogLevel;

/**
 * Notes the batch-upload time, then queues an LV0 and an LV1 report task on queue 2.
 */
public final class BatchUploadTask implements Runnable {

    private final boolean force;

    public BatchUploadTask(boolean force) {
        this.force = force;
    }

    @Override
    public void run() {
        // Saved before the tasks are submitted, so the time is recorded whatever the reports later
        // do.
        ConfigManager.getInstance().saveBatchUploadTime();
        TaskFactory factory = ComponentFactory.getInstance().getTaskFactory();
        TaskHandler.getInstance().submit(2, factory.createReportTask(LogLevel.LV0, force, false));
        TaskHandler.getInstance().submit(2, factory.createReportTask(LogLevel.LV1, force, false));
    }
}
