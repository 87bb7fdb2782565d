/*
 * Subclasses override the hooks or execute, while run keeps the fixed order. A skipped run never
 * reaches beforeExecute, execute or afterExecute.
 */
package com.lenovo.lps.reaper.sdk.task;

import com.lenovo.lps.reaper.sdk.util.Logger;

/**
 * A task with hooks around its work: run() calls beforeRun, skips the work while shouldSkip
 * says so, and brackets execute() with beforeExecute and afterExecute. The hooks do nothing here;
 * execute() syncs the device id.
 */
public abstract class BaseTask implements Runnable {

    @Override
    public void run() {
        beforeRun();
        if (shouldSkip()) {
            Logger.info("BaseTask", getClass().getSimpleName() + " skipped: over quota.");
            return;
        }
        beforeExecute();
        try {
            execute();
        } finally {
            // afterExecute runs even when execute throws; beforeExecute has no such guard.
            afterExecute();
        }
    }

    /**
     * A subclass that overrides this without calling super loses the device-id sync step.
     */
    public void execute() {
        syncDeviceId();
    }

    public void syncDeviceId() {
    }

    protected void beforeRun() {
    }

    protected boolean shouldSkip() {
        return false;
    }

    protected void beforeExecute() {
    }

    protected void afterExecute() {
    }
}
