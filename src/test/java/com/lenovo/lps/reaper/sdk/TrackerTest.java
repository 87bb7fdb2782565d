package com.lenovo.lps.reaper.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.usage.UsageStatsManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.provider.Settings;

import com.lenovo.lps.TestDevice;
import com.lenovo.lps.reaper.sdk.config.ConfigManager;
import com.lenovo.lps.reaper.sdk.context.SdkContext;
import com.lenovo.lps.reaper.sdk.db.Event;
import com.lenovo.lps.reaper.sdk.db.EventDao;
import com.lenovo.lps.reaper.sdk.db.TrafficControl;
import com.lenovo.lps.reaper.sdk.net.SessionManager;
import com.lenovo.lps.reaper.sdk.stats.SdkState;
import com.lenovo.lps.reaper.sdk.stats.TrafficControlManager;
import com.lenovo.lps.reaper.sdk.task.TaskHandler;
import com.lenovo.lps.reaper.sdk.util.DateFormats;
import com.lenovo.lps.service.send.ISingleSendProcess;
import com.lenovo.lps.service.send.SingleSendService;
import com.lenovo.lps.standin.ReportServer;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowUsageStatsManager;

/**
 * The tracker's jobs end to end against the server stand-in, and the rules they rest on. Each
 * test starts the tracker afresh on its own Application (the singletons outlive Robolectric's).
 */
@RunWith(RobolectricTestRunner.class)
public class TrackerTest {
    private static final String KEY = "LPS_SERVICE_TOKEN";
    private final AnalyticsTracker tracker = AnalyticsTracker.getInstance();
    private Application app;
    private ReportServer server;

    @Before
    public void freshStart() throws Exception {
        app = RuntimeEnvironment.getApplication();
        TestDevice.online(true);
        server = TestDevice.server();
        SdkState.getInstance().onReportSuccess();
        SdkContext.getInstance().setLockOffTime(0);
        SdkContext.getInstance().setSendBlocked(false);
        for (String[] setting : new String[][] {{"AnalysisSend", "false"}, {"AddSessionInterval", "30"}}) {
            ConfigManager.getInstance().applyConfig(setting[0], setting[1]);
        }
        // what a new process starts with: no init yet, no flush yet
        set(SessionManager.getInstance(), "initialized", false);
        set(SdkContext.getInstance(), "lastFlushTime", 0L);
    }

    private static void set(Object target, String field, Object value) throws Exception {
        Field f = target.getClass().getDeclaredField(field);
        f.setAccessible(true);
        f.set(target, value);
    }

    @After
    public void stop() throws Exception {
        tracker.stop(true);
        drain(3);
    }

    /** writeEvent through the service's binder; a full cache is posted and the rows deleted. */
    @Test
    public void serviceEventsAreReportedAndLeaveTheStore() throws Exception {
        ServiceController<SingleSendService> service = Robolectric.buildService(SingleSendService.class).create();
        ISingleSendProcess binder = ISingleSendProcess.Stub.asInterface(service.get().onBind(new Intent()));
        waitFor("the initial event's report", () -> reports() >= 1 && tracker.getPendingCount() == 0);
        int before = reports();
        for (int i = 0; i < 20; i++) {
            assertTrue(binder.writeEvent(line("svc-" + i, KEY)));
        }
        waitFor("the events' report", () -> reports() > before && tracker.getPendingCount() == 0);
        for (ReportServer.Request post : server.requests(null)) {
            assertTrue(!post.path.startsWith(ReportServer.REPORT) || post.crcMatched);
        }
        service.destroy();
    }

    @Test
    public void flusherSyncsTheDeviceIdUntilStopped() throws Exception {
        AnalyticsTracker.getInstance().initialize(app);
        assertTrue(flusherAlive());
        assertTrue(server.await(ReportServer.DID, 1, 75000)); // the first round comes after 60 s
        waitFor("the server's id", () -> "server".equals(SdkContext.getInstance().getDeviceIdType()));
        assertTrue(SdkContext.getInstance().getDeviceId().matches("[0-9a-f]{32}"));
        AnalyticsTracker.getInstance().unInitialize(true);
        waitFor("the flusher to end", () -> !flusherAlive());
    }

    @Test
    public void updateTaskFetchesAndAppliesServerConfig() throws Exception {
        server.setConfig("{\"BatteryCtrl\": 35}");
        AnalyticsTracker.getInstance().initialize(app);
        tracker.setChannel("store-7");
        tracker.trackEvent("config", "fetch", null, 1, null, false);
        assertTrue(server.await(ReportServer.CONFIG, 1, 20000));
        assertTrue(server.requests(ReportServer.CONFIG).get(0).bodyText().contains("channel=store-7"));
        waitFor("the fetch time", () -> !ConfigManager.getInstance().isUpdateEnabled());
        assertEquals(35, ConfigManager.getInstance().getBatteryLimit());
        assertEquals("35", ConfigManager.getInstance().getValue("BatteryCtrl"));
    }

    /** On mobile data, a forced batch upload sends the rows of other apps' accounts. */
    @Test
    public void batchUploadForcesOutStoredRows() throws Exception {
        TestDevice.online(false);
        AnalyticsTracker.getInstance().initialize(app);
        waitFor("the initial event's report", () -> reports() >= 1 && tracker.getPendingCount() == 0);
        ConfigManager.getInstance().saveBatchUploadTime(); // no unforced batch on the next event
        assertTrue(tracker.submitEventStr(line("other-1", "OTHER_APP")));
        waitFor("the stored row", () -> storedCount() == 1);
        int before = reports();
        tracker.uploadData(true);
        waitFor("the forced report", () -> reports() > before && tracker.getPendingCount() == 0);
    }

    @Test
    public void uncaughtExceptionIsTrackedAndPassedOn() throws Exception {
        offline();
        List<Throwable> passedOn = new CopyOnWriteArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> passedOn.add(e));
        AnalyticsTracker.getInstance().initialize(app);
        Throwable crash = new RuntimeException(new IllegalStateException("boom"));
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
        assertEquals(List.of(crash), passedOn);
        Event event = awaitStored("__THROWABLE__");
        assertEquals(IllegalStateException.class.getName(), event.getAction());
        assertTrue(event.getLabel().startsWith("boom\n"));
    }

    /** Also: ComponentFactory's ReadAssignedDeviceIdTask has adopted the id set in the settings. */
    @Test
    public void unresolvableReportHostLeadsToDetectEvent() throws Exception {
        Settings.System.putString(app.getContentResolver(), "ReaperAssignedDeviceId", "assigned-7");
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putString("lenovo:customReaperServer", "http://reaper.invalid");
        AnalyticsTracker.getInstance().initialize(app);
        Event event = awaitStored("__DETECT__");
        assertEquals("Domain", event.getAction());
        assertEquals("reaper.invalid", event.getParamName(1));
        waitFor("the assigned id", () -> "assigned".equals(SdkContext.getInstance().getDeviceIdType()));
        assertEquals("assigned-7", SdkContext.getInstance().getDeviceId());
    }

    @Test
    public void receiversGateSending() {
        AnalyticsTracker.getInstance().initialize(app);
        broadcast(battery(0));
        assertTrue(SdkContext.getInstance().isSendBlocked());
        broadcast(battery(BatteryManager.BATTERY_PLUGGED_AC));
        assertFalse(SdkContext.getInstance().isSendBlocked());
        long before = System.currentTimeMillis();
        broadcast(new Intent(Intent.ACTION_USER_PRESENT));
        assertTrue(SdkContext.getInstance().getLockOffTime() >= before);
    }

    @Test
    public void pagesActionsAndDurationsCarrySessionNumbers() throws Exception {
        offline();
        AnalyticsTracker.getInstance().initialize(app);
        tracker.trackPageView("Main", "Splash", null);
        tracker.trackUserAction("share", "mail", null);
        tracker.endPage("Main");
        tracker.putParam(1, "from", "push");
        tracker.trackDuration("Main");
        Event page = awaitStored("__PAGEVIEW__");
        assertEquals("1", param(page, "PAGE_QUEUE_NO"));
        assertEquals("Splash", param(page, "FRAME_PAGE"));
        assertEquals("1", param(awaitStored("__NEWUA__"), "USER_ACTION_QUEUE_NO"));
        Event duration = awaitStored("__DURA__");
        assertTrue(Long.parseLong(duration.getLabel()) >= 0);
        assertEquals("push", param(duration, "from"));
    }

    @Test
    public void appInfoListsInstalledAndUsedPackages() throws Exception {
        offline();
        PackageInfo mail = new PackageInfo();
        mail.packageName = "com.example.mail";
        shadowOf(app.getPackageManager()).installPackage(mail);
        long now = System.currentTimeMillis();
        shadowOf(app.getSystemService(UsageStatsManager.class)).addUsageStats(UsageStatsManager.INTERVAL_BEST,
                ShadowUsageStatsManager.UsageStatsBuilder.newBuilder().setPackageName("com.example.mail")
                        .setFirstTimeStamp(now - 3600000).setLastTimeStamp(now - 60000)
                        .setTotalTimeInForeground(90000).build());
        AnalyticsTracker.getInstance().initialize(app);
        tracker.trackInstalledApps(false);
        tracker.trackAppUsage();
        waitFor("both app info events", () -> stored("__APPINFO__").size() == 2);
        for (Event e : stored("__APPINFO__")) {
            if (e.getAction().equals("usage")) {
                assertEquals("com.example.mail", e.getLabel());
                assertEquals(90000.0, e.getValue(), 0);
            } else {
                assertEquals("installed", e.getAction());
                assertTrue(e.getLabel().contains("com.example.mail"));
            }
        }
    }

    @Test
    public void messagesReachTheListenerOnFlush() throws Exception {
        AnalyticsTracker.getInstance().initialize(app);
        List<String> received = new CopyOnWriteArrayList<>();
        tracker.addMessageListener((title, content) -> received.add(title + ": " + content));
        tracker.trackAction("promo", "50% off");
        waitFor("the message", () -> {
            tracker.flushMessages();
            return !received.isEmpty();
        });
        assertEquals(List.of("promo: 50% off"), received);
    }

    @Test
    public void idleTaskSavesAnalysisOnceServerConfigTurnsItOn() throws Exception {
        server.setConfig("{\"AnalysisSend\": \"true\"}");
        AnalyticsTracker.getInstance().initialize(app);
        waitFor("the initial event's report", () -> reports() >= 1 && tracker.getPendingCount() == 0);
        tracker.trackEvent("config", "fetch", null, 1, null, false);
        waitFor("the config", () -> !ConfigManager.getInstance().isUpdateEnabled());
        int before = reports();
        for (int i = 0; i < 20; i++) {
            tracker.trackEvent("burst", "tap", "n" + i, i, null, false);
        }
        waitFor("the full cache's report", () -> reports() > before);
        drain(2); // the IdleTask is queued behind that report
        Event analysis = awaitStored("__ANALYSIS__");
        assertTrue(analysis.getLabel(), analysis.getLabel().contains(",200,"));
    }

    /** A failed post keeps the rows and backs off 5 s; the next 200 deletes them and clears it. */
    @Test
    public void reportDeletesRowsOnlyOn200AndBacksOffAfterFailure() throws Exception {
        server.setStatus(500);
        AnalyticsTracker.getInstance().initialize(app);
        waitFor("the failed report", () -> SdkState.getInstance().getSleepSeconds() == 5);
        assertTrue(tracker.getPendingCount() > 0);
        server.setStatus(200);
        tracker.triggerReport(true);
        waitFor("the rows deleted", () -> tracker.getPendingCount() == 0);
        assertEquals(0, SdkState.getInstance().getSleepSeconds());
    }

    @Test
    public void quotaOverLimitStopsReporting() throws Exception {
        TestDevice.online(false);
        AnalyticsTracker.getInstance().initialize(app);
        waitFor("the initial event's report", () -> reports() >= 1 && tracker.getPendingCount() == 0);
        tracker.store.getTrafficControlDao().deleteAll();
        tracker.store.getTrafficControlDao().insert(
                new TrafficControl("today", DateFormats.getDateString(), 0L, 3000000L, 0L, 0L));
        TrafficControlManager.getInstance().updateTrafficControl();
        tracker.trackEvent("quota", "tap", null, 1, null, true);
        waitFor("the stored row", () -> storedCount() == 1);
        int before = reports();
        tracker.triggerReport(true);
        drain(2);
        assertEquals(before, reports());
        assertEquals(1, tracker.getPendingCount());
    }

    @Test
    public void sessionExpiresAfterAddSessionInterval() throws Exception {
        ConfigManager.getInstance().applyConfig("AddSessionInterval", "1");
        offline();
        AnalyticsTracker.getInstance().initialize(app);
        tracker.trackPageView("A", null, null);
        tracker.trackPageView("B", null, null);
        assertEquals(2, SessionManager.getInstance().getPageQueueNo());
        Thread.sleep(1100);
        tracker.trackPageView("C", null, null);
        assertEquals(1, SessionManager.getInstance().getPageQueueNo());
    }

    /** The stored map keeps the filled slots in order, so a param is found by its name. */
    private static String param(Event event, String name) {
        for (int slot = 1; slot <= 5; slot++) {
            if (name.equals(event.getParamName(slot))) {
                return event.getParamValue(slot);
            }
        }
        return null;
    }

    private void offline() {
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
    }

    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent battery(int plugged) {
        return new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 10)
                .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_PLUGGED, plugged);
    }

    private int reports() {
        return server.requests(ReportServer.REPORT).size() + server.requests(ReportServer.REPORT_COMPRESS).size();
    }

    private static boolean flusherAlive() {
        return Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals("DataFlusher"));
    }

    /** The 23 EVENT columns joined by \u0001, as writeEvent takes them. */
    private static String line(String id, String account) {
        return String.join("\u0001", id, "com.example.notes", account, "0", "0", "0", "0", "0", "0",
                "note", "save", id, "4.0", "0", "0", "", "", String.valueOf(System.currentTimeMillis()),
                "12", "1.2", "store", "0", "{\"name\":[],\"value\":[],\"extra\":[]}");
    }

    /** Cached events go to the EVENT table first (a final flush on queue 3). */
    private List<Event> stored(String category) {
        tracker.flushEvents(true);
        drain(3);
        return tracker.store.getEventDao().queryBuilder().where(EventDao.Properties.Category.eq(category)).list();
    }

    private int storedCount() {
        tracker.flushEvents(true);
        drain(3);
        return tracker.getPendingCount();
    }

    private Event awaitStored(String category) throws InterruptedException {
        waitFor(category, () -> !stored(category).isEmpty());
        return stored(category).get(0);
    }

    /** Waits until the single-thread queue has run what was submitted before. */
    private static void drain(int queue) {
        CountDownLatch done = new CountDownLatch(1);
        TaskHandler.getInstance().submit(queue, done::countDown);
        try {
            assertTrue("queue " + queue + " is stuck", done.await(30, TimeUnit.SECONDS));
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    private static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(100);
        }
    }
}
