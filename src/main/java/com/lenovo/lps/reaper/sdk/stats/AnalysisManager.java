/*
 * Records one Analysis row per measured round. startAnalysis creates and stores a row whose id is
 * based on the current time, and takes a baseline of the bytes sent plus received by this app's
 * UID. finishAnalysis later sets the byte delta, end time and status, and stores the row again
 * under the same id. The two calls share the analysis and lastBytes fields, so finishAnalysis must
 * follow a startAnalysis, and setAnalysisDao must come before either. canAnalyze gates measurement
 * on settings, a four-hour interval, account rules and network type.
 */
package com.lenovo.lps.reaper.sdk.stats;

import android.net.TrafficStats;
import android.os.Process;

import com.lenovo.lps.reaper.sdk.api.ParamMap;
import com.lenovo.lps.reaper.sdk.config.ConfigManager;
import com.lenovo.lps.reaper.sdk.db.Analysis;
import com.lenovo.lps.reaper.sdk.db.AnalysisDao;
import com.lenovo.lps.reaper.sdk.db.Event;
import com.lenovo.lps.reaper.sdk.net.AccountUtils;
import com.lenovo.lps.reaper.sdk.net.NetworkUtils;
import com.lenovo.lps.reaper.sdk.settings.SdkSettings;

public class AnalysisManager {
	private static AnalysisManager instance = null;
	private Analysis analysis = null;
	private AnalysisDao analysisDao = null;
	private long lastBytes = 0;
	private String tag = null;
	
	public static AnalysisManager getInstance() {
		synchronized(AnalysisManager.class) {
			if (instance == null) {
				instance = new AnalysisManager();
			}
		}
		return instance;
	}
	
	private String appendTag(String data){
		return data + "|" + tag;
	}
	
	private boolean isUpdateDue() {
		// Four hours is 14,400,000 ms, measured from the time ConfigManager last recorded.
		return System.currentTimeMillis() - ConfigManager.getInstance().getLastAnalysisTime() >= 4 * 60 * 60 * 1000;
	}
	
	/**
	 * Allowed when an account exists, or when none exists and the config does not require one,
	 * which reduces to hasAccount || !isAccountRequired.
	 */
	private boolean isNetworkAllowed() {
		return (AccountUtils.hasAccount(ConfigManager.getInstance().getContext()))
		        || (!AccountUtils.hasAccount(ConfigManager.getInstance().getContext()) && !ConfigManager.getInstance()
		                .isAccountRequired());
	}
	
	private boolean isMobileNetwork() {
		return NetworkUtils.getNetworkType() == 2
		        || NetworkUtils.getNetworkType() == 3;
	}
	
	public void finishAnalysis(int status) {
		if (SdkSettings.getInstance().isAnalysisEnabled()) {
			
			// When the baseline is 0, this only takes a baseline now, and bytes keeps its earlier
			// value (0 for an entity just created).
			if(lastBytes == 0)
			{
				lastBytes = TrafficStats.getUidRxBytes(Process.myUid()) + TrafficStats.getUidTxBytes(Process.myUid());
			}
			
			else
			{
				// Example: a baseline of 10,000 and a current total of 12,500 store 2,500 bytes.
				analysis.setBytes(TrafficStats.getUidRxBytes(Process.myUid()) + TrafficStats.getUidTxBytes(Process.myUid()) - lastBytes);
			}
			
			analysis.setEndTime(System.currentTimeMillis());
			analysis.setStatus(status);
			// Appends "|" and the current tag to the report id kept in rssi. With no tag set,
			// report id r1 becomes "r1|null".
			analysis.setRssi(appendTag(analysis.getRssi()));
			// The Id is unchanged, so this replaces the row that startAnalysis stored.
			analysisDao.insertOrReplace(analysis);
		}
	}
	
	public void startAnalysis(int count, int networkType, String reportId) {
		if (SdkSettings.getInstance().isAnalysisEnabled()) {
			// The id is the current time in milliseconds as text, so two starts in the same
			// millisecond share an id and the second replaces the first row.
			analysis = new Analysis(String.valueOf(System.currentTimeMillis()));
			
			lastBytes = TrafficStats.getUidRxBytes(Process.myUid()) + TrafficStats.getUidTxBytes(Process.myUid());
			
			
			analysis.setStartTime(System.currentTimeMillis());
			analysis.setCount(count);
			analysis.setNetworkType(networkType);
			analysis.setRssi(reportId);		
			analysisDao.insertOrReplace(analysis);
		}
	}
	
	public void setAnalysisDao(AnalysisDao analysisDao){
		this.analysisDao = analysisDao;
	}
	
	
	/**
	 * Puts the tag into the event's params under a fixed extra key, creating and attaching a
	 * ParamMap when the event has none.
	 */
	public void addTagToEvent(Event e, String tag){
		if (SdkSettings.getInstance().isAnalysisEnabled()) {
			ParamMap params = e.getParamMap();
			if (params == null){
				params = new ParamMap();
				e.setParamMap(params);				
			}
			params.putExtra("Specal_+_Flag", tag);
		}
	}

	/**
	 * Ignored while analysis is disabled, whereas clearTag always clears.
	 */
	public void setTag(String tag){
		if (SdkSettings.getInstance().isAnalysisEnabled()) {
			this.tag = tag;
		}
	}
	public void clearTag(){
		tag = null;
	}
	
	public synchronized boolean canAnalyze() {
		return SdkSettings.getInstance().isAnalysisEnabled() && isUpdateDue() && isNetworkAllowed() && isMobileNetwork();
	}
}
