/*
 * Wraps a greenDAO session over the SDK's SQLite store and gives the caching and reporting code
 * batch reads, counts and deletes for events, analyses and traffic-control rows. The Context
 * constructors build the DbContext that open() hands to DbOpenHelper. open() then creates the
 * master, a session with no identity scope, and the DAOs. Every query, count and delete method
 * works through those DAO fields, so open() must run first; close() releases the database that
 * open() opened. Reads are capped at 300 rows (600 for analyses) so callers take work in bounded
 * batches, and each count walks a lazy list that is closed in a finally block.
 */
package com.lenovo.lps.reaper.sdk.db.cache;

import android.database.sqlite.SQLiteDatabase;

import com.lenovo.lps.reaper.sdk.db.AnalysisDao;
import com.lenovo.lps.reaper.sdk.db.DbOpenHelper;
import com.lenovo.lps.reaper.sdk.db.Event;
import com.lenovo.lps.reaper.sdk.db.EventDao;
import com.lenovo.lps.reaper.sdk.db.ReaperDaoMaster;
import com.lenovo.lps.reaper.sdk.db.ReaperDaoSession;
import com.lenovo.lps.reaper.sdk.db.SessionDao;
import com.lenovo.lps.reaper.sdk.db.TrafficControl;
import com.lenovo.lps.reaper.sdk.db.TrafficControlDao;
import com.lenovo.lps.reaper.sdk.util.DbNameProvider;
import com.lenovo.lps.reaper.sdk.util.LogLevel;

import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.query.LazyList;
import de.greenrobot.dao.query.QueryBuilder;
import de.greenrobot.dao.query.WhereCondition;

import java.util.List;
import java.util.Random;

public final class DaoManager {
	/**
	 * Null when the no-argument constructor is used; only the Context constructors set it.
	 */
	private DbContext dbContext;
	/**
	 * Null until open() runs; close() closes this handle but does not reset it.
	 */
	private SQLiteDatabase db;
	private Random random;
	
	private ReaperDaoMaster daoMaster;
	private ReaperDaoSession daoSession;
	
	private EventDao eventDao;
	private SessionDao sessionDao;
	private AnalysisDao analysisDao;
	
	private TrafficControlDao trafficControlDao;
	
	/**
	 * Leaves dbContext unset, so open() on this instance passes a null context to DbOpenHelper.
	 */
	public DaoManager(){
		random = new Random(System.currentTimeMillis());
	}
	
	public DaoManager(android.content.Context context){
		this(context, null);
	}
	
	/**
	 * 初始化dbContext
	 * @param context 上下文
	 * @param dbPath 数据库文件路径
	 */
	public DaoManager(android.content.Context context, String dbPath){
		random = new Random(System.currentTimeMillis());
		dbContext = new DbContext(context);
		
		// The path is passed on even when null, as the one-argument constructor does.
		dbContext.setDbPath(dbPath);
	}
	
	/**
	 * 根据事件类型统计操作总数
	 * 
	 * @param logLevel log类型，参考{@link LogLevel}
	 * @return
	 */
	public int countByPriority(LogLevel logLevel) {
		LazyList<Event> list = null;
		try {
			// Matches the enum ordinal stored in the Prio column, so reordering the LogLevel
			// constants would change which stored rows count for each level.
			list = eventDao.queryBuilder().where(EventDao.Properties.Prio.eq(logLevel.ordinal())).listLazy();
			return list.size();
		} finally {
			// Closing releases the underlying cursor; the check skips a list that was never built
			// or is already closed.
			if (null != list && !list.isClosed()) {
				list.close();
			}
		}
	}
	
	/**
	 * 获取指定日期的流量数据，最多300条
	 * 
	 * @param date
	 * @return
	 */
	public List<TrafficControl> getTrafficControls(String date) {
		QueryBuilder<TrafficControl> builder = trafficControlDao.queryBuilder();
		// Returns at most 300 rows whose date equals the argument exactly; any further rows for
		// that date are not returned.
		return builder.where(TrafficControlDao.Properties.Date
                .eq(date)).limit(300).list();
	}
	
	/**
	 * 打开数据库，创建SessionDao、EventDao、AnalysisDao和TrafficControlDao
	 */
	public void open(){
		// Opens the database named by DbNameProvider in writable mode; the handle is kept so
		// close() can release it.
		db = new DbOpenHelper(dbContext, DbNameProvider.getDbName(), null).getWritableDatabase();
		daoMaster = new ReaperDaoMaster(db);
		// With IdentityScopeType.None each query builds new entity objects instead of reusing
		// cached instances for the same key.
		daoSession = daoMaster.newSession(IdentityScopeType.None);
		
		eventDao = daoSession.getEventDao();
		sessionDao = daoSession.getSessionDao();
		analysisDao = daoSession.getAnalysisDao();
		
		trafficControlDao = daoSession.getTrafficControlDao();
		
		// EventDao receives the SessionDao only here, so any EventDao use of it is valid only
		// after open().
		eventDao.setSessionDao(sessionDao);//设置session
	}
	
	/**
	 * 关闭open()打开的数据库
	 */
	public void close(){
		// Tolerates a call before open(); because db is not set back to null, a second close()
		// calls close on the same handle again.
		if (db != null) {
			db.close();
		}
	}
	
	
	public void deleteAnalyses(com.lenovo.lps.reaper.sdk.db.Analysis[] analyses) {
		// Deletes the whole array in one transaction, so the batch is removed together or not at
		// all.
		analysisDao.deleteInTx(analyses);
	}
	
	
	public void deleteEvents(com.lenovo.lps.reaper.sdk.db.Event[] events) {
		eventDao.deleteInTx(events);
	}
	
	/**
	 * 根据account数据查询数据库中对应的事件
	 * 
	 * @param accounts 多个账号
	 * @param matchAccounts 设置查询参数规则
	 * @return
	 */
	public com.lenovo.lps.reaper.sdk.db.Event[] queryEvents(String[] accounts, boolean matchAccounts) {
		// With matchAccounts true, returns up to 300 events whose Account equals any given
		// account, and an empty array returns an empty result without a query. With false, every
		// given account is excluded, and an empty array matches all events.
		QueryBuilder<com.lenovo.lps.reaper.sdk.db.Event> builder = eventDao.queryBuilder();
		if (matchAccounts) {
			// For accounts {"a","b"} this builds the conditions Account = a and Account = b, which
			// are joined by OR below.
			WhereCondition[] cond = new WhereCondition[accounts.length];
			for (int i = 0; i < cond.length; i++) {
				cond[i] = EventDao.Properties.Account
                        .eq(accounts[i]);
			}
			if (cond.length > 0) {
				builder.whereOr(cond[0], cond[0], cond);
			} else {
				return new com.lenovo.lps.reaper.sdk.db.Event[] {};
			}
		} else {
			
			// Successive where() calls are ANDed, so {"a","b"} gives Account != a AND Account !=
			// b; rows with a NULL Account fail the != test in SQL and are left out as well.
			for (String account : accounts) {
				builder.where(EventDao.Properties.Account
                        .notEq(account));
			}
		}
		List<com.lenovo.lps.reaper.sdk.db.Event> list = builder.limit(300).list();
		// Copies into an array of exactly the list's size, then clears the list because only the
		// array is returned.
		com.lenovo.lps.reaper.sdk.db.Event[] result = new com.lenovo.lps.reaper.sdk.db.Event[list.size()];
		list.toArray(result);
		list.clear();
		return result;
	}

	/**
	 * 根据账号统计事件总条数
	 * 
	 * @param accounts 多个账号
	 * @param matchAccounts 设置查询参数规则
	 * @return
	 */
	public int countEvents(String[] accounts, boolean matchAccounts) {
		// Uses the same filter as queryEvents but without the 300 cap, so it returns the full
		// count; with matchAccounts true and an empty array it returns 0 without querying.
		int count = 0;
		LazyList<com.lenovo.lps.reaper.sdk.db.Event> list = null;
		try {
			QueryBuilder<com.lenovo.lps.reaper.sdk.db.Event> builder = eventDao.queryBuilder();
			if (matchAccounts) {
				WhereCondition[] cond = new WhereCondition[accounts.length];
				for (int i = 0; i < cond.length; i++) {
					cond[i] = EventDao.Properties.Account
                            .eq(accounts[i]);
				}
				if (cond.length > 0) {
					builder.whereOr(cond[0], cond[0], cond);
				} else {
					return 0;
				}
			} else {
				for (int i = 0, n = accounts.length; i < n; i++) {
					builder.where(EventDao.Properties.Account
                            .notEq(accounts[i]));
				}
			}
			list = builder.listLazy();
			count = list.size();
		} finally {
			if (null != list && !list.isClosed()) {
				list.close();
			}
		}
		return count;
	}
	
	/**
	 * 删除非指定日期的流量数据，每次最多300条
	 * 
	 * @param date
	 */
	public void deleteTrafficControls(String date) {
		// Removes up to 300 rows whose date differs from the argument, in one transaction;
		// clearing more stale rows than that takes repeated calls.
		trafficControlDao.deleteInTx(trafficControlDao.queryBuilder().where(TrafficControlDao.Properties.Date
                        .notEq(date)).limit(300).list());
	}
	
	/**
	 * These accessors return null until open() has run.
	 */
	public com.lenovo.lps.reaper.sdk.db.EventDao getEventDao(){
		return eventDao;
	}
	
	public com.lenovo.lps.reaper.sdk.db.AnalysisDao getAnalysisDao(){
		return analysisDao;
	}
	
	public com.lenovo.lps.reaper.sdk.db.TrafficControlDao getTrafficControlDao() {
		return trafficControlDao;
	}
	
	public com.lenovo.lps.reaper.sdk.db.Event[] takeEvents(){
		// Takes the first 300 events in the query's default order with no filter and leaves them
		// in the table; removing them is done separately through deleteEvents.
		List<com.lenovo.lps.reaper.sdk.db.Event> list = eventDao.queryBuilder().limit(300).list();
		com.lenovo.lps.reaper.sdk.db.Event[] result = new com.lenovo.lps.reaper.sdk.db.Event[list.size()];
		list.toArray(result);
		list.clear();
		return result;
	}
	
	public int countAllEvents() {
		LazyList<com.lenovo.lps.reaper.sdk.db.Event> list = null;
		try {
			list = eventDao.queryBuilder().listLazy();
			return list.size();
		} finally {
			if (null != list && !list.isClosed()) {
				list.close();
			}
		}
	}
	
	public com.lenovo.lps.reaper.sdk.db.Analysis[] loadAnalyses(){
		// Works like takeEvents, but over analysis rows and with a cap of 600.
		List<com.lenovo.lps.reaper.sdk.db.Analysis> list = analysisDao.queryBuilder().limit(600).list();
		com.lenovo.lps.reaper.sdk.db.Analysis[] result = new com.lenovo.lps.reaper.sdk.db.Analysis[list.size()];
		list.toArray(result);
		list.clear();
		return result;
	}
	
	public int countAnalyses(){
		LazyList<com.lenovo.lps.reaper.sdk.db.Analysis> list = null;
		try {
			list = analysisDao.queryBuilder().listLazy();
			return list.size();
		} finally {
			if (null != list && !list.isClosed()) {
				list.close();
			}
		}
	}

	public void addSessionVisits(){
		eventDao.addSessionVisits();
	}
	
	public void resetSessionVisits(){
		eventDao.resetSessionVisits();
	}
	
	/**
	 * 清空数据库，删除event、session和analysis表中的数据
	 */
	public void clearAll(){
		// Traffic-control rows are left untouched. Each deleteAll runs on its own, so a failure
		// partway through leaves the earlier tables already emptied.
		eventDao.deleteAll();
		sessionDao.deleteAll();
		analysisDao.deleteAll();
	}
	
	
	
}
