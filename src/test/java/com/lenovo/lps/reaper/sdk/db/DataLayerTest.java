package com.lenovo.lps.reaper.sdk.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lenovo.lps.reaper.sdk.ComponentFactory;
import com.lenovo.lps.reaper.sdk.api.ParamMap;
import com.lenovo.lps.reaper.sdk.config.ConfigManager;
import com.lenovo.lps.reaper.sdk.db.cache.DaoManager;
import com.lenovo.lps.reaper.sdk.task.TaskFactory;
import com.lenovo.lps.reaper.sdk.task.TaskHandler;
import com.lenovo.lps.reaper.sdk.util.LogLevel;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Events, sessions and database files through DaoManager, EventCache and EventDao. */
@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void wireEventGoesInThroughRestoreTaskAndReadsBackWhole() throws Exception {
        ComponentFactory components = ComponentFactory.getInstance();
        components.init(app);
        DaoManager dao = components.getDaoManager();
        dao.addSessionVisits(); // as FlushTask does when the tracker starts

        String params = "{\"name\":[\"n1\",\"n2\"],\"value\":[\"v1\",\"v2\"],"
                + "\"extra\":[{\"key\":\"k\",\"name\":\"x\"}]}";
        String[] cols = {"ev-other", "com.other.app", "OTHER_KEY", "11", "22", "1000", "2000", "3000",
                "4", "cat", "act", "lbl", "1.5", "1", "13", "u1", "uc", "1700000000000", "7", "7.0",
                "ch", "1", params};
        TaskFactory tasks = components.getTaskFactory();
        tasks.createRestoreTask(String.join("\u0001", cols)).run();
        String[] own = cols.clone();
        own[0] = "ev-own";
        own[2] = ConfigManager.getInstance().getAccount();
        own[5] = "0";
        own[8] = "0";
        tasks.createRestoreTask(String.join("\u0001", own)).run();
        // trailing empty columns still count: no channel and no params
        String[] bare = cols.clone();
        bare[0] = "ev-bare";
        bare[20] = "";
        bare[22] = "";
        tasks.createRestoreTask(String.join("\u0001", bare)).run();
        // queue 3 runs the uploads the save tasks queued in order; a final one writes what is left
        TaskHandler.getInstance().submit(3, tasks.createUploadTask(true));
        CountDownLatch done = new CountDownLatch(1);
        TaskHandler.getInstance().submit(3, done::countDown);
        assertTrue(done.await(20, TimeUnit.SECONDS));

        Event other = dao.getEventDao().load("ev-other");
        assertEquals(String.join("\u0001", Arrays.copyOf(cols, 22)), columns(other));
        assertEquals(LogLevel.LV1, other.getPriority());
        ParamMap back = other.getParamMap();
        assertEquals("n2", back.getName(2));
        assertEquals("v2", back.getValue(2));
        assertNull(back.getName(3));
        assertEquals("x", back.getExtraParams().get("k"));

        // an event of the app's own account takes the session's values when saved
        Event mine = dao.getEventDao().load("ev-own");
        assertTrue(mine.getVisits() >= 1);
        assertTrue(mine.getSessionTimeFirst() > 0);
        assertEquals("v1", mine.getParamValue(1));
        assertTrue(dao.getEventDao().load("ev-bare").getParamMap().isEmpty());
    }

    @Test
    public void paramMapSurvivesTheEventTableAndMalformedTextGivesAnEmptyMap() {
        EventDao events = open(new DaoManager(app)).getEventDao();
        ParamMap params = new ParamMap();
        for (int i = 1; i <= 5; i++) {
            params.put(i, "n" + i, "v" + i);
        }
        params.putExtra("k1", "x1");
        params.putExtra("k2", "x2");
        Event event = new Event("pkg", "acc", "cat", "act", "lbl", 1d, "u", "uc", LogLevel.LV0, params);
        events.insertOrReplace(event);

        ParamMap back = events.load(event.getId()).getParamMap();
        for (int i = 1; i <= 5; i++) {
            assertEquals("n" + i, back.getName(i));
            assertEquals("v" + i, back.getValue(i));
        }
        assertEquals(params.getExtraParams(), back.getExtraParams());

        // a name without a value, and an empty slot before a set one, keep their slots
        ParamMap gaps = new ParamMap();
        gaps.put(1, "n1", null);
        gaps.put(3, "n3", "v3");
        Event sparse = new Event("pkg", "acc", "cat", "act", "lbl", 1d, "u", "uc", LogLevel.LV0, gaps);
        events.insertOrReplace(sparse);
        back = events.load(sparse.getId()).getParamMap();
        assertEquals("n1", back.getName(1));
        assertNull(back.getValue(1));
        assertNull(back.getName(2));
        assertEquals("n3", back.getName(3));
        assertEquals("v3", back.getValue(3));

        events.getDatabase().execSQL("UPDATE EVENT SET PARAMMAP = ? WHERE ID = ?",
                new Object[] {"{\"name\":[", event.getId()});
        assertTrue(events.load(event.getId()).getParamMap().isEmpty());
    }

    @Test
    public void secondVisitRaisesVisitsAndMovesPreviousView() throws Exception {
        DaoManager dao = open(new DaoManager(app));
        dao.addSessionVisits();
        long[] first = session(dao);
        Thread.sleep(5);
        dao.addSessionVisits();
        long[] second = session(dao);
        assertEquals(first[0] + 1, second[0]);
        assertEquals(first[2], second[1]);
        assertTrue(second[2] > first[2]);
    }

    @Test
    public void daoManagerWithPathReadsThatDatabaseFile() {
        // another app's copy of the SDK left its database here
        File staged = new File(app.getFilesDir(), "staged/lenovo_reaper.db");
        staged.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(staged, null);
        EventDao.createTable(db, false);
        db.setVersion(ReaperDaoMaster.SCHEMA_VERSION);
        db.execSQL("INSERT INTO EVENT (ID, ACCOUNT, CATEGORY, ACTION) VALUES (?, ?, ?, ?)",
                new Object[] {"staged-1", "OTHER_KEY", "cat", "act"});
        db.close();

        DaoManager other = open(new DaoManager(app, staged.getAbsolutePath()));
        assertEquals(1, other.countAllEvents());
        assertEquals("staged-1", other.takeEvents()[0].getId());
        assertEquals(0, open(new DaoManager(app)).countAllEvents());
    }

    private static DaoManager open(DaoManager dao) {
        dao.open();
        return dao;
    }

    /** VISITS, PREVIOUS_VIEW and CURRENT_VIEW of the one session row. */
    private static long[] session(DaoManager dao) {
        Cursor c = dao.getEventDao().getDatabase().rawQuery(
                "SELECT VISITS, PREVIOUS_VIEW, CURRENT_VIEW FROM SESSION", null);
        try {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            return new long[] {c.getLong(0), c.getLong(1), c.getLong(2)};
        } finally {
            c.close();
        }
    }

    /** Columns 0..21 of the wire format, read off the entity. */
    private static String columns(Event e) {
        return String.join("\u0001", e.getId(), e.getPkg(), e.getAccount(), "" + e.getSessionId(),
                "" + e.getRandomVal(), "" + e.getSessionTimeFirst(), "" + e.getSessionTimePre(),
                "" + e.getSessionTimeCur(), "" + e.getVisits(), e.getCategory(), e.getAction(),
                e.getLabel(), "" + e.getValue(), "" + e.getNetworkStatus(), "" + e.getNetSubType(),
                e.getUserId(), e.getUserIdClass(), "" + e.getEventTime(), "" + e.getAppVersionCode(),
                e.getAppVersionName(), e.getAppChannel(), "" + e.getLogType());
    }
}
