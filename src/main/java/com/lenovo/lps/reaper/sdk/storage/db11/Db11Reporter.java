package com.lenovo.lps.reaper.sdk.storage.db11;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.lenovo.lps.reaper.sdk.api.AnalyticsEvent;
import com.lenovo.lps.reaper.sdk.api.ReportApi;
import com.lenovo.lps.reaper.sdk.storage.ReportCallback;
import com.lenovo.lps.reaper.sdk.storage.ReportRequest;
import com.lenovo.lps.reaper.sdk.util.LogLevel;
import com.lenovo.lps.reaper.sdk.util.Logger;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Reader of db11 data files: the EVENT table of the file at the callback's path, level by level.
 * A row whose PRIO is not LV1's ordinal counts as LV0, as EventDao reads it. Each call opens the
 * file and closes it again, so the file can be deleted once it is reported.
 */
public class Db11Reporter implements ReportApi {

    private static final String TAG = "Db11Reporter";

    private ReportRequest request;
    private ReportCallback callback;
    private final Map<LogLevel, AnalyticsEvent[]> data = new EnumMap<LogLevel, AnalyticsEvent[]>(LogLevel.class);

    @Override
    public void setRequest(ReportRequest request) {
        this.request = request;
    }

    @Override
    public void setCallback(ReportCallback callback) {
        this.callback = callback;
    }

    /** Reads up to the request's limit of rows of each level. */
    @Override
    public void load() {
        SQLiteDatabase db = open();
        try {
            for (LogLevel level : LogLevel.values()) {
                List<AnalyticsEvent> events = new ArrayList<AnalyticsEvent>();
                Cursor cursor = db.query("EVENT", null, selection(level), selectionArgs(), null, null, null,
                        String.valueOf(request.getLimit()));
                try {
                    while (cursor.moveToNext()) {
                        events.add(new AnalyticsEvent(cursor));
                    }
                } finally {
                    cursor.close();
                }
                data.put(level, events.toArray(new AnalyticsEvent[events.size()]));
                Logger.debug(TAG, "loaded " + events.size() + " event(s) of " + level);
            }
        } finally {
            db.close();
        }
    }

    @Override
    public AnalyticsEvent[] getData(LogLevel level) {
        AnalyticsEvent[] events = data.get(level);
        return events == null ? new AnalyticsEvent[0] : events;
    }

    /** Deletes the first count rows that getData(level) returned. */
    @Override
    public void markReported(int count, LogLevel level) {
        AnalyticsEvent[] events = getData(level);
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

    @Override
    public int getRemaining(LogLevel level) {
        SQLiteDatabase db = open();
        try {
            return (int) DatabaseUtils.queryNumEntries(db, "EVENT", selection(level), selectionArgs());
        } finally {
            db.close();
        }
    }

    private SQLiteDatabase open() {
        return SQLiteDatabase.openDatabase(callback.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
    }

    private static String selection(LogLevel level) {
        return level == LogLevel.LV1 ? "PRIO = ?" : "PRIO IS NULL OR PRIO <> ?";
    }

    private static String[] selectionArgs() {
        return new String[] { String.valueOf(LogLevel.LV1.ordinal()) };
    }
}
