/*
 * Keeps a per-day TrafficControl record of the bytes this app's UID has moved, and answers whether
 * those totals exceed the limits in SdkSettings. Bytes count toward totalMobile on network types 3
 * and 4, and toward totalPayWifi on type 2 when the Wi-Fi connection carries a metered hint.
 * updateTrafficControl loads or creates today's record and resets its baselines. accumulateUsage
 * adds the bytes moved since the last baseline to the matching total, stores the record and moves
 * the baseline, while markUsageSnapshot only moves the baseline. setDaoManager must be called, and
 * an update must have set trafficControl, before the readers use it.
 */
package com.lenovo.lps.reaper.sdk.stats;

import android.content.Context;
import android.net.TrafficStats;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Process;

import com.lenovo.lps.reaper.sdk.config.ConfigManager;
import com.lenovo.lps.reaper.sdk.db.TrafficControl;
import com.lenovo.lps.reaper.sdk.db.cache.DaoManager;
import com.lenovo.lps.reaper.sdk.net.NetworkUtils;
import com.lenovo.lps.reaper.sdk.sdac.ReflectUtils;
import com.lenovo.lps.reaper.sdk.settings.SdkSettings;
import com.lenovo.lps.reaper.sdk.util.DateFormats;
import com.lenovo.lps.reaper.sdk.util.Logger;
import com.lenovo.lps.reaper.sdk.util.ReaperLogger;

import java.util.List;

public class TrafficControlManager {

	private static TrafficControlManager instance = null;
	private DaoManager daoManager = null;
	private SdkSettings settings = null;
	private TrafficControl trafficControl = null;
	private boolean updating = false;

	public static TrafficControlManager getInstance() {
		synchronized (TrafficControlManager.class) {
			if (instance == null) {
				instance = new TrafficControlManager();
			}
		}
		return instance;
	}

	private TrafficControlManager() {
		settings = SdkSettings.getInstance();
	}
	
	private boolean isMeteredWifi() {
		
		WifiManager wm = (WifiManager) ConfigManager.getInstance().getContext()
				.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wm.getConnectionInfo();
		// getMeteredHint is called by reflection, and its result is turned into a string before
		// parsing, so a Boolean true counts as metered while a null result gives false.
		Object object = ReflectUtils.invokeMethod(info, "getMeteredHint");
		return Boolean.parseBoolean(String.valueOf(object));
	}

	private boolean isUpdateIntervalElapsed() {
		// Two hours is 7,200,000 ms since the time ConfigManager last saved.
		return System.currentTimeMillis() - ConfigManager.getInstance().getTrafficUpdateTime() >= 2 * 60 * 60 * 1000;
	}
	
	private void saveTrafficUpdateTime(){
		ConfigManager.getInstance().saveTrafficUpdateTime(); 
	}
	
	/**
	 * Polls the updating flag once a second, and an interrupt is logged and still counts as a
	 * poll. After the 21st poll it clears the flag itself and returns, so a caller waits about 21
	 * seconds at most.
	 */
	private void waitForUpdate(){
		int count = 0;
		while (updating) {
			try {
				Logger.debug("TrafficControlManager", "waiting for traffic control info update.");
				Thread.sleep(1000);
			} catch (InterruptedException ex) {
				Logger.error("TrafficControlManager",
						"InterruptedException when waiting for traffic control info update.");
			}
			if (++count > 20) {
				updating = false;
				break;
			}
		}
	}

	public void setDaoManager(DaoManager daoManager) {
		this.daoManager = daoManager;
	}

	public synchronized void updateTrafficControl() {
		updating = true;
		List<TrafficControl> list = null;
		try {
			daoManager.deleteTrafficControls(DateFormats.getDateString());
			// insert or get if existing
			list = daoManager.getTrafficControls(DateFormats.getDateString());
			// An existing record keeps its totals and only gets new baselines, so counting for
			// today resumes from now. Otherwise a new record dated today is created.
			if (list != null && list.size() > 0) {
				trafficControl = list.get(0);
				long bytes = TrafficStats.getUidRxBytes(Process.myUid()) + TrafficStats.getUidTxBytes(Process.myUid());
				trafficControl.setPreMobile(bytes);
				trafficControl.setPrePayWifi(bytes);
				daoManager.getTrafficControlDao().insertOrReplace(trafficControl);
			} else {
				trafficControl = new TrafficControl();
				trafficControl.setDate(DateFormats.getDateString());
				long bytes = TrafficStats.getUidRxBytes(Process.myUid()) + TrafficStats.getUidTxBytes(Process.myUid());
				trafficControl.setPreMobile(bytes);
				trafficControl.setPrePayWifi(bytes);
				daoManager.getTrafficControlDao().insertOrReplace(trafficControl);
			}
		} catch (Exception e) {
			Logger.logException("TrafficControlManager", "", e);
		} finally {
			if (list != null){
				list.clear();
			}
			// Runs even after an exception. It only creates a record when none was ever set, so a
			// record from an earlier call stays in place if this update failed.
			if (trafficControl == null) {
				trafficControl = new TrafficControl();
				trafficControl.setDate(DateFormats.getDateString());
				long bytes = TrafficStats.getUidRxBytes(Process.myUid()) + TrafficStats.getUidTxBytes(Process.myUid());
				trafficControl.setPreMobile(bytes);
				trafficControl.setPrePayWifi(bytes);
				daoManager.getTrafficControlDao().insertOrReplace(trafficControl);
			}
			// Cleared last, so readers in waitForUpdate resume only after trafficControl has been
			// set.
			updating = false;
		}
	}

	public synchronized void checkAndUpdate() {
		
		if (settings.isTrafficControlEnabled()) {
		    if (isUpdateIntervalElapsed()){
		    	// The time is saved before updating, so the next update waits another two hours
		    	// even if this one fails.
		    	saveTrafficUpdateTime();
			    updateTrafficControl();
		    }
		    else {
		    	ReaperLogger.logStatus("update time interval not enough!");
		    }
		}
	}

	public synchronized void markUsageSnapshot() {
		if (settings.isTrafficControlEnabled()) {
		    waitForUpdate();
		    long bytes = TrafficStats.getUidRxBytes(Process.myUid())
				+ TrafficStats.getUidTxBytes(Process.myUid());
		    trafficControl.setPreMobile(bytes);
		    trafficControl.setPrePayWifi(bytes);
		}
	}
	
	public synchronized void accumulateUsage() {
		if (settings.isTrafficControlEnabled()) {
		    waitForUpdate();
		    long bytes = TrafficStats.getUidRxBytes(Process.myUid())
				+ TrafficStats.getUidTxBytes(Process.myUid());		    
		    int networkType = NetworkUtils.getNetworkType();
		    
		    if ((networkType == 4 || networkType == 3)) {
		    	// Example: a preMobile of 50,000 and a current total of 80,000 on type 3 add
		    	// 30,000 to totalMobile.
		    	long total = trafficControl.getTotalMobile()
		    			+ (bytes - trafficControl.getPreMobile());
		    	trafficControl.setTotalMobile(total);
	        }
		    
		    if (networkType == 2 && this.isMeteredWifi()) {
				long total = trafficControl.getTotalPayWifi()
						+ (bytes - trafficControl.getPrePayWifi());
				trafficControl.setTotalPayWifi(total);
			}
		    
		    // Both baselines move to the current total on every network type, so bytes moved on a
		    // network that is not counted are never added later.
		    trafficControl.setPreMobile(bytes);
		    trafficControl.setPrePayWifi(bytes);
			
		    daoManager.getTrafficControlDao().insertOrReplace(trafficControl);
		}
	}
	
	public synchronized boolean isOverQuota() {
		if (settings.isTrafficControlEnabled()) { 
			    waitForUpdate();
			    boolean result = false;
			    int networkType = NetworkUtils.getNetworkType();
			    if ((networkType == 4 || networkType == 3)) {	
			    	// The comparison is strictly greater, so a total equal to the limit is not
			    	// over quota.
			    	if (trafficControl.getTotalMobile() > SdkSettings.getInstance().getMobileTrafficLimit()) {
			    		result = true;
			    	}	
			    }
			    
			    if (networkType == 2 && this.isMeteredWifi()) {
				    if (trafficControl.getTotalPayWifi() > SdkSettings.getInstance()
						    .getPayWifiTrafficLimit()) {
					    result = true;
				    }
			    }
			    return result;
		 }
		// Always false when traffic control is disabled, even if the stored totals are above the
		// limits.
		return false;
	}
}
