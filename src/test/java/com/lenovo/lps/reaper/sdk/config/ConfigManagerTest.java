/*
 * setUp re-initialises the SdkContext and ConfigManager singletons against the test's Application.
 * The tests run UpdateTask, DeviceIdSyncTask and ReadAssignedDeviceIdTask directly on the test
 * thread against the local ReportServer, so their effects can be checked right after each call.
 * restart swaps the singleton through reflection, which shows what was persisted rather than held
 * in memory. Every check reads state back through public getters, never through fields.
 */
package com.lenovo.lps.reaper.sdk.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.provider.Settings;

import com.lenovo.lps.TestDevice;
import com.lenovo.lps.reaper.sdk.context.SdkContext;
import com.lenovo.lps.reaper.sdk.net.NetworkUtils;
import com.lenovo.lps.reaper.sdk.settings.SdkSettings;
import com.lenovo.lps.reaper.sdk.task.DeviceIdSyncTask;
import com.lenovo.lps.reaper.sdk.task.ReadAssignedDeviceIdTask;
import com.lenovo.lps.reaper.sdk.task.UpdateTask;
import com.lenovo.lps.reaper.sdk.util.CommonUtils;
import com.lenovo.lps.reaper.sdk.util.DidPathProvider;
import com.lenovo.lps.reaper.sdk.util.FsrUrlHolder;
import com.lenovo.lps.reaper.sdk.util.LogLevel;
import com.lenovo.lps.reaper.sdk.util.ServerHostsHolder;
import com.lenovo.lps.standin.ReportServer;

import java.lang.reflect.Field;
import java.net.URI;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/** Server config, network rules, server URIs and the device id, as ConfigManager and SdkContext give them. */
@RunWith(RobolectricTestRunner.class)
public class ConfigManagerTest {

    /**
     * The host and port that every server URI must use after init has read the app's own server
     * setting.
     */
    private static final String STAND_IN = "127.0.0.1:18080";

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        SdkContext.getInstance().init(app);
        ConfigManager.getInstance().init(app);
    }

    /** A new ConfigManager in place of the singleton, as after a restart of the app. */
    private ConfigManager restart() throws Exception {
        // The private static instance field is overwritten, so every later getInstance returns the
        // fresh object.
        Field field = ConfigManager.class.getDeclaredField("instance");
        field.setAccessible(true);
        ConfigManager fresh = new ConfigManager();
        field.set(null, fresh);
        // fresh holds nothing in memory before init, so whatever its getters report afterwards was
        // loaded back from storage.
        fresh.init(app);
        return fresh;
    }

    @Test
    public void fetchedConfigSurvivesRestartAndDrivesItsGetters() throws Exception {
        TestDevice.online(true);
        ConfigManager config = ConfigManager.getInstance();
        SdkSettings settings = SdkSettings.getInstance();
        // defaults: Wi-Fi compresses from 3 events, analysis off, 2 MiB traffic limits
        assertFalse(config.shouldCompress(2));
        assertTrue(config.shouldCompress(3));
        assertFalse(settings.isAnalysisEnabled());
        assertEquals(2L * 1024 * 1024, settings.getMobileTrafficLimit());
        // No fetch time has been saved yet, so an update is still due.
        assertTrue(config.isUpdateEnabled());

        String traffic = "35";
        // reset makes the later count of exactly one CONFIG request depend on this test alone.
        ReportServer server = TestDevice.server();
        server.setConfig("{\"CompressWifi\": \"5\", \"Compress3G4G\": \"10\", \"TrafficConfig\": \"" + traffic
                + "\", \"AnalysisSend\": \"true\", \"Unknown\": \"x\"}");
        // run swallows its own errors, so a failed fetch shows up only in the assertions below.
        new UpdateTask().run();
        assertEquals(1, server.requests(ReportServer.CONFIG).size());
        // The saved fetch time is what turns isUpdateEnabled off.
        assertFalse("the fetch time is saved", config.isUpdateEnabled());

        TrafficConfig expected = new TrafficConfig();
        expected.setValue("TrafficConfig", traffic);
        // This guards the test itself: if "35" left the mobile limit at its default, the equality
        // checks later would pass without the config having been applied.
        assertNotEquals(2L * 1024 * 1024, expected.getMobileLimit());

        assertFetchedConfig(config, expected);
        // The same checks are repeated on a ConfigManager rebuilt from storage.
        assertFetchedConfig(restart(), expected);
    }

    private static void assertFetchedConfig(ConfigManager c, TrafficConfig expected) {
        TestDevice.online(true);
        // The Wi-Fi threshold is now CompressWifi 5, so 4 gives false and 5 gives true.
        assertFalse(c.shouldCompress(4));
        assertTrue(c.shouldCompress(5));
        // On LTE the Compress3G4G value 10 applies, so 9 gives false and 10 gives true.
        TestDevice.online(false);
        assertFalse(c.shouldCompress(9));
        assertTrue(c.shouldCompress(10));
        // These are read from SdkSettings, not from c, so after restart they show the settings
        // still hold the fetched values.
        assertTrue(SdkSettings.getInstance().isAnalysisEnabled());
        assertEquals(expected.getMobileLimit(), SdkSettings.getInstance().getMobileTrafficLimit());
        assertEquals(expected.getWifiLimit(), SdkSettings.getInstance().getPayWifiTrafficLimit());
        assertEquals("5", c.getValue("CompressWifi"));
        // A key ConfigManager does not know is still kept and returned by getValue.
        assertEquals("x", c.getValue("Unknown"));
        assertFalse(c.isUpdateEnabled());
    }

    @Test
    public void lv1IsAllowedOnWifiOnlyAndLv0OnAnyNetwork() {
        ConfigManager config = ConfigManager.getInstance();
        TestDevice.online(true);
        assertTrue(config.isPriorityAllowed(LogLevel.LV0));
        assertTrue(config.isPriorityAllowed(LogLevel.LV1));

        // On mobile data LV1 is refused while LV0 still passes.
        TestDevice.online(false);
        assertTrue(config.isPriorityAllowed(LogLevel.LV0));
        assertFalse(config.isPriorityAllowed(LogLevel.LV1));
        assertTrue("background data is read from the system property", NetworkUtils.isNetworkReady());

        // With no active network neither level is allowed, and isNetworkReady is false even though
        // the background-data property is still true.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertFalse(config.isPriorityAllowed(LogLevel.LV0));
        assertFalse(config.isPriorityAllowed(LogLevel.LV1));
        assertFalse(NetworkUtils.isNetworkReady());
    }

    @Test
    public void customServerMovesEveryUriToIt() throws Exception {
        ConfigManager config = ConfigManager.getInstance();
        // a server-given config URL does not win over the manifest's server either
        config.applyConfig("ConfigServerUrl", "http://elsewhere.example");
        SdkContext context = SdkContext.getInstance();
        URI[] uris = {config.getReportUri(), config.getCompressReportUri(), config.getReportIpUri(),
                config.getCompressReportIpUri(), URI.create(config.getConfigUrl()),
                URI.create(context.getDeviceIdSyncUrl()), context.getReportUri(), context.getCompressReportIpUri()};
        String[] paths = {ReportServer.REPORT, ReportServer.REPORT_COMPRESS, ReportServer.REPORT,
                ReportServer.REPORT_COMPRESS, ReportServer.CONFIG, ReportServer.DID, ReportServer.REPORT,
                ReportServer.REPORT_COMPRESS};
        for (int i = 0; i < uris.length; i++) {
            // The URI is passed as the failure message, so a mismatch shows which of the eight
            // URIs went wrong.
            assertEquals(uris[i].toString(), "http://" + STAND_IN + paths[i], uris[i].toString());
        }

        // without init (no manifest read) the built-in hosts are used
        ConfigManager bare = new ConfigManager();
        assertEquals(FsrUrlHolder.FSR_URL + ReportServer.REPORT, bare.getReportUri().toString());
        assertEquals(ServerHostsHolder.SERVER_HOSTS[0] + ReportServer.REPORT_COMPRESS,
                bare.getCompressReportIpUri().toString());
    }

    @Test
    public void syncedIdWinsOverAssignedWhichWinsOverTheDevicesOwn() throws Exception {
        // ANDROID_ID must be set before init, which is when SdkContext picks its first id.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "android-1");
        SdkContext context = SdkContext.getInstance();
        context.init(app);
        assertEquals("android-1", context.getDeviceId());
        assertEquals("androidId", context.getDeviceIdType());

        // both sources set: the system settings value wins over the SD card file
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        CommonUtils.writeSdcardFile(DidPathProvider.getDidPath(), "sdcard-1");
        Settings.System.putString(app.getContentResolver(), "ReaperAssignedDeviceId", "assigned-1");
        new ReadAssignedDeviceIdTask().run();
        assertEquals("assigned-1", context.getDeviceId());
        assertEquals("assigned", context.getDeviceIdType());
        // Once an assigned id is in place, needsAssignedDeviceId is false.
        assertFalse(context.needsAssignedDeviceId());

        ReportServer server = TestDevice.server();
        // The sync posts the current id and type as did and didt. The reply replaces the id, sets
        // the type to "server" and writes the new id to the file at DidPathProvider.getDidPath().
        new DeviceIdSyncTask().syncDeviceId();
        List<ReportServer.Request> sent = server.requests(ReportServer.DID);
        assertEquals(1, sent.size());
        assertTrue(sent.get(0).bodyText(), sent.get(0).bodyText().contains("did=assigned-1&didt=assigned"));
        String synced = context.getDeviceId();
        assertNotEquals("assigned-1", synced);
        assertEquals("server", context.getDeviceIdType());
        // The file's bytes, decoded as UTF-8, are exactly the synced id.
        assertEquals(synced, new String(CommonUtils.readSdcardFile(DidPathProvider.getDidPath()), "UTF-8"));

        // kept over a restart, and a later assigned id does not replace it
        context.init(app);
        context.saveAssignedDeviceId("assigned-2", null);
        assertEquals(synced, context.getDeviceId());
    }
}
