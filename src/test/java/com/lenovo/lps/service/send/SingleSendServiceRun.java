package com.lenovo.lps.service.send;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.IBinder;

import com.lenovo.lps.TestDevice;
import com.lenovo.lps.reaper.sdk.ComponentFactory;
import com.lenovo.lps.reaper.sdk.db.cache.DaoManager;
import com.lenovo.lps.standin.ReportServer;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The start: runs SingleSendService in its host, Robolectric, and hands it each line of the file
 * named by -Devents=... as another app would, then prints what the server stand-in received.
 * mvn test -Dtest=SingleSendServiceRun -Devents=examples/events.txt
 */
@RunWith(RobolectricTestRunner.class)
public class SingleSendServiceRun {

    @Test
    public void run() throws Exception {
        ReportServer server = TestDevice.server();
        TestDevice.online(true);
        Application app = RuntimeEnvironment.getApplication();

        app.sendBroadcast(new Intent(app, SingleSendReceiver.class));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        System.out.println("broadcast started: " + (started == null ? null : started.getComponent()));

        ServiceController<SingleSendService> service = Robolectric.buildService(SingleSendService.class, started).create();
        IBinder binder = service.get().onBind(started);
        ISingleSendProcess process = ISingleSendProcess.Stub.asInterface(binder);
        for (String line : Files.readAllLines(Paths.get(System.getProperty("events", "examples/events.txt")),
                StandardCharsets.UTF_8)) {
            if (line.length() > 0) {
                System.out.println("writeEvent " + line.split("\u0001")[0] + ": " + process.writeEvent(line));
            }
        }

        // the upload: until no event is left stored and the stand-in has been quiet for 3 s
        DaoManager store = ComponentFactory.getInstance().getDaoManager();
        long end = System.currentTimeMillis() + 150000;
        for (int n = -1; System.currentTimeMillis() < end; Thread.sleep(3000)) {
            int now = server.requests(ReportServer.REPORT).size() + server.requests(ReportServer.REPORT_COMPRESS).size();
            if (now > 0 && now == n && store.countAllEvents() == 0) {
                break;
            }
            n = now;
        }
        System.out.print("stand-in received:\n" + server.summary() + "events left stored: " + store.countAllEvents() + "\n");
        service.destroy();
    }
}
