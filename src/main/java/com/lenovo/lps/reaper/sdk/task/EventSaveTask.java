/*
 * Validates one event and adds it to the shared EventCache. An upload task from the TaskFactory is
 * then submitted to TaskHandler's single-thread type-3 queue when an immediate flush was
 * requested, the cache is full or a flush is due. Subclasses override getEvent to build the event,
 * and run calls it once per execution. The cache singleton is shared by every instance, so
 * setStorage on any task changes its DAO for all.
 */
package com.lenovo.lps.reaper.sdk.task;

import com.lenovo.lps.reaper.sdk.AnalyticsTracker;
import com.lenovo.lps.reaper.sdk.context.SdkContext;
import com.lenovo.lps.reaper.sdk.db.Event;
import com.lenovo.lps.reaper.sdk.db.cache.DaoManager;
import com.lenovo.lps.reaper.sdk.db.cache.EventCache;
import com.lenovo.lps.reaper.sdk.util.Logger;
import com.lenovo.lps.reaper.sdk.util.ReaperLogger;

/**
 * 任务类，将符合规则的event对象保存到缓存中，当缓存已满或者到达刷新间隔时，提交上传任务
 */
public class EventSaveTask implements Runnable {
    /** 当前的Event对象 */
    private Event event;
    /** 数据库的管理类 */
    private DaoManager storage = null;
    /** 任务工厂 */
    private TaskFactory taskFactory;
    /** 缓存管理类 */
    private EventCache cacheManager = EventCache.getInstance();

    /** 是否立即将数据保存到数据库并且上传服务器 */
    private boolean flushNow = false;

    public EventSaveTask(boolean isImmediate) {
        this.flushNow = isImmediate;
    }

    /**
     * 获取对应的event对象
     * 
     * @return 当前的event对象，未设置时为null
     */
    protected Event getEvent() {
        return this.event;
    }

    /**
     * 设置event对象
     * 
     * @param event
     */
    public void setEvent(Event event) {
        this.event = event;
    }

    /**
     * 设置储存数据库的管理类
     * 
     * @param storage
     */
    public synchronized void setStorage(DaoManager storage) {
        this.storage = storage;
        cacheManager.setDao(this.storage);
    }
    
    /**
     * 设置任务任务工厂
     * @param factory 任务工厂
     */
    public void setTaskFactory(TaskFactory factory) {
        this.taskFactory = factory;
    }

    @Override
    public void run() {
    	// Events are dropped only when data reporting is not permitted and local saving is also
    	// off; either one alone lets the event through.
    	boolean allowSave = SdkContext.getInstance().isLocalSaveEnabled();
        // 检查SDK当前是否允许发送数据
        if (!AnalyticsTracker.getInstance().isPermitReportData() && !allowSave) {
            // 如果不允许则当前当前日志操作直接抛弃不做
            ReaperLogger.logWarning("event not save when sdk disabled");
            return;
        }

        event = getEvent();
        int status = 0;

        // A null event, such as a subclass's getEvent returning null, or an event failing check()
        // gets status 1.
        if (event != null && event.check()) {
            status = 0;
        } else {
            status = 1;
        }

        // With flushNow, an invalid event is not cached, but the upload below can still be
        // submitted, so a forced flush runs without it.
        if (!flushNow && status != 0) {
            Logger.warning("EventSaveTask", "generate event fail.");
        } else {
            if (status == 0) {
            	// 如果没有异常那么保存数据
            	cacheManager.addEvent(event);
            }
            
            ReaperLogger.logStatus("EventCache is Full: " + cacheManager.isCacheFull());
            ReaperLogger.logStatus("Event flush interval is Over 1 minute: " + cacheManager.isFlushDue());
            // 判断是否是应该启动发送事件任务
            // 还是等待积累更多事件
            if (flushNow || cacheManager.isCacheFull() || cacheManager.isFlushDue()) {
                // taskFactory must have been set before run reaches this branch.
                Runnable task = taskFactory.createUploadTask(flushNow);
                TaskHandler.getInstance().submit(3,
                		task);
            }
        }
    }

}
