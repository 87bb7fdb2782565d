/*
 * Checks that SingleSendReceiver starts SingleSendService, and that creating the service
 * initializes SessionManager. It also checks that the service asks the update SDK at most once,
 * and only when the background-data system property is true.
 */
package com.lenovo.lps.service.send;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.lenovo.lps.reaper.sdk.net.SessionManager;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemProperties;

@RunWith(RobolectricTestRunner.class)
public class SingleSendServiceTest {

    @Test
    public void broadcastStartsTheService() {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(app, SingleSendReceiver.class));
        // Idling the main looper delivers the broadcast, so the receiver has queued its service
        // start before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(SingleSendService.class.getName(), started.getComponent().getClassName());
    }

    /** The update check needs background data on and runs once; the tracker is initialized on create. */
    @Test
    public void createChecksForUpdatesOnceAndInitializesTheTracker() throws Exception {
        assertFalse(SessionManager.getInstance().isInitialized());
        Robolectric.buildService(SingleSendService.class).create();
        Thread.sleep(500);
        // With the property unset, no update request is logged.
        assertTrue(ShadowLog.getLogsForTag("SUS").isEmpty());
        assertTrue(SessionManager.getInstance().isInitialized());

        ShadowSystemProperties.override("persist.sys.backgrounddata", "true");
        Robolectric.buildService(SingleSendService.class).create();
        // Two more creates, yet only one log is expected across all the creates in this test.
        Robolectric.buildService(SingleSendService.class).create();
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("SUS");
        // SUS logs from its own thread, so this polls for up to 5 s for the first line; the extra
        // 300 ms gives a second line time to appear.
        for (int i = 0; i < 50 && logs.isEmpty(); i++) {
            Thread.sleep(100);
            logs = ShadowLog.getLogsForTag("SUS");
        }
        Thread.sleep(300);
        logs = ShadowLog.getLogsForTag("SUS");
        assertEquals(1, logs.size());
        assertTrue(logs.get(0).msg, logs.get(0).msg.contains("package=com.lenovo.lps.service, versionCode=1, channel=lps_service"));
    }
}
