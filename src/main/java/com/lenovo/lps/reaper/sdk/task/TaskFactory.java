/*
 * Builds each kind of SDK task and wires it with the shared DaoManager, ReportManager and this
 * factory, so save tasks can later request upload tasks from the same factory. setStorage and
 * setReporter must be called before the create methods. Each task receives the field values when
 * it is created, so later changes don't reach tasks already built. Every create call returns a new
 * task, but getDeviceIdSyncTask returns one lazily created instance.
 */
package com.lenovo.lps.reaper.sdk.task;

import android.content.Context;

import com.lenovo.lps.reaper.sdk.db.Event;
import com.lenovo.lps.reaper.sdk.db.cache.DaoManager;
import com.lenovo.lps.reaper.sdk.message.MessageTask;
import com.lenovo.lps.reaper.sdk.report.ReportManager;
import com.lenovo.lps.reaper.sdk.util.DetectType;
import com.lenovo.lps.reaper.sdk.util.LogLevel;

/**
 * 任务工厂
 */
public final class TaskFactory {

    private DeviceIdSyncTask deviceIdSyncTask;
    private DaoManager storage;
    private ReportManager reporter;

    public Runnable createIdleTask() {
        IdleTask task = new IdleTask(true);
        task.setStorage(storage);
        task.setTaskFactory(this);
        return task;
    }

    public Runnable createInitialTask(Context context) {
        InitialEventTask task = new InitialEventTask();
        task.setContext(context);
        // Setting storage on a save task also sets the DAO of the shared EventCache.
        task.setStorage(storage);
        task.setTaskFactory(this);
        return task;
    }

    /**
     * isImmediate makes the save task submit an upload even when the cache is neither full nor
     * due.
     */
    public Runnable createSaveTask(Event event, boolean isImmediate) {
        EventSaveTask task = new EventSaveTask(isImmediate);
        task.setEvent(event);
        task.setStorage(storage);
        task.setTaskFactory(this);
        return task;
    }

    /**
     * @param checkInterval 是否检查距离上次发送的时间间隔
     */
    public Runnable createReportTask(LogLevel priority, boolean isForce, boolean checkInterval) {
        // checkInterval turns on the flush-interval check, letting an elapsed interval trigger a
        // report even below the event threshold.
        EventReportTask2 task = new EventReportTask2();
        task.setStorage(storage);
        task.setPriority(priority);
        task.setReporter(reporter);
        task.setForceReport(isForce);
        task.setIntervalCheck(checkInterval);
        return task;
    }

    public Runnable createRestoreTask(String eventData) {
        EventRestoreTask task = new EventRestoreTask();
        task.setEventData(eventData);
        task.setTaskFactory(this);
        return task;
    }

    public Runnable createMessageTask(String title, String content) {
        MessageTask task = new MessageTask();
        task.setTitle(title);
        task.setContent(content);
        return task;
    }

    public Runnable createDetectTask(String host, DetectType type) {
        NetworkDetectTask task = new NetworkDetectTask();
        task.setDetectType(type);
        task.setHost(host);
        task.setStorage(storage);
        task.setTaskFactory(this);
        return task;
    }

    /**
     * Called by EventSaveTask when its cache is full or a flush is due; isFinal is passed through
     * unchanged.
     */
    public Runnable createUploadTask(boolean isFinal) {
        // Builds an EventReportTask, a class separate from the EventReportTask2 that
        // createReportTask makes.
        EventReportTask task = new EventReportTask(isFinal);
        task.setDbConnection(storage);
        task.setTaskFactory(this);
        return task;
    }
    
    /**
     * 设置ReportManager管理类
     * @param reportMgr 新的ReportManager对象
     */
    public void setReporter(ReportManager reportMgr) {
        this.reporter = reportMgr;
    }
    
    /**
     * 设置DaoManager对象
     * @param storageMgr 新的DaoManager对象
     */
    public void setStorage(DaoManager storageMgr) {
        this.storage = storageMgr;
    }
    
	/**
	 * 获取懒加载的任务
	 */
	public synchronized Runnable getDeviceIdSyncTask() {
		// Synchronized so that concurrent first calls create only one instance; every later call
		// returns that same instance.
		if (deviceIdSyncTask == null) {
			deviceIdSyncTask = new DeviceIdSyncTask();
		}
		return deviceIdSyncTask;
	}
}
