/*
 * Maps Session objects to the SESSION table for greenDAO's AbstractDao. createTable and dropTable
 * manage the schema, bindValues writes an entity into a prepared insert or update statement, and
 * the readEntity and readKey methods turn a cursor row back into an entity. The key is a Long
 * stored in an INTEGER PRIMARY KEY, so SQLite assigns the row id when the entity has none, and
 * updateKeyAfterInsert writes it back. The SQL, the binding and the reading code all rely on the
 * same column positions.
 */
package com.lenovo.lps.reaper.sdk.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table SESSION.
*/
public class SessionDao extends AbstractDao<Session, Long> {

    /**
     * Column order must match the bind indexes, the cursor offsets and the Properties ordinals.
     */
    public static final String TABLENAME = "SESSION";

    /**
     * Properties of entity Session.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The first argument is the column's index in the table and true marks the primary key;
         * the last argument is the column name that queries use.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "ID");
        public final static Property SessionId = new Property(1, Integer.class, "sessionId", false, "SESSION_ID");
        public final static Property FirstView = new Property(2, Long.class, "firstView", false, "FIRST_VIEW");
        public final static Property PreviousView = new Property(3, Long.class, "previousView", false, "PREVIOUS_VIEW");
        public final static Property CurrentView = new Property(4, Long.class, "currentView", false, "CURRENT_VIEW");
        public final static Property Visits = new Property(5, Integer.class, "visits", false, "VISITS");
    }

    public SessionDao(DaoConfig config) {
        super(config);
    }
    
    public SessionDao(DaoConfig config, ReaperDaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true the statement succeeds on an existing table and leaves its rows
        // alone, which the upgrade path depends on.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // An INTEGER PRIMARY KEY column is SQLite's row id, so an insert with a NULL ID gets a
        // fresh number.
        db.execSQL("CREATE TABLE " + constraint + "'SESSION' (" + //
                "'ID' INTEGER PRIMARY KEY ," + // 0: id
                "'SESSION_ID' INTEGER," + // 1: sessionId
                "'FIRST_VIEW' INTEGER," + // 2: firstView
                "'PREVIOUS_VIEW' INTEGER," + // 3: previousView
                "'CURRENT_VIEW' INTEGER," + // 4: currentView
                "'VISITS' INTEGER);"); // 5: visits
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // With ifExists false the statement fails when the table is absent.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'SESSION'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, Session entity) {
        // The statement is reused across entities, so without this a field skipped because it is
        // null would keep the previous entity's value instead of being written as NULL.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            // Bind indexes are 1-based, one more than the Properties ordinal, so id goes to
            // parameter 1.
            stmt.bindLong(1, id);
        }
 
        Integer sessionId = entity.getSessionId();
        if (sessionId != null) {
            // bindLong widens the Integer; sessionId 3 is stored as INTEGER 3.
            stmt.bindLong(2, sessionId);
        }
 
        Long firstView = entity.getFirstView();
        if (firstView != null) {
            stmt.bindLong(3, firstView);
        }
 
        Long previousView = entity.getPreviousView();
        if (previousView != null) {
            stmt.bindLong(4, previousView);
        }
 
        Long currentView = entity.getCurrentView();
        if (currentView != null) {
            stmt.bindLong(5, currentView);
        }
 
        Integer visits = entity.getVisits();
        if (visits != null) {
            stmt.bindLong(6, visits);
        }
    }

    /** @inheritdoc */
    @Override
    public Long getKey(Session entity) {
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
    protected Long updateKeyAfterInsert(Session entity, long rowId) {
        // Example: inserting a Session with a null id into an empty table yields row id 1, which
        // is set on the entity and returned as its key.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Session readEntity(Cursor cursor, int offset) {
        // Column i is read at offset + i, so a query that puts other columns first can still read
        // these six. NULL columns become null, not 0.
        Session entity = new Session( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1), // sessionId
            cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2), // firstView
            cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3), // previousView
            cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4), // currentView
            cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5) // visits
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Session entity, int offset) {
        // Refreshes an existing entity in place, using the same mapping as the constructor form.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setSessionId(cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1));
        entity.setFirstView(cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2));
        entity.setPreviousView(cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3));
        entity.setCurrentView(cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4));
        entity.setVisits(cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5));
     }
    
    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads only the first column, so the key is found without building a whole entity.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }     
    
}
