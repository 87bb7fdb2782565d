/*
 * A ContextWrapper that changes only getDatabasePath. An SQLiteOpenHelper built on it opens the
 * file at dbPath when one is set, and otherwise the usual per-app path for the given name.
 */
package com.lenovo.lps.reaper.sdk.db.cache;

import android.content.Context;
import android.content.ContextWrapper;

import java.io.File;

/**
 * Context handed to DbOpenHelper: with a database file path set, the database opened is that file
 * (another app's staged database) instead of the app's own.
 */
public class DbContext extends ContextWrapper {

    /** Absolute path of the database file to open; null for the app's own database. */
    private String dbPath;

    public DbContext(Context base) {
        super(base);
    }

    /**
     * @param path the absolute path DaoManager was given, or null
     */
    public void setDbPath(String path) {
        this.dbPath = path;
    }

    @Override
    public File getDatabasePath(String name) {
        // The path is checked on every call, so setDbPath must run before the helper opens the
        // database for it to take effect.
        if (dbPath != null) {
            return new File(dbPath);
        }
        return super.getDatabasePath(name);
    }
}
