/*
 * Maps Event objects onto the EVENT table for greenDAO, and fills each event with session and
 * device details before it is stored. Column order is shared by createTable, the Properties
 * ordinals, bindValues (1-based binds) and both readEntity methods (0-based offsets), so a column
 * change must be made in all of them. addSessionVisits loads or creates the first Session row,
 * counts one more visit, publishes the row through mSession and then raises sessionVisitsUpdated.
 * saveEvent polls once a second until that flag is up, so addSessionVisits must run before events
 * are saved, and resetSessionVisits makes later saves wait again. The ParamMap field is kept as
 * JSON text built by buildParamtoString and parsed back by ParamMap.buildStringtoParam.
 */
package com.lenovo.lps.reaper.sdk.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.lenovo.lps.reaper.sdk.api.ParamMap;
import com.lenovo.lps.reaper.sdk.config.ConfigManager;
import com.lenovo.lps.reaper.sdk.net.NetworkUtils;
import com.lenovo.lps.reaper.sdk.util.LogLevel;
import com.lenovo.lps.reaper.sdk.util.Logger;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;
import de.greenrobot.dao.query.LazyList;

import java.security.SecureRandom;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** 
 * DAO for table EVENT.
*/
public class EventDao extends AbstractDao<Event, String> {

    /**
     * createTable and dropTable write the literal 'EVENT' instead of using this constant, so a
     * rename has to touch all three places.
     */
    public static final String TABLENAME = "EVENT";

    /**
     * Properties of entity Event.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The first Property argument is the 0-based cursor column, and Id is the only column
         * flagged as primary key.
         */
        public final static Property Id = new Property(0, String.class, "id", true, "ID");
        public final static Property Pkg = new Property(1, String.class, "pkg", false, "PKG");
        public final static Property Account = new Property(2, String.class, "account", false, "ACCOUNT");
        public final static Property SessionId = new Property(3, Integer.class, "sessionId", false, "SESSION_ID");
        public final static Property RandomVal = new Property(4, Integer.class, "randomVal", false, "RANDOM_VAL");
        public final static Property SessionTimeFirst = new Property(5, Long.class, "sessionTimeFirst", false, "SESSION_TIME_FIRST");
        public final static Property SessionTimePre = new Property(6, Long.class, "sessionTimePre", false, "SESSION_TIME_PRE");
        public final static Property SessionTimeCur = new Property(7, Long.class, "sessionTimeCur", false, "SESSION_TIME_CUR");
        public final static Property Visits = new Property(8, Integer.class, "visits", false, "VISITS");
        public final static Property Category = new Property(9, String.class, "category", false, "CATEGORY");
        public final static Property Action = new Property(10, String.class, "action", false, "ACTION");
        public final static Property Label = new Property(11, String.class, "label", false, "LABEL");
        public final static Property Value = new Property(12, Double.class, "value", false, "VALUE");
        public final static Property NetworkStatus = new Property(13, Integer.class, "networkStatus", false, "NETWORK_STATUS");
        public final static Property NetSubType = new Property(14, Integer.class, "netSubType", false, "NET_SUB_TYPE");
        public final static Property UserId = new Property(15, String.class, "userId", false, "USER_ID");
        public final static Property UserIdClass = new Property(16, String.class, "userIdClass", false, "USER_ID_CLASS");
        public final static Property EventTime = new Property(17, Long.class, "eventTime", false, "EVENT_TIME");
        public final static Property AppVersionCode = new Property(18, Integer.class, "appVersionCode", false, "APP_VERSION_CODE");
        public final static Property AppVersionName = new Property(19, String.class, "appVersionName", false, "APP_VERSION_NAME");
        public final static Property AppChannel = new Property(20, String.class, "appChannel", false, "APP_CHANNEL");
        /**
         * The property is named "priority" while the column is PRIO, and it holds the LogLevel
         * ordinal as an integer.
         */
        public final static Property Prio = new Property(21, Integer.class, "priority", false, "PRIO");
        /**
         * Holds the JSON text from buildParamtoString, not a column per parameter.
         */
        public final static Property Parammap = new Property(22, String.class, "paramMap", false, "PARAMMAP");
    }

    /**
     * Written by addSessionVisits and read by saveEvent, possibly on other threads, so volatile
     * makes the latest assignment visible; it stays null until addSessionVisits runs.
     */
    private volatile Session mSession;
    /**
     * Gate for saveEvent: false until addSessionVisits finishes and false again after
     * resetSessionVisits.
     */
    private volatile boolean sessionVisitsUpdated;
    /**
     * Must be set through setSessionDao before addSessionVisits; if it is null, the query throws,
     * the error is logged and mSession falls back to an empty Session.
     */
    private SessionDao mSessionDao;
    private static final String TAG = "EVENTDAO";
    /**
     * Supplies randomVal for each saved event, separate from the SecureRandom that creates session
     * ids.
     */
    private Random random
        = new Random(System.currentTimeMillis());  


    public EventDao(DaoConfig config) {
        super(config);
    }
    
    public EventDao(DaoConfig config, ReaperDaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true, calling this again on a database that already has the table
        // raises no error.
        String constraint = ifNotExists? "IF NOT EXISTS " : "";
        // This column order fixes the bind index (position plus one) and the cursor offset
        // (position) used below.
        db.execSQL("CREATE TABLE " + constraint + "'EVENT' (" + //
                "'ID' TEXT PRIMARY KEY ," + // 0: id
                "'PKG' TEXT," + // 1: pkg
                "'ACCOUNT' TEXT," + // 2: account
                "'SESSION_ID' INTEGER," + // 3: sessionId
                "'RANDOM_VAL' INTEGER," + // 4: randomVal
                "'SESSION_TIME_FIRST' INTEGER," + // 5: sessionTimeFirst
                "'SESSION_TIME_PRE' INTEGER," + // 6: sessionTimePre
                "'SESSION_TIME_CUR' INTEGER," + // 7: sessionTimeCur
                "'VISITS' INTEGER," + // 8: visits
                "'CATEGORY' TEXT," + // 9: category
                "'ACTION' TEXT," + // 10: action
                "'LABEL' TEXT," + // 11: label
                "'VALUE' REAL," + // 12: value
                "'NETWORK_STATUS' INTEGER," + // 13: networkStatus
                "'NET_SUB_TYPE' INTEGER," + // 14: netSubType
                "'USER_ID' TEXT," + // 15: userId
                "'USER_ID_CLASS' TEXT," + // 16: userIdClass
                "'EVENT_TIME' INTEGER," + // 17: eventTime
                "'APP_VERSION_CODE' INTEGER," + // 18: appVersionCode
                "'APP_VERSION_NAME' TEXT," + // 19: appVersionName
                "'APP_CHANNEL' TEXT," + // 20: appChannel
                "'PRIO' INTEGER," + // 21: priority
                "'PARAMMAP' TEXT);"); // 22: paramMap
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'EVENT'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, Event entity) {
        // The statement is reused between entities and null fields skip their bind, so without
        // clearing, a null field would keep the previous entity's value instead of becoming SQL
        // NULL.
        stmt.clearBindings();
 
        // Bind index is the Property ordinal plus one: id (ordinal 0) binds at 1, and sessionId
        // (ordinal 3) binds at 4.
        String id = entity.getId();
        if (id != null) {
            stmt.bindString(1, id);
        }
 
        String pkg = entity.getPkg();
        if (pkg != null) {
            stmt.bindString(2, pkg);
        }
 
        String account = entity.getAccount();
        if (account != null) {
            stmt.bindString(3, account);
        }
 
        Integer sessionId = entity.getSessionId();
        if (sessionId != null) {
            stmt.bindLong(4, sessionId);
        }
 
        Integer randomVal = entity.getRandomVal();
        if (randomVal != null) {
            stmt.bindLong(5, randomVal);
        }
 
        Long sessionTimeFirst = entity.getSessionTimeFirst();
        if (sessionTimeFirst != null) {
            stmt.bindLong(6, sessionTimeFirst);
        }
 
        Long sessionTimePre = entity.getSessionTimePre();
        if (sessionTimePre != null) {
            stmt.bindLong(7, sessionTimePre);
        }
 
        Long sessionTimeCur = entity.getSessionTimeCur();
        if (sessionTimeCur != null) {
            stmt.bindLong(8, sessionTimeCur);
        }
 
        Integer visits = entity.getVisits();
        if (visits != null) {
            stmt.bindLong(9, visits);
        }
 
        String category = entity.getCategory();
        if (category != null) {
            stmt.bindString(10, category);
        }
 
        String action = entity.getAction();
        if (action != null) {
            stmt.bindString(11, action);
        }
 
        String label = entity.getLabel();
        if (label != null) {
            stmt.bindString(12, label);
        }
 
        Double value = entity.getValue();
        if (value != null) {
            stmt.bindDouble(13, value);
        }
 
        Integer networkStatus = entity.getNetworkStatus();
        if (networkStatus != null) {
            stmt.bindLong(14, networkStatus);
        }
 
        Integer netSubType = entity.getNetSubType();
        if (netSubType != null) {
            stmt.bindLong(15, netSubType);
        }
 
        String userId = entity.getUserId();
        if (userId != null) {
            stmt.bindString(16, userId);
        }
 
        String userIdClass = entity.getUserIdClass();
        if (userIdClass != null) {
            stmt.bindString(17, userIdClass);
        }
 
        Long eventTime = entity.getEventTime();
        if (eventTime != null) {
            stmt.bindLong(18, eventTime);
        }
 
        Integer appVersionCode = entity.getAppVersionCode();
        if (appVersionCode != null) {
            stmt.bindLong(19, appVersionCode);
        }
 
        String appVersionName = entity.getAppVersionName();
        if (appVersionName != null) {
            stmt.bindString(20, appVersionName);
        }
 
        String appChannel = entity.getAppChannel();
        if (appChannel != null) {
            stmt.bindString(21, appChannel);
        }
 
        // Only the enum's ordinal is stored, and getPriority turns it back into a LogLevel when
        // reading.
        LogLevel priority = entity.getPriority();
        if (priority != null) {
            stmt.bindLong(22, priority.ordinal());
        }
 
        ParamMap paramMap = entity.getParamMap();
        if (paramMap != null) {
            // If JSON building fails, buildParamtoString returns an empty string, and that is what
            // gets stored.
            stmt.bindString(23, buildParamtoString(paramMap));
        }
    }

    /** @inheritdoc */
    @Override
    public String readKey(Cursor cursor, int offset) {
        // The key is the text ID at the first column of this entity's block in the cursor.
        return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public Event readEntity(Cursor cursor, int offset) {
        // Numeric columns that are NULL come back as 0 rather than null, so a row saved with a
        // null visits count reads back as visits 0; text columns keep null.
        Event entity = new Event( //
            cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // pkg
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // account
            cursor.isNull(offset + 3) ? 0 : cursor.getInt(offset + 3), // sessionId
            cursor.isNull(offset + 4) ? 0 : cursor.getInt(offset + 4), // randomVal
            cursor.isNull(offset + 5) ? 0l : cursor.getLong(offset + 5), // sessionTimeFirst
            cursor.isNull(offset + 6) ? 0l : cursor.getLong(offset + 6), // sessionTimePre
            cursor.isNull(offset + 7) ? 0l : cursor.getLong(offset + 7), // sessionTimeCur
            cursor.isNull(offset + 8) ? 0 : cursor.getInt(offset + 8), // visits
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // category
            cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10), // action
            cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11), // label
            cursor.isNull(offset + 12) ? 0 : cursor.getDouble(offset + 12), // value
            cursor.isNull(offset + 13) ? 0 : cursor.getInt(offset + 13), // networkStatus
            cursor.isNull(offset + 14) ? 0 : cursor.getInt(offset + 14), // netSubType
            cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15), // userId
            cursor.isNull(offset + 16) ? null : cursor.getString(offset + 16), // userIdClass
            cursor.isNull(offset + 17) ? 0l : cursor.getLong(offset + 17), // eventTime
            cursor.isNull(offset + 18) ? 0 : cursor.getInt(offset + 18), // appVersionCode
            cursor.isNull(offset + 19) ? null : cursor.getString(offset + 19), // appVersionName
            cursor.isNull(offset + 20) ? null : cursor.getString(offset + 20), // appChannel
            cursor.isNull(offset + 21) ? null : getPriority(cursor.getInt(offset + 21)), // priority
            cursor.isNull(offset + 22) ? null : ParamMap.buildStringtoParam(cursor.getString(offset + 22)) // paramMap
            
            );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Event entity, int offset) {
        // Same mapping as the constructor-based readEntity, but it fills an existing instance, so
        // the two must be changed together.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setPkg(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setAccount(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setSessionId(cursor.isNull(offset + 3) ? 0 : cursor.getInt(offset + 3));
        entity.setRandomVal(cursor.isNull(offset + 4) ? 0 : cursor.getInt(offset + 4));
        entity.setSessionTimeFirst(cursor.isNull(offset + 5) ? 0l : cursor.getLong(offset + 5));
        entity.setSessionTimePre(cursor.isNull(offset + 6) ? 0l : cursor.getLong(offset + 6));
        entity.setSessionTimeCur(cursor.isNull(offset + 7) ? 0l : cursor.getLong(offset + 7));
        entity.setVisits(cursor.isNull(offset + 8) ? 0 : cursor.getInt(offset + 8));
        entity.setCategory(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setAction(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
        entity.setLabel(cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11));
        entity.setValue(cursor.isNull(offset + 12) ? 0 : cursor.getDouble(offset + 12));
        entity.setNetworkStatus(cursor.isNull(offset + 13) ? 0 : cursor.getInt(offset + 13));
        entity.setNetSubType(cursor.isNull(offset + 14) ? 0 : cursor.getInt(offset + 14));
        entity.setUserId(cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15));
        entity.setUserIdClass(cursor.isNull(offset + 16) ? null : cursor.getString(offset + 16));
        entity.setEventTime(cursor.isNull(offset + 17) ? 0l : cursor.getLong(offset + 17));
        entity.setAppVersionCode(cursor.isNull(offset + 18) ? 0 : cursor.getInt(offset + 18));
        entity.setAppVersionName(cursor.isNull(offset + 19) ? null : cursor.getString(offset + 19));
        entity.setAppChannel(cursor.isNull(offset + 20) ? null : cursor.getString(offset + 20));
        // Any stored ordinal other than LV1's reads back as LV0.
        entity.setPriority(cursor.isNull(offset + 21) ? null : getPriority(cursor.getInt(offset + 21)));
        entity.setParamMap(cursor.isNull(offset + 22) ? null : ParamMap.buildStringtoParam(cursor.getString(offset + 22)));
     }
    
    /** @inheritdoc */
    @Override
    protected String updateKeyAfterInsert(Event entity, long rowId) {
        // The key is the text ID set on the entity before insert, so the SQLite rowId is not used.
        return entity.getId();
    }
    
    /** @inheritdoc */
    @Override
    public String getKey(Event entity) {
        // A null entity yields a null key instead of throwing.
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
    
    /**
     * Supplies the DAO that addSessionVisits reads and writes; ReaperDaoSession does not set it.
     */
    public void setSessionDao(SessionDao sessionDao) {
        this.mSessionDao = sessionDao;
    }
    
    @Override
    public void insertOrReplaceInTx(Iterable<Event> entities) {
       // Each event first goes through saveEvent without inserting, which may block until the
       // session flag is up and fills in session and context fields; the whole batch is then
       // written in one transaction, including events of other accounts, which saveEvent leaves
       // unfilled.
       for (Event event : entities) {
        	saveEvent(event, false);
       }
       super.insertOrReplaceInTx(entities);
    }
    
    
    /**
     * build Json Array for JSONObject
     * @param arrs
     * @param entry
     */
    private void buildJSONArray(JSONArray arrs, Map.Entry<String, String> entry) throws JSONException{
    	// Each extra becomes an object like {"key": k, "name": v}, with the value stored under
    	// "name".
    	JSONObject tempJson = new JSONObject();
    	tempJson.put("key", entry.getKey());
		tempJson.put("name", entry.getValue());
		arrs.put(tempJson);
    }
    /**
     * put a string into a Json Array, or JSON null in its place if it is null
     * @param arrs
     * @param str
     */
    private void putString(JSONArray arrs, String str){
    	// Writing JSON null instead of skipping keeps every slot at its own array position.
    	if(str != null){
    		arrs.put(str);
    	} else {
    		arrs.put(JSONObject.NULL);
    	}
    }
    
    /**
     * build a string from a Param
     * @param param
     * @return
     */
    private String buildParamtoString(ParamMap param){
    	// Produces {"name":[5 items],"value":[5 items],"extra":[...]}; for example, a name set
    	// only in slot 2 gives a name array of null, that name, then three nulls.
    	JSONObject jsonObject = new JSONObject();
    	
    	JSONArray keys = new JSONArray();
    	JSONArray values = new JSONArray();
    	JSONArray extras = new JSONArray();
    	
		// Slots are 1-based, 1 to 5. A null name or value is written as JSON null, so each array
		// holds all five slots in place.
		for(int i =1;i<=5;i++){
			putString(keys, param.getName(i));
			putString(values, param.getValue(i));
		}
		// Any JSONException ends the method with an empty string, which bindValues stores as the
		// column value.
		try {
			jsonObject.put("name", keys);
			jsonObject.put("value", values);
			jsonObject.put("extra", extras);
			// extras was already put into jsonObject, but it is the same array object, so entries
			// added here still appear in the output.
			for(Map.Entry<String, String> entry: param.getExtraParams().entrySet()){
				buildJSONArray(extras,entry);
			}
		} catch (JSONException e) {
			Logger.error(TAG, e.getMessage(),e);
			return "";
		}    	
		
    	return jsonObject.toString();
    }
    
    /**
     * Inverse of the ordinal stored by bindValues: only LV1's ordinal maps to LV1, and every other
     * value, including unknown ones, maps to LV0.
     */
    private LogLevel getPriority(int priority) {
		if (priority == LogLevel.LV1.ordinal()) {
			return LogLevel.LV1;
		} else {
			return LogLevel.LV0;
		}
	}

    @SuppressWarnings("unchecked")
    public void addSessionVisits() {
        // Declared outside the try so the finally block can close the lazy list's cursor on every
        // path.
        LazyList<Session> sessionList = null;
        try {
            // listLazy keeps a cursor open, which the finally block closes if it is still open.
            sessionList = mSessionDao.queryBuilder().listLazy();
            long current = System.currentTimeMillis();
            Session updatedSession = null;
            // With no stored session, a new one starts with first, previous and current view all
            // set to now and visits set to 1.
            if (sessionList.size() <= 0) {
                updatedSession = new Session();
                // The row id is the current time in milliseconds.
                updatedSession.setId(System.currentTimeMillis());
                // Masking clears the sign bit so the id is never negative; for example, -5 &
                // Integer.MAX_VALUE gives 2147483643.
                int sessionId = new SecureRandom().nextInt() & Integer.MAX_VALUE;
                updatedSession.setSessionId(sessionId);
                updatedSession.setFirstView(current);
                updatedSession.setPreviousView(current);
                updatedSession.setCurrentView(current);
                updatedSession.setVisits(1);
                mSessionDao.insertOrReplace(updatedSession);
            } else {
                // Only the first row is used: with current view 1000 and visits 3, the previous
                // view becomes 1000, the current view becomes now and visits becomes 4.
                updatedSession = sessionList.get(0);
                updatedSession.setPreviousView(updatedSession.getCurrentView());                
                updatedSession.setCurrentView(current);
                updatedSession.setVisits(updatedSession.getVisits() + 1);
                mSessionDao.update(updatedSession);
            }
            // The session is published only after its database write returns; if anything above
            // throws, mSession keeps its earlier value.
            this.mSession = updatedSession;
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage(), e);
        } finally {
            if (sessionList != null && !sessionList.isClosed()) {
                sessionList.close();
            }
            
            // If no session was ever published, an empty Session is used so saveEvent has
            // something to copy from.
            if (mSession == null) {
            	mSession = new Session();
            }
            // Set even after a failure, and after the fallback, so that waiting saveEvent calls
            // are released with a session.
            sessionVisitsUpdated = true;
        }
    }
    
    /**
     * After this call, saveEvent calls wait until addSessionVisits runs again.
     */
    public void resetSessionVisits() {
        sessionVisitsUpdated = false;
    }
    
    /**
     * Fills in and inserts the event in one call.
     */
    public void saveEvent(Event event) {
    	saveEvent(event, true);
    }
    
    public void saveEvent(Event event, boolean doInsert) {
        // Polls every 1000 ms; an interrupt is only logged and the loop goes on, so an interrupted
        // thread keeps waiting until the flag is set.
        while (!sessionVisitsUpdated) {
            try {
                Logger.debug(TAG, "waiting for session visits update.");
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                Logger.warn(TAG, "InterruptedException when waiting for session visits update.");
            }
        }

        // Any exception while filling in or inserting is logged and swallowed, so the caller is
        // not told that the event was not stored.
        try {
            // Only events bound to the current account are filled in and stored;
            // events of any other account are skipped.
            if (ConfigManager.getInstance().getAccount().equals(event.getAccount())) {
                // nextInt(Integer.MAX_VALUE) gives a value from 0 to Integer.MAX_VALUE - 1.
                event.setRandomVal(random.nextInt(Integer.MAX_VALUE));
                // Session fields are copied from the session last published by addSessionVisits,
                // or from the empty fallback.
                event.setSessionId(mSession.getSessionId());
                event.setSessionTimeCur(mSession.getCurrentView());
                event.setSessionTimeFirst(mSession.getFirstView());
                event.setSessionTimePre(mSession.getPreviousView());
                event.setVisits(mSession.getVisits());
                event.setNetSubType(NetworkUtils.getNetSubType());
                event.setNetworkStatus(NetworkUtils.getNetworkStatus());
                event.setAppChannel(ConfigManager.getInstance().getAppChannel());
                event.setAppVersionCode(ConfigManager.getInstance().getAppVersionCode());
                event.setAppVersionName(ConfigManager.getInstance().getAppVersionName());

                // callers that store the event themselves pass false
                if (doInsert) {
                	// insertOrReplace overwrites any existing row with the same ID.
                	insertOrReplace(event);
                }
            }
        } catch (Exception e) {
        	Logger.error(TAG, e.getMessage(), e);
        }
    }
}
