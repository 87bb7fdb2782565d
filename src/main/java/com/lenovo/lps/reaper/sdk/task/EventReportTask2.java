/*
 * Decides whether a reporting round should run and, if it should, reads qualifying events from
 * storage and posts them through the reporter. Events are deleted only when the post returns a
 * status other than 0 or -1. execute first requires the force flag or an allowed network priority.
 * It then requires force, a stored-event count at or above the configured threshold, or an elapsed
 * flush interval when interval checking is on. After any round whose status is not -1, the thread
 * sleeps for the seconds SdkState gives. Storage, reporter, priority and the flags must be set
 * through the setters before execute, as TaskFactory.createReportTask does.
 */
package com.lenovo.lps.reaper.sdk.task;

import com.lenovo.lps.reaper.sdk.config.ConfigManager;
import com.lenovo.lps.reaper.sdk.context.SdkContext;
import com.lenovo.lps.reaper.sdk.db.Event;
import com.lenovo.lps.reaper.sdk.db.cache.DaoManager;
import com.lenovo.lps.reaper.sdk.report.ReportManager;
import com.lenovo.lps.reaper.sdk.stats.SdkState;
import com.lenovo.lps.reaper.sdk.stats.TrafficControlManager;
import com.lenovo.lps.reaper.sdk.util.LogLevel;
import com.lenovo.lps.reaper.sdk.util.Logger;
import com.lenovo.lps.reaper.sdk.util.ReaperLogger;

/**
 * 事件分发任务
 */
public final class EventReportTask2 extends BaseTask {
    /** 是否强制发送，不管网络情况和事件个数限制都要发送 */
    private boolean forceReport;
    /** 本次事件分发的网络优先级 */
    private LogLevel priority;
    /** 是否检测上次事件发送时间 */
	private boolean intervalCheck = false;
    /** 数据库访问管理器 */
    private DaoManager storage;
    /** 日志上报管理器 */
    private ReportManager reporter;
    
	/**
	 * 使用一系列规则从数据库获取事件并且发送
	 */
    private int dispatchEvents(LogLevel priority) {
        // Stays -1 if the query or the post throws, so execute treats that round as not started
        // and skips the sleep.
        int status = -1;

        try {
            // 获取符合发送条件的事件
            Event[] events = storage.queryEvents(ConfigManager.getInstance()
                    .getAccounts(), intervalCheck);

            status = reporter.postEvents(events);
            // Only a status other than 0 and -1 counts as delivered; on 0 or -1 the events are
            // left in storage for a later query.
            if (status != 0 && status != -1) {
                storage.deleteEvents(events);
            } else {
                Logger.info("EventReportTask", "no reported event.");
            }
        } catch (Exception e) {
            // Any exception from the query, post or delete is logged and swallowed. status keeps
            // the value it last had, so a delete that fails after a successful post still returns
            // the post status.
            Logger.error("EventReportTask", "some error occured when dispatch. "
                    + e.getMessage());
        }

        return status;
    }

    private boolean isEventCountEnough(LogLevel priority) {
        // Counts events for the configured accounts under the same intervalCheck flag that
        // dispatchEvents queries with. For example, with a threshold of 20 for this priority, 19
        // stored events give false and 20 give true.
        return storage.countEvents(
                ConfigManager.getInstance().getAccounts(), intervalCheck) >= ConfigManager
                .getInstance().getEventThreshold(priority);
    }
    
    /**
     * 距离上次Flush事件已超过刷新间隔
     */
    private boolean isFlushIntervalOver(){
    	// Example: interval 60000 ms, last flush at 100000 ms, now 160000 ms; 160000 - 100000 =
    	// 60000 and 60000 <= 60000, so the interval counts as over.
    	return ConfigManager.getInstance().getFlushInterval() <= System.currentTimeMillis() - SdkContext.getInstance().getLastFlushTime();
    }

    /**
     * 对发送事件过程进行频率控制.
     */
    private void sleepBeforeNext() {
        int sleepSec = SdkState.getInstance().getSleepSeconds();
        // A value of 0 means no throttling, and the method returns at once.
        if (sleepSec != 0) {
            try {
                // The seconds are widened to long before multiplying, so large values don't
                // overflow int.
                Thread.sleep(sleepSec * 1000L);
            } catch (InterruptedException e) {
                // An interruption is recorded in SdkState rather than rethrown, and the sleep ends
                // early.
                SdkState.getInstance().markInterrupted();
                e.printStackTrace();
            }
        }
    }

    public EventReportTask2() {
    }

    @Override
    public void execute() {
        // forceReport bypasses the network-priority gate entirely.
        if (forceReport || ConfigManager.getInstance().isPriorityAllowed(priority)) {
            boolean timeCheckOver = false;
            
    		if(intervalCheck){
    			// Computed only when interval checking is on. Otherwise timeCheckOver stays false,
    			// and only force or the event count can start a round.
    			timeCheckOver = isFlushIntervalOver();
    		}

            if (forceReport || isEventCountEnough(priority) || timeCheckOver) {
            	// The last-flush time is reset only when interval checking is on and the interval
            	// has passed, whichever condition triggered the round. When the interval was not
            	// over, the timer is left untouched even for a forced round.
            	if(intervalCheck && timeCheckOver)
            		SdkContext.getInstance().resetLastFlushTime();
            	
                // 开始进行事件分发
                int status = dispatchEvents(priority);

                // A status of 0 means nothing was deleted, but it still triggers the throttle
                // sleep; only -1 skips it.
                if (status != -1) {
                    // 成功开始一轮事件分发
                    sleepBeforeNext();
                }
            } else {
                Logger.info("EventReportTask", "current number of events is not enough.");
                ReaperLogger
                        .logStatus("no need send log: current storage number of events is not enough.");
            }
        } else {
            Logger.info("EventReportTask", "not ready for reporting.");
            ReaperLogger
                    .logStatus("no need send log: the priority of current network is traffic off.");
        }
    }

    /**
     * 设置数据库存储管理器
     * 
     * @param storage
     */
    public void setStorage(DaoManager storage) {
        this.storage = storage;
    }

    /**
     * 设置事件上报管理器
     * 
     * @param reporter
     */
    public void setReporter(ReportManager reporter) {
        this.reporter = reporter;
    }

    /**
     * 设置任务网络优先级参数
     * 
     * @param priority
     */
    public void setPriority(LogLevel priority) {
        this.priority = priority;
    }

    /**
     * 设置强制分发标记，true表示任务EventReportTask会强行尝试发送日志，而不考虑当前日志个数和网络情况
     * 
     * @param forceReport
     */
    public void setForceReport(boolean forceReport) {
        this.forceReport = forceReport;
    }

    @Override
    protected synchronized void beforeRun() {
        TrafficControlManager.getInstance().checkAndUpdate();
    }
    
	/**
	 * 设置是否检测上次事件发送时间
	 * @param useTimeCheck
	 */
	public void setIntervalCheck(boolean useTimeCheck){
		this.intervalCheck = useTimeCheck;
	}

    /**
     * Skips the report while the traffic quota is exceeded.
     */
    @Override
    protected synchronized boolean shouldSkip() {
        return TrafficControlManager.getInstance().isOverQuota();
    }

    @Override
    protected synchronized void beforeExecute() {
        TrafficControlManager.getInstance().markUsageSnapshot();
    }

    @Override
    protected synchronized void afterExecute() {
        TrafficControlManager.getInstance().accumulateUsage();
    }

}
