/*
 * Routes runnables to one of four fixed thread pools by task type and reports whether the
 * submission was accepted. Each pool has a queue bounded at 1000 tasks. When a queue is full and
 * its pool has no spare thread, the task is rejected and submit returns false.
 */
package com.lenovo.lps.reaper.sdk.task;

import com.lenovo.lps.reaper.sdk.util.Logger;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 单例模式，任务管理类
 */
public final class TaskHandler {
    /** 线程池* */
    private final ThreadPoolExecutor ioExecutor = new ThreadPoolExecutor(2, 2,
            0, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(1000));
    /**
     * With a bounded LinkedBlockingQueue, this pool grows from 2 to 4 threads only once its
     * 1000-slot queue is full.
     */
    private final ThreadPoolExecutor networkExecutor = new ThreadPoolExecutor(
            2, 4, 0, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(1000));
    /**
     * The single-thread pools (types 2 and 3) run their tasks one at a time in submission order.
     */
    private final ThreadPoolExecutor highExecutor = new ThreadPoolExecutor(1,
            1, 0, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(1000));
    private final ThreadPoolExecutor lowExecutor = new ThreadPoolExecutor(1, 1,
            0, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(1000));
    /** 单例模式* */
    private static TaskHandler instance = new TaskHandler();

    public static TaskHandler getInstance() {
        return instance;
    }

    public boolean submit(int taskType, Runnable task) {
        boolean isSubmitted = true;
        try {
            // A taskType outside 0 to 3 matches no case, so the task is never run and submit still
            // returns true.
            switch (taskType) {
                case 0:
                    ioExecutor.submit(task);
                    break;
                case 1:
                    networkExecutor.submit(task);
                    break;
                case 2:
                    highExecutor.submit(task);
                    break;
                case 3:
                    lowExecutor.submit(task);
                    break;
            }
        } catch (RejectedExecutionException e) {
            isSubmitted = false;
            Logger.error("TaskHandler",
                    "Too Many Task At a Time. Please Wait...");
        } catch (Exception e) {
            isSubmitted = false;
            Logger.exception("TaskHandler", e.getMessage(), e);
        }

        return isSubmitted;
    }
}
