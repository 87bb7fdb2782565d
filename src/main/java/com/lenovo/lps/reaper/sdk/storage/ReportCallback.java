/*
 * Wraps the EVENT table of one SQLite file for the readers: read returns rows as AnalyticsEvent,
 * count counts them, and delete removes them by ID. Readers pass the same selection to read and to
 * count, and delete takes the array that read returned. No connection is kept between calls.
 */
package com.lenovo.lps.reaper.sdk.storage;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.lenovo.lps.reaper.sdk.api.AnalyticsEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * Carries the path of the data file a reader opens, and reads and deletes the rows of its EVENT
 * table. Each call opens the file and closes it again, so the file can be deleted once it is
 * reported.
 */
public class ReportCallback {

    private final String path;

    public ReportCallback(String path) {
        this.path = path;
    }

    /** Up to limit rows that match the selection (all rows when it is null). */
    public AnalyticsEvent[] read(String selection, String[] args, int limit) {
        SQLiteDatabase db = open();
        try {
            List<AnalyticsEvent> events = new ArrayList<AnalyticsEvent>();
            // The limit goes into SQLite's LIMIT clause as text; no order is given, so SQLite
            // decides which rows come first.
            Cursor cursor = db.query("EVENT", null, selection, args, null, null, null, String.valueOf(limit));
            try {
                while (cursor.moveToNext()) {
                    events.add(new AnalyticsEvent(cursor));
                }
            } finally {
                cursor.close();
            }
            return events.toArray(new AnalyticsEvent[events.size()]);
        } finally {
            db.close();
        }
    }

    /** The number of rows that match the selection (all rows when it is null). */
    public int count(String selection, String[] args) {
        SQLiteDatabase db = open();
        try {
            // queryNumEntries returns a long, which is narrowed to int here.
            return (int) DatabaseUtils.queryNumEntries(db, "EVENT", selection, args);
        } finally {
            db.close();
        }
    }

    /** Deletes the first count of the events, by ID. */
    public void delete(AnalyticsEvent[] events, int count) {
        SQLiteDatabase db = open();
        try {
            db.beginTransaction();
            // Stops at the array length, so a count larger than the number of rows read deletes
            // only those rows.
            for (int i = 0; i < count && i < events.length; i++) {
                db.delete("EVENT", "ID = ?", new String[] { events[i].getId() });
            }
            db.setTransactionSuccessful();
        } finally {
            // endTransaction commits only when setTransactionSuccessful was reached; an exception
            // from any single delete rolls all of them back.
            db.endTransaction();
            db.close();
        }
    }

    private SQLiteDatabase open() {
        // Opens the file read-write because delete shares this method; a missing or unreadable
        // file makes the call throw.
        return SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READWRITE);
    }
}
