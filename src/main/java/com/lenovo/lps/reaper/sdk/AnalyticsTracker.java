package com.lenovo.lps.reaper.sdk;

import android.content.Context;
import android.content.IntentFilter;

import com.lenovo.lps.reaper.sdk.api.ParamMap;
import com.lenovo.lps.reaper.sdk.config.ConfigManager;
import com.lenovo.lps.reaper.sdk.db.Event;
import com.lenovo.lps.reaper.sdk.db.cache.DaoManager;
import com.lenovo.lps.reaper.sdk.flush.DataFlusher;
import com.lenovo.lps.reaper.sdk.message.MessageDispatcher;
import com.lenovo.lps.reaper.sdk.message.OnMsgListener;
import com.lenovo.lps.reaper.sdk.net.NetworkUtils;
import com.lenovo.lps.reaper.sdk.net.SessionManager;
import com.lenovo.lps.reaper.sdk.net.UsageTracker;
import com.lenovo.lps.reaper.sdk.receiver.BatteryInfoReceiver;
import com.lenovo.lps.reaper.sdk.receiver.LockOffDelayReceiver;
import com.lenovo.lps.reaper.sdk.settings.TrackerSettings;
import com.lenovo.lps.reaper.sdk.task.BatchUploadTask;
import com.lenovo.lps.reaper.sdk.task.DispatchOtherAppDataTask;
import com.lenovo.lps.reaper.sdk.task.TaskFactory;
import com.lenovo.lps.reaper.sdk.task.TaskHandler;
import com.lenovo.lps.reaper.sdk.task.UpdateTask;
import com.lenovo.lps.reaper.sdk.util.CommonUtils;
import com.lenovo.lps.reaper.sdk.util.DetectType;
import com.lenovo.lps.reaper.sdk.util.FrameworkVersion;
import com.lenovo.lps.reaper.sdk.util.LogLevel;
import com.lenovo.lps.reaper.sdk.util.Logger;
import com.lenovo.lps.reaper.sdk.util.ReaperLogger;

import java.util.Map;

/**
 * Process-wide tracker created eagerly and reached only through getInstance(); its public methods
 * are the face the service and the report code use. The constructor never touches a Context:
 * appContext is set by start or resume, and store and taskFactory stay null until init() has run
 * loadComponents. initState is 1 from the constructor and becomes 0 only in start.
 */
final public class AnalyticsTracker {
    private static AnalyticsTracker instance = new AnalyticsTracker();
    DaoManager store;
    UsageTracker usageTracker;
    private SessionManager sessionManager;
    private ConfigManager preferences;
    private TaskFactory taskFactory;
    private int initState;
    private BatteryInfoReceiver batteryReceiver;
    private LockOffDelayReceiver userPresentReceiver;
    Context appContext;
    private boolean enabled;

    private ParamMap pendingParams;
    private final ComponentFactory components;

    private AnalyticsTracker() {
        sessionManager = SessionManager.getInstance();
        preferences = ConfigManager.getInstance();
        initState = 1;
        enabled = true;
        pendingParams = new ParamMap();
        components = ComponentFactory.getInstance();
        batteryReceiver = new BatteryInfoReceiver();
        userPresentReceiver = new LockOffDelayReceiver();
    }

    /**
     * Returns the one eagerly built instance, so it is never null.
     */
    public static AnalyticsTracker getInstance() {
        return instance;
    }

    /**
     * A null param comes back as null: the length call throws and the catch returns it unchanged.
     * Example: a 200-character category with length 128 keeps its first 128 characters.
     */
    private String truncate(String param, int length) {
        try {
            if (param.length() > length) {
                Logger
                        .warn("AnalyticsTracker",
                                "Each length of parameters value should less than 128 character, or will be CUT");
                param = param.substring(0, length);
            }
        } catch (Exception e) {
        }
        return param;
    }

    /**
     * Only levels 0 and 1 are reported; any other level is dropped without logging. The level goes
     * through to trackEvent as the event value, with priority LV0.
     */
    void reportThrowable(Throwable throwable, int level) {
        if ((throwable == null) || ((level != 0) && (level != 1))) {
            if (throwable == null) {
                ReaperLogger.logError("throwable is null");
            }
            return;
        }
        // Reports the innermost cause, so a wrapped exception is reported under the root
        // exception's class name.
        while (throwable.getCause() != null) {
            throwable = throwable.getCause();
        }
        String name = throwable.getClass().getName();
        String message = throwable.getMessage();
        if ((name == null) || (name.length() == 0)) {
            return;
        }
        StringBuilder builder = new StringBuilder(4096);
        // A null message is appended as the text "null". The report is cut to 4096 characters: a
        // 5000-character trace keeps its first 4096.
        builder.append(message).append("\n");
        for (StackTraceElement element : throwable.getStackTrace()) {
            builder.append(element.getClassName())
                    .append(".").append(element.getMethodName())
                    .append("() ").append(element.getFileName())
                    .append(":").append(element.getLineNumber())
                    .append("\n");
        }
        trackEvent("__THROWABLE__", name,
                builder.length() >= 4096 ? builder
                        .toString().substring(0, 4096) : builder
                        .toString(), level, LogLevel.LV0, null, false);
    }

    /**
     * Takes the pending params only when no explicit params are given. Explicit params win and
     * leave the pending ones in place for a later call. With immediate set, the save runs on the
     * caller's thread; otherwise it goes on queue 1.
     */
    private void sendEvent(String category, String action, String label,
            double value, LogLevel level, ParamMap params, boolean immediate) {
        ParamMap pendingParamCopy = null;
        // With analytics switched off by server config, pending params are dropped as well, so
        // they never carry over to a later event.
        if (!this.preferences.isAnalyticsEnabled()) {
            clearParams();
            ReaperLogger.logWarning("server config analytics sdk disabled");
            return;
        }
        if ((params == null) && (!this.pendingParams.isEmpty())) {
            pendingParamCopy = this.pendingParams.copy();
            clearParams();
        } else if (params != null) {
            pendingParamCopy = params.copy();
        }
        // the caller's level, else the category preset, else the server config
        if (level == null) {
            level = CommonUtils.getLogLevelForKey(category);
        }
        if (level == null) {
            level = this.preferences.getLogLevel(category, action);
        }
        // The OS version extras are added to the per-event copy and never to pendingParams. A map
        // is created if the event had no params.
        if(FrameworkVersion.isEnabled()){
        	if (pendingParamCopy == null) {
        		pendingParamCopy = new ParamMap();
        	}
            pendingParamCopy.putExtra("interOsVersion", FrameworkVersion.getInternalVersion());
            pendingParamCopy.putExtra("extOsVersion", FrameworkVersion.getDisplayVersion());
        }
        TrackerSettings config = TrackerSettings.getInstance();
        // Category and action are cut to 128 characters and the label to 5120.
        category = truncate(category, 128);
        action = truncate(action, 128);
        label = truncate(label, 5120);

        Event event = new Event(appContext.getPackageName(), config.getAppKey(),
                category, action, label, value, config.getAppVersionName(),
                config.getAppVersionCode(), level, pendingParamCopy);
        // A rejected event also drops pending params, matching the disabled path.
        if (!event.check()) {
            clearParams();
        } else {
            Runnable saveTask = this.taskFactory.createSaveTask(event, false);
            if (immediate) {
                saveTask.run();
            } else {
                TaskHandler.getInstance().submit(1, saveTask);
            }
        }
    }

    /**
     * Runs its body at most once, guarded by the SessionManager flag. An exception is logged and
     * swallowed before markInitialized, so the next call tries again from the start.
     */
    private synchronized void init() {
        try {
            if (!this.sessionManager.isInitialized()) {
                ReaperLogger.logStatus("analytics sdk is initializing");
                ReaperLogger
                        .writeVerbose("----########################----");
                ReaperLogger.writeDebug("[sdk instruction]");
                ReaperLogger.writeInfo("thanks for using Avatar analytics sdk!");
                ReaperLogger.writeInfo("sdk release page:");
                ReaperLogger
                        .writeInfo("http://data.examplecorp.example/avatar/document.html");
                ReaperLogger.writeDebug("[log instruction]");
                ReaperLogger.writeInfo("[call] means you called the api");
                ReaperLogger
                        .writeInfo("[status] report the analytics sdk status");
                ReaperLogger
                        .writeInfo("[info] some useful info, for instance, the manifest config");
                ReaperLogger
                        .writeInfo("[warning] attention please, which may cause the unexpected result");
                ReaperLogger
                        .writeInfo("[error] something error happened, fix it");
                ReaperLogger.writeDebug("[debug instraction]");
                ReaperLogger
                        .writeInfo("call api: showLog(true) , then you can watch the \"AnalyticsTrackerLog\" Tag for debug infomation.");
                ReaperLogger
                        .writeInfo("you can see the detail log in examplecorp office net without config \"lenovo:customReaperServer\" in manifest. please visit:");
                ReaperLogger
                        .writeInfo("http://realtime.data.examplecorp.example/bugatti/");
                ReaperLogger
                        .writeVerbose("----########################----");
                this.components.init(appContext);
                loadComponents();
                // Must come before markInitialized: installExceptionHandler checks the same flag
                // and would do nothing afterwards.
                installExceptionHandler();
                ReaperLogger.logStatus("initialize finished");
                sessionManager.markInitialized();
            }
        } catch (Exception e) {
            ReaperLogger
                    .logError("error occured when initital. check configuration please.");
            ReaperLogger.logException(e);
            Logger.error("AnalyticsTracker", e.getMessage(), e);
        }
    }

    private void loadComponents() {
        this.store = this.components.getDaoManager();
        this.taskFactory = this.components.getTaskFactory();
        // Trackers that are not enabled by default start disabled; enable() turns them back on.
        if (!TrackerSettings.getInstance().isEnabledByDefault())
            disable();
    }

    private void installExceptionHandler() {
        if (!this.sessionManager.isInitialized()) {
            Thread.UncaughtExceptionHandler previousHandler = Thread
                    .getDefaultUncaughtExceptionHandler();
            // Chains to the handler that was installed before, which TrackerExceptionHandler calls
            // after reporting.
            Thread.setDefaultUncaughtExceptionHandler(new TrackerExceptionHandler(
                    this, previousHandler));
        }
    }

    /**
     * Both tasks are queued only while the network is up; nothing is remembered for later when
     * offline.
     */
    private void triggerUpdates() {
        if (!NetworkUtils.isNetworkAvailable()) {
            return;
        }
        if (this.preferences.isUpdateEnabled()) {
            TaskHandler.getInstance().submit(0,
                    new UpdateTask());
            Logger.info("Update", "task");
        }
        if (this.preferences.isBatchUploadEnabled()) {
            TaskHandler.getInstance().submit(0,
                    new BatchUploadTask(false));
        }
    }

    private void sendPendingWhenOnline() {
        if (!NetworkUtils.isNetworkAvailable()) {
            ReaperLogger.logStatus("network is offline");
            return;
        }
        MessageDispatcher.getInstance().flush(false);
    }

    private void trackInitialEvent() {
        if (!TrackerSettings.getInstance().isInitialEventEnabled()) {
            return;
        }
        // Needs init() to have succeeded and analytics enabled by server config. The disabled
        // warning takes precedence over the init error.
        if ((!this.sessionManager.isInitialized())
                || (!this.preferences.isAnalyticsEnabled())) {
            if (!this.preferences.isAnalyticsEnabled())
                ReaperLogger.logWarning("server config analytics sdk disabled");
            else
                ReaperLogger
                        .logError("analytics sdk need initialize first");
        } else {
            ReaperLogger.logStatus("trackInitialEvent: category=" + "__INITIAL__");
            TaskHandler.getInstance().submit(1,
                    this.taskFactory.createInitialTask(this.appContext));
        }
    }

    /**
     * The visit reset runs on the caller's thread before FlushTask is queued on queue 0. The
     * session then starts synchronously.
     */
    private void startServices() {
        this.store.resetSessionVisits();
        TaskHandler.getInstance().submit(0,
                new FlushTask(this));
        this.sessionManager.startSession();
    }

    private void scheduleCleanup() {
        TaskHandler.getInstance().submit(3,
                new CleanupTask(this));
    }

    private void registerBatteryReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.intent.action.BATTERY_CHANGED");
        this.appContext.registerReceiver(this.batteryReceiver,
                filter);
    }

    /**
     * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered;
     * that is caught and logged.
     */
    private void unregisterBatteryReceiver() {
        try {
            this.appContext.unregisterReceiver(this.batteryReceiver);
        } catch (Exception e) {
            Logger.error("AnalyticsTracker", "", e);
        }
    }

    private void registerUserPresentReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.intent.action.USER_PRESENT");
        this.appContext.registerReceiver(this.userPresentReceiver,
                filter);
    }

    private void unregisterUserPresentReceiver() {
        try {
            this.appContext.unregisterReceiver(this.userPresentReceiver);
        } catch (Exception e) {
            Logger.error("AnalyticsTracker", "", e);
        }
    }

    private void clearParams() {
        this.pendingParams.clear();
    }

    void setPriority(int priority) {
    	TrackerSettings.getInstance().setPriority(priority);
    }

    void putParam(int index, String key, String value) {
        this.pendingParams.put(index, key, value);
    }

    /**
     * initState 0 is what allows trackPageView to restart services when the session has expired.
     * Receivers registered here are released in stop().
     */
    void start(Context context) {
        this.appContext = context.getApplicationContext();
        this.initState = 0;
        init();
        startServices();
        scheduleCleanup();
        registerBatteryReceiver();
        registerUserPresentReceiver();

        trackInitialEvent();

        DataFlusher.getInstance(this.appContext).start();
    }

    void addMessageListener(OnMsgListener listener) {
        MessageDispatcher.getInstance().addListener(listener);
    }

    void endPage(String eventAction) {
        if ((eventAction == null) || (eventAction.length() == 0))
            ReaperLogger.logError("eventAction is empty");
        else
            this.sessionManager.endPage(eventAction);
    }

    /**
     * The label is the duration SessionManager measured for this action; dataLength becomes the
     * event value.
     */
    void trackDataDuration(String eventAction, double dataLength) {
        if ((eventAction == null) || (eventAction.length() == 0))
            ReaperLogger.logError("eventAction is empty");
        else if (dataLength < 0.0D)
            ReaperLogger.logError("dataLength < 0");
        else
            trackEvent("__DURA__", eventAction,
                    String.valueOf(this.sessionManager.getEventDuration(eventAction)),
                    dataLength, null, false);
    }

    /**
     * Here the caller supplies the duration, which is used as the label.
     */
    void trackDataDurationWithLength(String eventAction, double dataLength,
            long duration) {
        if ((eventAction == null) || (eventAction.length() == 0))
            ReaperLogger.logError("eventAction is empty");
        else if (dataLength < 0.0D)
            ReaperLogger.logError("dataLength < 0");
        else if (duration < 0L)
            ReaperLogger.logError("duration < 0");
        else
            trackEvent("__DURA__", eventAction, String.valueOf(duration),
                    dataLength, null, false);
    }

    /**
     * Value -1.0, where the data variants send the data length.
     */
    void trackDuration(String eventAction, long duration) {
        if ((eventAction == null) || (eventAction.length() == 0))
            ReaperLogger.logError("eventAction is empty");
        else if (duration < 0L)
            ReaperLogger.logError("duration < 0");
        else
            trackEvent("__DURA__", eventAction, String.valueOf(duration), -1.0D,
                    null, false);
    }

    void trackDetectUrl(String detectUrl, DetectType type) {
        if ((!this.sessionManager.isInitialized())
                || (!this.preferences.isAnalyticsEnabled())) {
            if (!this.preferences.isAnalyticsEnabled())
                ReaperLogger.logWarning("server config analytics sdk disabled");
            else
                ReaperLogger
                        .logError("analytics sdk need initialize first");
        } else if ((detectUrl == null) || (detectUrl.length() == 0)) {
            ReaperLogger.logError("detectUrl is empty");
        } else {
            TaskHandler.getInstance().submit(1,
                    this.taskFactory.createDetectTask(detectUrl, type));
        }
    }

    void setParam(String key, String value) {
    	TrackerSettings.getInstance().setParam(key,value);
    }

    void trackEvent(String category, String action, String label, double value,
            ParamMap params, boolean immediate) {
        trackEvent(category, action, label, value, null, params, immediate);
    }

    /**
     * Only queued events first trigger update and
     * batch upload tasks and a flush of pending messages. Before init(), the event and any pending
     * params are dropped.
     */
    void trackEvent(String category, String action, String label, double value,
            LogLevel priority, ParamMap params, boolean immediate) {
        if (!this.sessionManager.isInitialized()) {
            ReaperLogger.logError("analytics sdk need initialize first");
            clearParams();
        } else {
            if (!immediate) {
                triggerUpdates();
                sendPendingWhenOnline();
            }
            sendEvent(category, action, label, value, priority, params, immediate);
        }
    }

    /**
     * Only after start (initState 0) does an expired session restart services before the page
     * starts.
     */
    void trackPageView(String page, String from, Map values) {
        if ((this.initState == 0) && (this.sessionManager.isSessionExpired())) {
            startServices();
        }
        this.sessionManager.startPage(page);
        ParamMap paramMap = new ParamMap();
        if (values != null) {
        	// Caller values go in first; the fixed slots 2, 3 and 4 are put afterwards. Page views
        	// carry value 2.0.
        	paramMap.putExtras(values);
        }
        paramMap.put(2, "PAGE_QUEUE_NO", String.valueOf(this.sessionManager.getPageQueueNo()));
        if (from != null) {
            paramMap.put(3, "FRAME_PAGE", from);
        }
        paramMap.put(4, "USER_ACTION_QUEUE_NO", String.valueOf(this.sessionManager.getUserActionQueueNo()));
        trackEvent("__PAGEVIEW__", page, null, 2.0D, paramMap, false);
    }

    void reportThrowable(Throwable throwable) {
        reportThrowable(throwable, 1);
    }

    /**
     * Flushing comes before the receivers and DataFlusher are stopped. With immediate set, the
     * flush has run by the time stop returns.
     */
    void stop(boolean immediate) {
        flushEvents(immediate);
        unregisterBatteryReceiver();
        unregisterUserPresentReceiver();

        DataFlusher.getInstance(this.appContext).stop();
    }

    void disable() {
        this.enabled = false;
    }

    /**
     * Repeats the start sequence only while initState is still 1, so it does nothing after
     * start. It leaves initState at 1.
     */
    void resume(Context context) {
        this.appContext = context.getApplicationContext();
        if (this.initState == 1) {
            init();
            startServices();
            scheduleCleanup();
            registerBatteryReceiver();
            registerUserPresentReceiver();
            trackInitialEvent();

            DataFlusher.getInstance(this.appContext).start();
        }
    }

    void trackDuration(String eventAction) {
        if ((eventAction == null) || (eventAction.length() == 0))
            ReaperLogger.logError("eventAction is empty");
        else
            trackEvent("__DURA__", eventAction,
                    String.valueOf(this.sessionManager.getEventDuration(eventAction)), -1.0D,
                    null, false);
    }

    /**
     * init() first, because taskFactory is null until initialization succeeds.
     */
    void trackAction(String title, String content) {
        init();
        TaskHandler.getInstance().submit(1,
                this.taskFactory.createMessageTask(title, content));
    }

    /**
     * Page loads carry value 3.0, and slot 1 uses the page string itself as its key. Unlike
     * trackPageView, this never restarts an expired session.
     */
    void trackPageLoad(String page, String from, Map values) {
        ParamMap paramMap = new ParamMap();
        if (values != null) {
        	paramMap.putExtras(values);
        }
        paramMap.put(1, page,
                String.valueOf(this.sessionManager.getPageLoadTime(page)));
        paramMap.put(2, "PAGE_QUEUE_NO",
                String.valueOf(this.sessionManager.getPageQueueNo()));
        if (from != null) {
            paramMap.put(3, "FRAME_PAGE", from);
        }
        trackEvent("__PAGEVIEW__", page, null, 3.0D, paramMap, false);
    }

    /**
     * Builds a save task with no event. With immediate set it runs on the caller's thread,
     * otherwise on queue 1.
     */
    void flushEvents(boolean immediate) {
        Runnable flushTask = this.taskFactory.createSaveTask(null, true);
        if (immediate) {
            flushTask.run();
        } else {
            TaskHandler.getInstance()
                    .submit(1, flushTask);
        }
    }

    void enable() {
        this.enabled = true;
    }

    /**
     * The queue number is incremented before it is read, so the event carries the new number.
     * Value 4.0.
     */
    void trackUserAction(String action, String label, Map attrs) {
        this.sessionManager.increaseUserActionQueueNo();
        ParamMap paramMap = new ParamMap();
        if (attrs != null) {
            paramMap.putExtras(attrs);
        }
        paramMap.put(4, "USER_ACTION_QUEUE_NO",
                String.valueOf(this.sessionManager.getUserActionQueueNo()));
        trackEvent("__NEWUA__", action, label, 4.0D, paramMap, false);
    }

    void setDebugLog(boolean debug) {
    	ReaperLogger.setForceDebug(debug);
    }

    /**
     * Returns false without queueing when reaper is not allowed; otherwise returns what
     * TaskHandler.submit reports.
     */
    boolean submitEventStr(String eventStr) {
        boolean submitted;
        if (!CommonUtils.isBackgroundDataEnabled()) {
            ReaperLogger.logStatus("forbiend reaper!");
            submitted = false;
        } else {
            triggerUpdates();
            submitted = TaskHandler.getInstance().submit(1,
                    this.taskFactory.createRestoreTask(eventStr));
        }
        return submitted;
    }

    boolean isEnabled() {
        return this.enabled;
    }

    void setUserIdentifier(String id) {
    	TrackerSettings.getInstance().setUserIdentifier(id);
    }
    
    void setOsVersionEnabled(boolean enable) {
    	FrameworkVersion.setEnabled(enable);
    }

    void trackAppUsage() {
        if (!CommonUtils.hasPermission(appContext,"android.permission.PACKAGE_USAGE_STATS")) {
            ReaperLogger
                    .logError("has no permission of tracking usage data.");
        } else if (!ConfigManager.getInstance().canTrackAppUsage()) {
            ReaperLogger
                    .logError("trackAppUsageData only can be invoked once per 12 hours.");
        } else {
            TaskHandler.getInstance().submit(0,
                    new UsageTrackTask(this));
            ConfigManager.getInstance().markAppUsageTracked();
        }
    }

    void removeParam(String key) {
    	TrackerSettings.getInstance().removeParam(key);
    }

    void trackInstalledApps(boolean isReplace) {
        if (!ConfigManager.getInstance().canTrackInstalledApps()) {
            ReaperLogger
                    .logWarning("trackInstalledApps only can be invoked once per day.");
        } else {
            TaskHandler.getInstance().submit(0,
                    new InstalledAppsTask(this, isReplace));
            ConfigManager.getInstance().markInstalledAppsTracked();
        }
    }

    void flushMessages() {
        MessageDispatcher.getInstance().flush(true);
    }

    void setChannel(String channel) {
        TrackerSettings.getInstance().setChannel(channel);
    }

    void triggerReport(boolean force) {
        if (!this.sessionManager.isInitialized()) {
            ReaperLogger
                    .logError("analytics sdk need initialize first");
        } else {
            // Two report tasks go on queue 2, one for LV0 and one for LV1. Only the LV0 task gets
            // true as its last argument.
            TaskHandler.getInstance().submit(2,
                    this.taskFactory.createReportTask(LogLevel.LV0, force, true));
            TaskHandler.getInstance().submit(2,
                    this.taskFactory.createReportTask(LogLevel.LV1, force, false));
        }
    }

    Object getPreference(String key) {
    	return ConfigManager.getInstance().getValue(key);
    }

    void clearMessages() {
        MessageDispatcher.getInstance().clear();
    }

    void uploadData(boolean force) {
        if (!NetworkUtils.isNetworkAvailable()) {
            ReaperLogger.logWarning("network is offline");
        } else {
        	TaskHandler.getInstance().submit(0,
                    new BatchUploadTask(force));
        }
    }

    /**
     * Returns -1 before init(), otherwise the LV0 count plus the LV1 count.
     */
    int getPendingCount() {
        int num = 0;
        if (!this.sessionManager.isInitialized()) {
            ReaperLogger
                    .logError("analytics sdk need initialize first");
            num = -1;
        } else {
            int lv0Count = this.store.countByPriority(LogLevel.LV0);
            int lv1Count = this.store.countByPriority(LogLevel.LV1);
            Logger.debug("AnalyticsTracker", "num1: " + lv0Count);
            Logger.debug("AnalyticsTracker", "num2: " + lv1Count);
            num = lv0Count + lv1Count;
        }
        return num;

    }

    void uploadEvents(boolean copyMode) {
        if (!NetworkUtils.isNetworkAvailable()) {
            ReaperLogger.logStatus("network is offline");
        } else {
            // copyMode always starts a new thread. Otherwise a thread starts only when other apps
            // are configured. These threads bypass TaskHandler.
            if (copyMode) {
                new Thread(new DispatchOtherAppDataTask(appContext, true))
                        .start();
            } else {
                if ((ConfigManager.getInstance().getOtherApps() !=null)
                		&&(ConfigManager.getInstance().getOtherApps().size() > 0)) {
                    new Thread(new DispatchOtherAppDataTask(appContext, false))
                            .start();
                }
            }
        }
    }

    long getLastTime() {
        return ConfigManager.getInstance().getLastTime();
    }

    public void initialize(Context context) {
        start(context);
    }

    public void unInitialize(boolean immediate) {
        stop(immediate);
    }

    /**
     * Queues a serialized event (the EVENT columns joined by \u0001); false when not queued.
     */
    public boolean trackEventStr(String eventStr) {
        return submitEventStr(eventStr);
    }

    public void trackDomainDetectEvent(String host) {
        trackDetectUrl(host, DetectType.Domain);
    }

    public boolean isPermitReportData() {
        return isEnabled();
    }

    /**
     * The device's background-data setting; needs no initialize.
     */
    public boolean getBackGroundReportData() {
        return CommonUtils.isBackgroundDataEnabled();
    }
}
