/*
 * Runs a one-time app update check through the SUS library from a lazily created, process-wide
 * singleton. start() proceeds only when analytics background reporting is allowed, the check has
 * not run yet, and an active network is connected. It then reads the package's version code and
 * its SUS_CHANNEL manifest metadata and launches an asynchronous update.
 */
package com.lenovo.lps.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import com.lenovo.lps.reaper.sdk.AnalyticsTracker;
import com.lenovo.lps.service.utils.TLog;
import com.lenovo.lps.sus.SUS;

public class AutoUpdateService {

	private static final String TAG = AutoUpdateService.class.getSimpleName();
	/**
	 * Volatile lets the double-checked locking in getInstance publish a fully constructed instance
	 * to other threads.
	 */
	public static volatile AutoUpdateService mInstance = null;
	private Context context;
	private SharedPreferences mPreference;
	private PackageManager packageManager;
	private boolean hasCheckUpdate;
	
	public static AutoUpdateService getInstance(Context context){
		if(mInstance == null){
			synchronized(AutoUpdateService.class){
				if(mInstance == null){
					// Only the first caller's context is kept; later calls passing another context
					// receive this existing instance.
					mInstance = new AutoUpdateService(context);
				}
			}
		}
		return mInstance;
	}

	
	private AutoUpdateService(Context context) {
		this.context = context;
		mPreference = context.getSharedPreferences("autoUpdate", Context.MODE_PRIVATE);
		packageManager = context.getPackageManager();
	}
	
	public void setContext(Context context){
		this.context = context;
	}
	
	public void setPackageManager(PackageManager packageManager) {
		this.packageManager = packageManager;
	}
	
	
	public void start(){
		if(!AnalyticsTracker.getInstance().getBackGroundReportData()){
			TLog.d(TAG, "not premit report data");
			return;
		}
		
		if(hasCheckUpdate){
			TLog.d(TAG, "has checked update before.");
			return;
		}
		
		if(!isOnline()){
			TLog.d(TAG, "network is not ok.");
			return;
		}
		
		try {
			String packageName = context.getPackageName();
			
			int versionCode = packageManager.getPackageInfo(packageName, PackageManager.GET_META_DATA).versionCode;
			ApplicationInfo appInfo = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
			Bundle data = appInfo.metaData;
			// If the manifest has no metadata, data is null and this throws NullPointerException,
			// which the catch below turns into a log entry.
			String channel = data.getString("SUS_CHANNEL");
			
			TLog.d(TAG, "start to update, and packageName is " + packageName + ", versionCode is " + versionCode + ", channel is " + channel);
			SUS.setDebugModeFlag(true);
			SUS.AsyncStartVersionUpdateByPackageNameExt(context, packageName, versionCode, channel, 1);
			TLog.d(TAG, "update end.");
			
		} catch (Exception e) {
			TLog.e(TAG, e.getMessage(), e);
		}
		
		// This flag is set even when the try block failed, so a failed attempt is not retried for
		// the life of this instance.
		hasCheckUpdate = true;

	}
	/*
	 * 判断是否连上网络
	 */
	private boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netWorkInfo = cm.getActiveNetworkInfo();
		return !(netWorkInfo == null || !netWorkInfo.isConnected());
	}
}
