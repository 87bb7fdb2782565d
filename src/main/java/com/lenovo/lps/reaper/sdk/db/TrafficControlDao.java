/*
 * Maps TrafficControl objects to table TRAFFIC_CONTROL for greenDAO: one row per text Id, holding
 * a date and four Long counters. The schema, the binding and the cursor code share the column
 * order ID, DATE, PRE_MOBILE, TOTAL_MOBILE, PRE_PAY_WIFI, TOTAL_PAY_WIFI. Unlike SessionDao, the
 * key is NOT NULL text, so the caller must set Id before inserting; SQLite's row id never becomes
 * the key.
 */
package com.lenovo.lps.reaper.sdk.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table TRAFFIC_CONTROL.
*/
public class TrafficControlDao extends AbstractDao<TrafficControl, String> {

    /**
     * Column order must match the bind indexes, the cursor offsets and the Properties ordinals.
     */
    public static final String TABLENAME = "TRAFFIC_CONTROL";

    /**
     * Properties of entity TrafficControl.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Key column: true marks it as primary key, and String.class makes it match the DAO's
         * String key type.
         */
        public final static Property Id = new Property(0, String.class, "Id", true, "ID");
        public final static Property Date = new Property(1, String.class, "date", false, "DATE");
        public final static Property PreMobile = new Property(2, Long.class, "preMobile", false, "PRE_MOBILE");
        public final static Property TotalMobile = new Property(3, Long.class, "totalMobile", false, "TOTAL_MOBILE");
        public final static Property PrePayWifi = new Property(4, Long.class, "prePayWifi", false, "PRE_PAY_WIFI");
        public final static Property TotalPayWifi = new Property(5, Long.class, "totalPayWifi", false, "TOTAL_PAY_WIFI");
    }

    public TrafficControlDao(DaoConfig config) {
        super(config);
    }
    
    public TrafficControlDao(DaoConfig config, ReaperDaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // IF NOT EXISTS, when requested, keeps an existing table and its rows.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // TEXT PRIMARY KEY NOT NULL makes an insert with a null or duplicate Id fail with a
        // constraint error.
        db.execSQL("CREATE TABLE " + constraint + "'TRAFFIC_CONTROL' (" + //
                "'ID' TEXT PRIMARY KEY NOT NULL ," + // 0: Id
                "'DATE' TEXT," + // 1: date
                "'PRE_MOBILE' INTEGER," + // 2: preMobile
                "'TOTAL_MOBILE' INTEGER," + // 3: totalMobile
                "'PRE_PAY_WIFI' INTEGER," + // 4: prePayWifi
                "'TOTAL_PAY_WIFI' INTEGER);"); // 5: totalPayWifi
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // With ifExists false the statement fails when the table is absent.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'TRAFFIC_CONTROL'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, TrafficControl entity) {
        // Clears the previous bindings so that fields skipped as null are written as NULL.
        stmt.clearBindings();
 
        String Id = entity.getId();
        if (Id != null) {
            // A null Id leaves parameter 1 unbound, which means NULL, and the NOT NULL key rejects
            // it.
            stmt.bindString(1, Id);
        }
 
        String date = entity.getDate();
        if (date != null) {
            stmt.bindString(2, date);
        }
 
        Long preMobile = entity.getPreMobile();
        if (preMobile != null) {
            // The counters bind as INTEGER at positions 3 to 6, each one above its Properties
            // ordinal.
            stmt.bindLong(3, preMobile);
        }
 
        Long totalMobile = entity.getTotalMobile();
        if (totalMobile != null) {
            stmt.bindLong(4, totalMobile);
        }
 
        Long prePayWifi = entity.getPrePayWifi();
        if (prePayWifi != null) {
            stmt.bindLong(5, prePayWifi);
        }
 
        Long totalPayWifi = entity.getTotalPayWifi();
        if (totalPayWifi != null) {
            stmt.bindLong(6, totalPayWifi);
        }
    }

    /** @inheritdoc */
    @Override
    public String getKey(TrafficControl entity) {
        // A null entity gives a null key rather than throwing.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // true lets update calls rewrite existing rows.
        return true;
    }
    
    /** Called after an insert and allows to set the new row ID if the ID property is long/int/short/byte. */
    @Override
    protected String updateKeyAfterInsert(TrafficControl entity, long rowId) {
        // The key is text, so the SQLite row id is ignored and the Id is kept unchanged.
        return entity.getId();
    }
    
    /** @inheritdoc */
    @Override
    public TrafficControl readEntity(Cursor cursor, int offset) {
        // Columns are read from offset + 0 to offset + 5 in table order; NULL gives null, so a
        // counter stored as NULL reads back as null rather than 0.
        TrafficControl entity = new TrafficControl( //
            cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // Id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // date
            cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2), // preMobile
            cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3), // totalMobile
            cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4), // prePayWifi
            cursor.isNull(offset + 5) ? null : cursor.getLong(offset + 5) // totalPayWifi
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, TrafficControl entity, int offset) {
        // Refreshes an existing entity in place, using the same mapping as the constructor form.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setDate(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setPreMobile(cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2));
        entity.setTotalMobile(cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3));
        entity.setPrePayWifi(cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4));
        entity.setTotalPayWifi(cursor.isNull(offset + 5) ? null : cursor.getLong(offset + 5));
     }
    
    /** @inheritdoc */
    @Override
    public String readKey(Cursor cursor, int offset) {
        // Reads only the key column, as a string.
        return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
    }     
    
}
