/*
 * Keeps newly added events in a process-wide singleton queue until they are taken in batches, and
 * reports whether the queue, the database or the report interval has reached its configured limit.
 * Producers call addEvent; takeBatch releases up to 300 queued events once the queue reaches the
 * cache limit or the report interval has passed, and drainAll empties the whole queue at once.
 * setDao must run before insertBatch or isDbFull, because both go through the DaoManager. The
 * queue methods are synchronized on the instance; insertBatch is not synchronized.
 */
package com.lenovo.lps.reaper.sdk.db.cache;

import android.util.Log;

import com.lenovo.lps.reaper.sdk.config.ConfigManager;
import com.lenovo.lps.reaper.sdk.db.Event;
import com.lenovo.lps.reaper.sdk.util.Logger;

import java.util.ArrayList;
import java.util.List;

public final class EventCache {
	
	private List<Event> events;//事件队列
	private DaoManager dao = null;//数据库管理类
	private ConfigManager config = null;//配置信息类
	/**
	 * Created eagerly when the class loads, so ConfigManager.getInstance() also runs at that
	 * point.
	 */
	private static EventCache instance = new EventCache();
	
	/**
	 * Used only for the log line in insertBatch; starting at 1 makes the first batch log as insert
	 * 1.
	 */
	private int insertCount = 1;
	private int totalInserted = 0;
	
	private EventCache(){//单例模式，构造函数定义为private
		config = ConfigManager.getInstance();//获取配置信息
		events = new ArrayList<Event>();//初始化事件队列
	}
	
	/**
	 * 获取event单例 
	 * @return
	 */
	public static EventCache getInstance(){
		return instance;
	}
		
	/**
	 * 往events中添加事件
	 * @param e	事件类
	 */
	public synchronized void addEvent(Event e){	
		events.add(e);
	}
	
	/**
	 * 为event设置数据库管理类dao
	 * @param dm	数据库管理类
	 */
	public synchronized void setDao(DaoManager dm){		
		dao = dm;
	}
	
	
	/**
	 * 批量插入事件到数据库
	 * @param es
	 * @return 总是返回true
	 */
	public boolean insertBatch(List<Event> es){
		
		long startTime = System.currentTimeMillis();
		
		totalInserted += es.size();
		// insertOrReplace overwrites a stored row whose key already exists instead of failing on
		// it.
		dao.getEventDao().insertOrReplaceInTx(es);
		
		long costTime = System.currentTimeMillis() - startTime;
		if (Logger.isLoggable()) {		
			Logger.info("EventCache", "ins times : " + insertCount ++ + " each ins nums: " + es.size() + " total nums: " + totalInserted + " cost: " + costTime + "");
			// Runs a full count query, but only when logging is enabled.
			Logger.info("EventCache", "query number = " + dao.countAllEvents());
		}
		
		return true;
	}
	
	/**
	 * 判断缓存是否满了
	 * @return 如果事件缓存队列达到最大值，返回true
	 */
	public synchronized boolean isCacheFull(){
		return config.getCacheLimit() <= events.size();
	}
	
	/**
	 * 数据库容量是否已满
	 * @return
	 */
	public synchronized boolean isDbFull(){
		return dao.countAllEvents() >= ConfigManager.getInstance().getDbLimit();
	}
	
	
	/**
	 * 从事件缓存队列中获取事件，最多为300个
	 * @return 返回获取的事件
	 */
	public synchronized List<Event> takeBatch(){
		if (isCacheFull() || isFlushDue()) {//缓存队列满了或者距上次发送的时长达到配置值
			// For example, 450 queued events yield 300 now and leave 150 for the next call; an
			// empty queue once the interval has passed yields an empty list, not null.
			int count = Math.min(events.size(), 300);
			List<Event> es = new ArrayList<Event>();		
			for (int j = 0; j < count; ++j) {
				es.add(events.get(j));		
			}		
			events.removeAll(es);
			return es;
		}
		else{
			Log.d("GETEVENT","not events");
		}
		// Null, rather than an empty list, means neither trigger has fired.
		return null;
	}
	
	
	/**
	 * 把缓存队列中的所有数据返回，清空队列
	 * @return	缓存队列中的事件
	 */
	public synchronized List<Event> drainAll(){
		List<Event> myEvents =null;
		// Returns null when the queue is empty, so callers must check the result before using it.
		if(events.size()>0){
			 myEvents = new ArrayList<Event>();
			myEvents.addAll(events);
			events.clear();
		}
		return myEvents;		
	}
	
	
	/**
	 * 判断是否需要发送event到服务器
	 * @return 	如果当前时间与上次发送event的时间差不小于配置的发送时长返回true
	 */
	public synchronized boolean isFlushDue(){	
		// For example, with a 60000 ms interval and the last report 61000 ms ago, 60000 <= 61000
		// holds and a flush is due.
		return ConfigManager.getInstance().getReportInterval() <= System.currentTimeMillis() - ConfigManager.getInstance().getLastReportTime();
		
	}
	
	
	/**
	 * 重置最后一次发送event事件的时间
	 */
	public synchronized void resetFlushTimer(){
		// Restarts the interval that isFlushDue measures from.
		ConfigManager.getInstance().updateLastReportTime();		
	}	
}
