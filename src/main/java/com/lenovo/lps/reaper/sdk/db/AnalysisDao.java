/*
 * Maps Analysis objects to and from the SQLite table Analysis through greenDAO's AbstractDao,
 * keyed by the text Id column. createTable and dropTable manage the schema. bindValues writes an
 * entity's fields into a prepared statement by index, and the two readEntity forms read them back
 * from a cursor starting at a column offset. The key is a string chosen by the caller, so the
 * SQLite row id never becomes the entity's key.
 */
package com.lenovo.lps.reaper.sdk.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table Analysis.
*/
public class AnalysisDao extends AbstractDao<Analysis, String> {

    /**
     * Column order must match the bind indexes, the cursor offsets and the Properties ordinals.
     */
    public static final String TABLENAME = "Analysis";

    /**
     * Each Property holds the ordinal, Java type, field name, primary-key flag and column name,
     * and only Id is flagged as the primary key.
     */
    public static class Properties {
        public final static Property Id = new Property(0, String.class, "Id", true, "ID");
        public final static Property StartTime = new Property(1, Long.class, "startTime", false, "START_TIME");
        public final static Property EndTime = new Property(2, Long.class, "endTime", false, "END_TIME");
        public final static Property Count = new Property(3, Integer.class, "count", false, "COUNT");
        public final static Property Status = new Property(4, Integer.class, "status", false, "STATUS");
        public final static Property Bytes = new Property(5, Long.class, "bytes", false, "BYTES");
        public final static Property NetworkType = new Property(6, Integer.class, "networkType", false, "NETWORK_TYPE");
        public final static Property Rssi = new Property(7, String.class, "rssi", false, "RSSI");
    }

    public AnalysisDao(DaoConfig config) {
        super(config);
    }
    
    /**
     * Also takes the ReaperDaoSession that this DAO belongs to, in addition to the config.
     */
    public AnalysisDao(DaoConfig config, ReaperDaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true, the statement becomes CREATE TABLE IF NOT EXISTS 'Analysis'
        // (...), so calling it when the table already exists does nothing instead of raising an
        // SQL error.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // ID is TEXT PRIMARY KEY NOT NULL. Storing an entity whose Id is null violates the
        // constraint, and a second row with the same Id conflicts unless it goes through
        // insertOrReplace.
        db.execSQL("CREATE TABLE " + constraint + "'Analysis' (" + //
                "'ID' TEXT PRIMARY KEY NOT NULL ," + // 0: Id
                "'START_TIME' INTEGER," + // 1: startTime
                "'END_TIME' INTEGER," + // 2: endTime
                "'COUNT' INTEGER," + // 3: count
                "'STATUS' INTEGER," + // 4: status
                "'BYTES' INTEGER," + // 5: bytes
                "'NETWORK_TYPE' INTEGER," + // 6: networkType
                "'RSSI' TEXT);"); // 7: rssi
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // With ifExists true, dropping a table that is not there is not an error.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'Analysis'";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, Analysis entity) {
        // The statement is reused, and null fields are skipped below. Without this clear, a
        // skipped index would keep the previous entity's value instead of being NULL.
        stmt.clearBindings();
 
        String Id = entity.getId();
        if (Id != null) {
            // Bind indexes are 1-based, one more than the Property ordinal: Id (ordinal 0) goes to
            // index 1, and rssi (ordinal 7) goes to index 8.
            stmt.bindString(1, Id);
        }
 
        Long startTime = entity.getStartTime();
        if (startTime != null) {
            stmt.bindLong(2, startTime);
        }
 
        Long endTime = entity.getEndTime();
        if (endTime != null) {
            stmt.bindLong(3, endTime);
        }
 
        Integer count = entity.getCount();
        if (count != null) {
            // Integer fields are widened to long for bindLong, and SQLite INTEGER columns hold
            // either.
            stmt.bindLong(4, count);
        }
 
        Integer status = entity.getStatus();
        if (status != null) {
            stmt.bindLong(5, status);
        }
 
        Long bytes = entity.getBytes();
        if (bytes != null) {
            stmt.bindLong(6, bytes);
        }
 
        Integer networkType = entity.getNetworkType();
        if (networkType != null) {
            stmt.bindLong(7, networkType);
        }
 
        String rssi = entity.getRssi();
        if (rssi != null) {
            stmt.bindString(8, rssi);
        }
    }

    /** @inheritdoc */
    @Override
    public String getKey(Analysis entity) {
        // A null entity gives a null key instead of throwing.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        return true;
    }
    
    /** Called after an insert and allows to set the new row ID if the ID property is long/int/short/byte. */
    @Override
    protected String updateKeyAfterInsert(Analysis entity, long rowId) {
        // The key is the caller's string Id, so rowId is ignored and the entity's own Id is
        // returned unchanged.
        return entity.getId();
    }
    
    /** @inheritdoc */
    @Override
    public Analysis readEntity(Cursor cursor, int offset) {
        // Each column is tested with isNull first, so a NULL column becomes a null field instead
        // of whatever the getter returns for NULL. The offset shifts every index: with offset 3,
        // Id is read from column 3 and rssi from column 10.
        Analysis entity = new Analysis( //
            cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // Id
            cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1), // startTime
            cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2), // endTime
            cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3), // count
            cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4), // status
            cursor.isNull(offset + 5) ? null : cursor.getLong(offset + 5), // bytes
            cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6), // networkType
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7) // rssi
        );
        return entity;
    }
     
    /** @inheritdoc */
    public void readEntity(Cursor cursor, Analysis entity, int offset) {
        // Fills an existing entity instead of creating one, and a NULL column overwrites the
        // field's default of 0 with null.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setStartTime(cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1));
        entity.setEndTime(cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2));
        entity.setCount(cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3));
        entity.setStatus(cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4));
        entity.setBytes(cursor.isNull(offset + 5) ? null : cursor.getLong(offset + 5));
        entity.setNetworkType(cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6));
        entity.setRssi(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
     }
    
    /** @inheritdoc */
    @Override
    public String readKey(Cursor cursor, int offset) {
        // Reads only the Id column at the offset, giving the key without building an entity.
        return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
    }     
    
}
