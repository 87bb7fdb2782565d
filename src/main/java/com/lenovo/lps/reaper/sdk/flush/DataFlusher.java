/*
 * A process-wide singleton that owns at most one daemon Timer. start schedules flush with an
 * interval read once from ConfigManager, and stop cancels the timer so that a later start can
 * schedule again.
 */
package com.lenovo.lps.reaper.sdk.flush;

import android.content.Context;

import com.lenovo.lps.reaper.sdk.ComponentFactory;
import com.lenovo.lps.reaper.sdk.config.ConfigManager;
import com.lenovo.lps.reaper.sdk.task.TaskFactory;
import com.lenovo.lps.reaper.sdk.task.TaskHandler;

import java.util.Timer;
import java.util.TimerTask;

/**
 * While started, queues the upload task (queue 3) and the device id sync task (queue 0) every
 * report interval, so cached events go out even when no new event arrives.
 */
public final class DataFlusher {

    private static DataFlusher instance = null;
    private Timer timer = null;

    private DataFlusher() {
    }

    /**
     * The tasks reach the app through ComponentFactory, so the context is not kept.
     */
    public static synchronized DataFlusher getInstance(Context context) {
        if (instance == null) {
            instance = new DataFlusher();
        }
        return instance;
    }

    /**
     * A second start while running returns early without reading the interval again; call stop and
     * then start to pick up a changed report interval.
     */
    public synchronized void start() {
        if (timer != null) {
            return;
        }
        long interval = ConfigManager.getInstance().getReportInterval();
        // A daemon timer thread does not keep the process alive.
        timer = new Timer("DataFlusher", true);
        // The first run waits one full interval; after that, runs repeat with a fixed delay of one
        // interval between them.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                flush();
            }
        }, interval, interval);
    }

    public synchronized void stop() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    private void flush() {
        TaskFactory factory = ComponentFactory.getInstance().getTaskFactory();
        // Without a task factory this tick submits nothing and waits for the next one.
        if (factory != null) {
            TaskHandler.getInstance().submit(3, factory.createUploadTask(false));
            TaskHandler.getInstance().submit(0, factory.getDeviceIdSyncTask());
        }
    }
}
