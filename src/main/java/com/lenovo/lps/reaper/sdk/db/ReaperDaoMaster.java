/*
 * Registers the four DAO classes with greenDAO for one database at a fixed schema version, creates
 * their tables on request and hands out ReaperDaoSession objects built from the shared
 * configuration map that registration fills.
 */
package com.lenovo.lps.reaper.sdk.db;

import android.database.sqlite.SQLiteDatabase;

import de.greenrobot.dao.AbstractDaoMaster;
import de.greenrobot.dao.identityscope.IdentityScopeType;

public final class ReaperDaoMaster extends AbstractDaoMaster {
    /**
     * This version is passed to the base class with the database.
     */
    public static final int SCHEMA_VERSION = 13;

    /** Creates underlying database table using DAOs. */
    public static void createAllTables(SQLiteDatabase db, boolean ifNotExists) {
        EventDao.createTable(db, ifNotExists);
        SessionDao.createTable(db, ifNotExists);
        AnalysisDao.createTable(db, ifNotExists);
        TrafficControlDao.createTable(db, ifNotExists);
    }

    public ReaperDaoMaster(SQLiteDatabase db) {
        super(db, SCHEMA_VERSION);
        registerDaoClass(EventDao.class);
        registerDaoClass(SessionDao.class);
        registerDaoClass(AnalysisDao.class);
        registerDaoClass(TrafficControlDao.class);
    }
    
    public ReaperDaoSession newSession() {
        // The no-argument form uses the Session identity scope.
        return new ReaperDaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }
    
    public ReaperDaoSession newSession(IdentityScopeType type) {
        return new ReaperDaoSession(db, type, daoConfigMap);
    }
    
}
