/*
 * Process-wide singleton whose synchronized methods keep the session state. startSession resets
 * the queue numbers. Each startPage advances the page queue number, records the page's start time
 * and refreshes the activity time that isSessionExpired measures from. endPage only records an end
 * time, and durations are read back by page name from the two maps. Page names are the keys, so
 * pages with the same name share one entry.
 */
package com.lenovo.lps.reaper.sdk.net;

import android.content.Context;
import android.net.TrafficStats;

import com.lenovo.lps.reaper.sdk.config.ConfigManager;
import com.lenovo.lps.reaper.sdk.options.TrafficRecord;

import java.util.HashMap;
import java.util.Map;

/**
 * The tracker's session: the initialized flag, the page and user-action queue numbers, and the
 * start and end times of pages. A session expires after the AddSessionInterval without a new
 * session or page.
 */
public final class SessionManager {

    private static final SessionManager instance = new SessionManager();

    private boolean initialized = false;
    private int pageQueueNo = 0;
    private int userActionQueueNo = 0;
    /**
     * 0 until the first startSession or startPage, so before them isSessionExpired is true for any
     * interval smaller than the current epoch time in ms.
     */
    private long lastActiveTime = 0;
    private final Map<String, Long> pageStarts = new HashMap<String, Long>();
    private final Map<String, Long> pageEnds = new HashMap<String, Long>();

    private SessionManager() {
    }

    public static SessionManager getInstance() {
        return instance;
    }

    public synchronized boolean isInitialized() {
        return initialized;
    }

    public synchronized void markInitialized() {
        initialized = true;
    }

    /**
     * Resets both queue numbers and notes the start time.
     */
    public synchronized void startSession() {
        pageQueueNo = 0;
        userActionQueueNo = 0;
        lastActiveTime = System.currentTimeMillis();
    }

    public synchronized boolean isSessionExpired() {
        // The interval is compared with a difference in ms. For example, last activity at 10000,
        // now at 40000 and an interval of 30000 give a difference of 30000, which is not greater,
        // so the session has not yet expired.
        return System.currentTimeMillis() - lastActiveTime > ConfigManager.getInstance()
                .getSessionInterval();
    }

    public synchronized void startPage(String page) {
        long now = System.currentTimeMillis();
        pageQueueNo++;
        pageStarts.put(page, now);
        // Restarting a page clears its old end, so its duration runs open again from the new
        // start.
        pageEnds.remove(page);
        lastActiveTime = now;
    }

    public synchronized void endPage(String page) {
        // Ending a page that was never started stores an end that getEventDuration ignores,
        // because without a start it returns 0.
        pageEnds.put(page, System.currentTimeMillis());
    }

    /**
     * The page's end (or now, while it is open) minus its start in ms; 0 for an unknown page.
     */
    public synchronized long getEventDuration(String page) {
        Long start = pageStarts.get(page);
        if (start == null) {
            return 0;
        }
        Long end = pageEnds.get(page);
        // Example: a start of 1000 and an end of 4000 give 3000; with no end and now at 5000, it
        // gives 4000.
        return (end == null ? System.currentTimeMillis() : end) - start;
    }

    /**
     * Now minus the page's start in ms; 0 for an unknown page.
     */
    public synchronized long getPageLoadTime(String page) {
        Long start = pageStarts.get(page);
        // Ignores any recorded end, so after endPage this value keeps growing.
        return start == null ? 0 : System.currentTimeMillis() - start;
    }

    public synchronized void increaseUserActionQueueNo() {
        userActionQueueNo++;
    }

    public synchronized int getPageQueueNo() {
        return pageQueueNo;
    }

    public synchronized int getUserActionQueueNo() {
        return userActionQueueNo;
    }

    /**
     * The bytes the app's uid has received and sent.
     */
    public TrafficRecord getTrafficRecord(Context context) {
        int uid = context.getApplicationInfo().uid;
        return new TrafficRecord(TrafficStats.getUidRxBytes(uid), TrafficStats.getUidTxBytes(uid));
    }
}
