/*
 * Opens the SQLite database through SQLiteOpenHelper, which calls onCreate for a new file and
 * onUpgrade when the stored version is lower than SCHEMA_VERSION; both paths hand table creation
 * to ReaperDaoMaster.
 */
package com.lenovo.lps.reaper.sdk.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the reaper database at version ReaperDaoMaster.SCHEMA_VERSION and creates its tables.
 */
public class DbOpenHelper extends SQLiteOpenHelper {

    public DbOpenHelper(Context context, String name, CursorFactory factory) {
        super(context, name, factory, ReaperDaoMaster.SCHEMA_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // false: a brand-new file has no tables yet, so plain CREATE TABLE statements are used.
        ReaperDaoMaster.createAllTables(db, false);
    }

    /** Tables missing from an older file are added; existing rows are kept. */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        ReaperDaoMaster.createAllTables(db, true);
    }
}
