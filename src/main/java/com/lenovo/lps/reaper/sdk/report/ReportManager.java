/*
 * Forwards batches of events to whichever EventReporter was injected through setSender.
 */
package com.lenovo.lps.reaper.sdk.report;

import com.lenovo.lps.reaper.sdk.db.Event;
import com.lenovo.lps.reaper.sdk.util.Logger;

/**
 * 上报策略管理器
 */
public final class ReportManager {

	/**
	 * 当前Sender对象
	 */
	private EventReporter sender;

	public ReportManager() {
		
	}

	/**
	 * 发送一批事件
	 */
	public int postEvents(final Event[] es) {
		// Returns -1 for a null or empty batch, which is distinct from a sender's count.
		if (es == null || es.length == 0) {
			return -1;
		}

		Logger.debug("ReportManager", "start postEvents");
		// setSender must be called first; a null sender throws NullPointerException here.
		return sender.postEvents(es);

	}


	public void setSender(EventReporter sender) {
		this.sender = sender;
	}
}
