/*
 * Runs DispatchOtherAppDataTask in copy mode against SQLite files that another app's SDK left in a
 * reaper folder on shared storage. It then checks which file each run takes, how many report posts
 * reach the local server and what stays staged. setUp registers the other package, mounts external
 * storage and creates the app's folder. dataFile fills one EVENT table per file, and runTask runs
 * the task before the next check.
 */
package com.lenovo.lps.reaper.sdk.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import com.lenovo.lps.TestDevice;
import com.lenovo.lps.reaper.sdk.ComponentFactory;
import com.lenovo.lps.reaper.sdk.config.ConfigManager;
import com.lenovo.lps.reaper.sdk.db.EventDao;
import com.lenovo.lps.reaper.sdk.util.LogLevel;
import com.lenovo.lps.standin.ReportServer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/** Copy mode: other apps' data files on shared storage are staged, reported and removed. */
@RunWith(RobolectricTestRunner.class)
public class DispatchOtherAppDataTaskTest {

    private static final String PKG = "com.example.other";

    private Application app;
    private ReportServer server;
    private File appDir;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ComponentFactory.getInstance().init(app);
        TestDevice.online(true);
        server = TestDevice.server();
        // The version name and code given here reappear in the staged file name checked by the
        // failure test, as its 2.0__7 part.
        PackageInfo info = new PackageInfo();
        info.packageName = PKG;
        info.versionName = "2.0";
        info.versionCode = 7;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = PKG;
        shadowOf(app.getPackageManager()).installPackage(info);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The folder name carries the package, the account key and the channel; the same key1 is
        // written into each row's ACCOUNT column.
        appDir = new File(Environment.getExternalStorageDirectory(), "reaper/pre__" + PKG + "__key1__ch1");
        assertTrue(appDir.mkdirs());
    }

    /** The other app's data file, with the LV0 and LV1 rows given. */
    private File dataFile(String name, int lv0, int lv1) {
        File file = new File(appDir, name);
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        EventDao.createTable(db, false);
        for (int i = 0; i < lv0 + lv1; i++) {
            ContentValues row = new ContentValues();
            row.put("ID", name + i);
            row.put("ACCOUNT", "key1");
            row.put("SESSION_ID", 5);
            row.put("RANDOM_VAL", 100 + i);
            row.put("CATEGORY", i == 0 ? "__PAGEVIEW__" : "shop");
            row.put("ACTION", "open");
            row.put("VALUE", 1.5);
            row.put("EVENT_TIME", System.currentTimeMillis());
            // PRIO stores the level's ordinal: for lv0 = 2 and lv1 = 1, rows 0 and 1 get LV0 and
            // row 2 gets LV1.
            row.put("PRIO", (i < lv0 ? LogLevel.LV0 : LogLevel.LV1).ordinal());
            row.put("PARAMMAP", "{\"name\":[\"FRAME_PAGE\"],\"value\":[\"home\"],\"extra\":[{\"key\":\"k\",\"name\":\"v\"}]}");
            db.insertOrThrow("EVENT", null, row);
        }
        db.close();
        return file;
    }

    private static List<File> stagedFiles() {
        List<File> result = new ArrayList<File>();
        for (File dir : new File(ConfigManager.getInstance().getLocalDataDir()).listFiles()) {
            File[] files = dir.listFiles();
            for (int i = 0; files != null && i < files.length; i++) {
                result.add(files[i]);
            }
        }
        return result;
    }

    private List<ReportServer.Request> reports() {
        // Both plain and compressed report posts count, so the totals below hold whichever form
        // the task sends.
        List<ReportServer.Request> result = new ArrayList<ReportServer.Request>(server.requests(ReportServer.REPORT));
        result.addAll(server.requests(ReportServer.REPORT_COMPRESS));
        return result;
    }

    private void runTask() throws InterruptedException {
        // true selects the copy mode this class tests; the checks right after this call rely on
        // run() having made its posts by the time it returns.
        new DispatchOtherAppDataTask(app, true).run();
        // staging folders are named by the millisecond
        Thread.sleep(5);
    }

    @Test
    public void copyModeReportsDb6ThenDb11ByLevelAndRemovesTheFiles() throws Exception {
        File db11 = dataFile("lenovo_reaper.db11", 2, 1);
        File db6 = dataFile("lenovo_reaper.db6", 2, 0);

        // one file per app and run, the greatest name first
        runTask();
        // In string order db6 ranks above db11, since '6' > '1', so the first run takes db6, and
        // its two LV0 rows make one post.
        assertFalse(db6.exists());
        assertTrue(db11.exists());
        assertEquals(1, reports().size());

        runTask();
        assertFalse(db11.exists());
        // the db11 file is sent level by level: its two LV0 rows, then its LV1 row
        assertEquals(3, reports().size());
        assertTrue(stagedFiles().toString(), stagedFiles().isEmpty());
    }

    @Test
    public void failedReportKeepsTheStagedFileAndItsRowsForTheNextRun() throws Exception {
        File db11 = dataFile("lenovo_reaper.db11", 2, 1);
        // With status 500 every report post fails, so the run has to keep the staged copy.
        server.setStatus(500);

        runTask();
        assertFalse(db11.exists());
        // The failing run still makes two report posts for the three rows.
        assertEquals(2, reports().size());
        List<File> staged = stagedFiles();
        assertEquals(staged.toString(), 1, staged.size());
        // The staged name joins the file name, the folder name and the app's version name and
        // code, then ends with a per-run suffix.
        assertTrue(staged.get(0).getName().startsWith("lenovo_reaper.db11__pre__" + PKG + "__key1__ch1__2.0__7__"));
        SQLiteDatabase db = SQLiteDatabase.openDatabase(staged.get(0).getPath(), null, SQLiteDatabase.OPEN_READONLY);
        // All three rows are still in the staged copy; none were removed for the failed posts.
        assertEquals(3, DatabaseUtils.queryNumEntries(db, "EVENT"));
        db.close();

        server.setStatus(200);
        runTask();
        // The two failed posts plus the retry's two, the LV0 rows and then the LV1 row, make 4.
        assertEquals(4, reports().size());
        assertTrue(stagedFiles().toString(), stagedFiles().isEmpty());
    }
}
