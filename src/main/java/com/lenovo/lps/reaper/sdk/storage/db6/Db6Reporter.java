package com.lenovo.lps.reaper.sdk.storage.db6;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.lenovo.lps.reaper.sdk.api.AnalyticsEvent;
import com.lenovo.lps.reaper.sdk.storage.ReportCallback;
import com.lenovo.lps.reaper.sdk.util.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Reader of db6 data files: the EVENT table of the file at the callback's path, all levels
 * together. Each call opens the file and closes it again, so the file can be deleted once it is
 * reported.
 */
public class Db6Reporter {

    private static final String TAG = "Db6Reporter";

    private Db6Options options;
    private ReportCallback callback;
    private AnalyticsEvent[] events = new AnalyticsEvent[0];

    public void setOptions(Db6Options options) {
        this.options = options;
    }

    public void setCallback(ReportCallback callback) {
        this.callback = callback;
    }

    /** Reads up to the options' limit of rows. */
    public void load() {
        SQLiteDatabase db = open();
        try {
            List<AnalyticsEvent> loaded = new ArrayList<AnalyticsEvent>();
            Cursor cursor = db.query("EVENT", null, null, null, null, null, null, String.valueOf(options.getLimit()));
            try {
                while (cursor.moveToNext()) {
                    loaded.add(new AnalyticsEvent(cursor));
                }
            } finally {
                cursor.close();
            }
            events = loaded.toArray(new AnalyticsEvent[loaded.size()]);
            Logger.debug(TAG, "loaded " + events.length + " event(s)");
        } finally {
            db.close();
        }
    }

    /** @return the number of rows in the file */
    public int getEventCount() {
        SQLiteDatabase db = open();
        try {
            return (int) DatabaseUtils.queryNumEntries(db, "EVENT");
        } finally {
            db.close();
        }
    }

    /** @return the rows loaded */
    public AnalyticsEvent[] getEvents() {
        return events;
    }

    /** Deletes the first count rows loaded. */
    public void markReported(int count) {
        SQLiteDatabase db = open();
        try {
            db.beginTransaction();
            for (int i = 0; i < count && i < events.length; i++) {
                db.delete("EVENT", "ID = ?", new String[] { events[i].getId() });
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            db.close();
        }
    }

    private SQLiteDatabase open() {
        return SQLiteDatabase.openDatabase(callback.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
    }
}
