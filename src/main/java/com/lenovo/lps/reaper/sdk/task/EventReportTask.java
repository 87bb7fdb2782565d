/*
 * Moves events from the shared in-memory EventCache into the database and, after a successful
 * non-final flush, decides which report and analysis tasks to queue. A final run drains the whole
 * cache and only stores it. A normal run takes one batch, classifies it by account and checks the
 * lock-off delay. It may then queue an LV0 report, several LV1 reports and an idle analysis task
 * through TaskHandler. setDbConnection and setTaskFactory must be called before run, because the
 * sending helpers use both.
 */
package com.lenovo.lps.reaper.sdk.task;

import com.lenovo.lps.reaper.sdk.config.ConfigManager;
import com.lenovo.lps.reaper.sdk.db.Event;
import com.lenovo.lps.reaper.sdk.db.cache.DaoManager;
import com.lenovo.lps.reaper.sdk.db.cache.EventCache;
import com.lenovo.lps.reaper.sdk.context.SdkContext;
import com.lenovo.lps.reaper.sdk.net.AccountUtils;
import com.lenovo.lps.reaper.sdk.net.NetworkUtils;
import com.lenovo.lps.reaper.sdk.stats.AnalysisManager;
import com.lenovo.lps.reaper.sdk.stats.UpdateTimer;
import com.lenovo.lps.reaper.sdk.util.LogLevel;
import com.lenovo.lps.reaper.sdk.util.Logger;
import com.lenovo.lps.reaper.sdk.util.ReaperLogger;
import com.lenovo.lps.reaper.sdk.util.SendCountCalculator;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class EventReportTask implements Runnable {

    private TaskFactory taskFactory;
    /**
     * A shared singleton; setDbConnection also points its DAO at the connection given here.
     */
    private EventCache eventStore = EventCache.getInstance();
    private DaoManager dbConnection = null;
    private boolean isFinal;

    public EventReportTask(boolean isFinal) {
        this.isFinal = isFinal;
    }

    private void sendLevel1Events(boolean exist) {
        boolean network = NetworkUtils.isNetworkReady() && !SdkContext.getInstance().isSendBlocked();
        // This reduces to: false only when an account is set and an account is required; with no
        // account it is true.
        boolean loginEnable = !(!AccountUtils.isEmpty(SdkContext.getInstance().getAccount())
                && (AccountUtils.isEmpty(SdkContext.getInstance().getAccount())
                        || SdkContext.getInstance().isAccountRequired()));
        boolean timeElapse = UpdateTimer.getInstance().isUpdateDue() && loginEnable;
        if (exist && network && timeElapse) {
            // The update timer is reset before the tasks are queued, so later runs send no LV1
            // again until it is due once more.
            UpdateTimer.getInstance().resetUpdateTime();
            int unsentEvents = dbConnection.countEvents(ConfigManager.getInstance().getAccounts(), false);
            // 根据数据库中event数目计算发送次数
            int sendCount = SendCountCalculator.computeSendCount(unsentEvents, ConfigManager.getInstance().getUpdateInterval());
            // All LV1 report tasks for this round are queued at once, one per computed send.
            for (int i = 0; i < sendCount; i++) {
                TaskHandler.getInstance().submit(2, taskFactory.createReportTask(LogLevel.LV1,
                        false, false));
            }
            ReaperLogger.logStatus("InterVal Send level1 = " + sendCount);
        }
    }

    private boolean isSendIntervalElapsed() {
        // True when at least the send interval has passed since the last send, measured in
        // wall-clock milliseconds.
        return ConfigManager.getInstance().getSendInterval() <= System.currentTimeMillis() - SdkContext.getInstance().getLastSendTime();
    }

    private boolean hasReachedThreshold(LogLevel lv) {
        // Counts stored events for the configured accounts across the whole database, not just
        // this batch, against five times the level's threshold; e.g. a threshold of 20 needs 100
        // events.
        return dbConnection.countEvents(ConfigManager.getInstance().getAccounts(), true) >= (ConfigManager.getInstance().getThreshold(lv) * 5);
    }

    /**
     * flags[0] is true when some batch event belongs to a logged-in account, and flags[1] is true
     * when some event belongs to none of them; with no logged-in accounts the result is false,
     * true. E.g. accounts {a} with events from a and b give true, true, and events only from a
     * give true, false.
     */
    private boolean[] computeLevels(List<Event> events) {
        boolean[] flags = new boolean[2];
        String[] loggedInAccounts = ConfigManager.getInstance().getAccounts();
        if (loggedInAccounts == null || loggedInAccounts.length == 0) {
            flags[0] = false;
            flags[1] = true;
        }
        else {
            Set<String> needAccountSet = new HashSet<String>();
            for (Event e : events) {
                needAccountSet.add(e.getAccount());
            }
            for (String acc : loggedInAccounts) {
                if (needAccountSet.contains(acc)) {
                    flags[0] = true;
                    needAccountSet.remove(acc);
                }
                // Stops early once every account in the batch has been matched.
                if (needAccountSet.isEmpty()) {
                    break;
                }
            }
            if (needAccountSet.isEmpty()) {
                flags[1] = false;
            }
            else {
                flags[1] = true;
            }
        }
        return flags;
    }

    private void submitAnalysisTask() {
        if (AnalysisManager.getInstance().canAnalyze()) {
            // The analyze time is recorded each time an idle task is queued.
            SdkContext.getInstance().updateAnalyzeTime();
            TaskHandler.getInstance().submit(2, taskFactory.createIdleTask());
        }
        
    }

    private void sendLevel0(boolean exist) {
        boolean send = NetworkUtils.isNetworkReady() && !SdkContext.getInstance().isSendBlocked();
        // LV0 goes out when sending is allowed and either the batch has logged-in events and the
        // stored count has reached the threshold, or any account is configured and the send
        // interval has passed.
        if (send
                && ((exist && hasReachedThreshold(LogLevel.LV0)) || 
                        (ConfigManager.getInstance().getAccounts().length > 0 && isSendIntervalElapsed()))) {
            TaskHandler.getInstance().submit(2,
                    taskFactory.createReportTask(LogLevel.LV0, false, true));// 发送lv0
            ReaperLogger.logStatus("In time send");
        }
    }

    private boolean isIntervalExceeded() {
        // The delay is configured in seconds; 1000L turns it into milliseconds as a long, so large
        // delays do not overflow int.
        return System.currentTimeMillis() - SdkContext.getInstance().getLockOffTime() >= ConfigManager.getInstance().getLockOffDelay() * 1000L;
    }

    public void setDbConnection(DaoManager dbConnection) {
        this.dbConnection = dbConnection;
        // The same connection is shared with the event cache, which uses it for inserts.
        this.eventStore.setDao(dbConnection);
    }

    public void setTaskFactory(TaskFactory taskFactory) {
        this.taskFactory = taskFactory;
    }

    @Override
    public void run() {
        List<Event> events = null;
        if (isFinal) {
            // A final run takes everything and stops after storing it.
            events = eventStore.drainAll();
        } else {
            events = eventStore.takeBatch();
        }
        if (events == null) {
            return;
        } 
        else {
            // A full database counts as success without inserting the batch, so the run still goes
            // on to the send checks.
            boolean succ = eventStore.isDbFull() ? true : eventStore.insertBatch(events); 
            if (succ && !isFinal) {
                ReaperLogger.logStatus("flush event success!");
                eventStore.resetFlushTimer();
                boolean[] flags = computeLevels(events);
                Logger.info("LEVEL", "LV0 = " + flags[0] + " LV1 = " + flags[1]);
                // Within the lock-off delay the flush still counts and the flush timer is reset,
                // but nothing is queued.
                if (!isIntervalExceeded()) {
                    ReaperLogger.logWarning("time is not over LockOff delay!");
                    return;
                }
                sendLevel0(flags[0]);//发送低优先数据
                sendLevel1Events(flags[1]);//发送高优先数据
                submitAnalysisTask();
            } 
            else {
                ReaperLogger.logStatus("flush event error!");
            }
        }
    }

}
