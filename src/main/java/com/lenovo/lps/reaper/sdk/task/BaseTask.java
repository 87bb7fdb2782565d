package com.lenovo.lps.reaper.sdk.task;

import com.lenovo.lps.reaper.sdk.util.Logger;

/**
 * A task with hooks around its work: run() calls startTask, skips the work while isTaskRunning
 * says so, and brackets execute() with pauseTask and resumeTask. The hooks do nothing here;
 * execute() syncs the device id.
 */
public abstract class BaseTask implements Runnable {

    @Override
    public void run() {
        startTask();
        if (isTaskRunning()) {
            Logger.info("BaseTask", getClass().getSimpleName() + " skipped: still running or over quota.");
            return;
        }
        pauseTask();
        try {
            execute();
        } finally {
            resumeTask();
        }
    }

    public void execute() {
        syncDeviceId();
    }

    public void syncDeviceId() {
    }

    protected void startTask() {
    }

    protected boolean isTaskRunning() {
        return false;
    }

    protected void pauseTask() {
    }

    protected void resumeTask() {
    }
}
