/*
 * Central settings holder for the SDK. It holds thirteen server-driven ConfigItem objects, fixed
 * limits, saved timestamps that pace periodic work, and the server URIs, and passes through app
 * and device facts from SdkContext. A server key and value reach applyConfig, which hands them to
 * every item whose matches accepts the key and saves the pair in reaper_config. init replays every
 * saved pair the same way, so the items regain their server values after a restart. Timestamps
 * live in reaper_state, and isElapsed compares them with each interval.
 */
package com.lenovo.lps.reaper.sdk.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import com.lenovo.lps.reaper.sdk.context.SdkContext;
import com.lenovo.lps.reaper.sdk.net.NetworkUtils;
import com.lenovo.lps.reaper.sdk.options.ReportOptions;
import com.lenovo.lps.reaper.sdk.util.CommonUtils;
import com.lenovo.lps.reaper.sdk.util.EmptyArrays;
import com.lenovo.lps.reaper.sdk.util.FsrUrlHolder;
import com.lenovo.lps.reaper.sdk.util.LogLevel;
import com.lenovo.lps.reaper.sdk.util.LogLevelHolder;
import com.lenovo.lps.reaper.sdk.util.Logger;
import com.lenovo.lps.reaper.sdk.util.ServerHostsHolder;

import java.io.File;
import java.net.URI;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Singleton holding the server config items, the saved times and the fixed limits of the SDK. It
 * works before any Context exists (times read 0 and nothing is saved); init(Context) loads the
 * saved server config and the manifest's custom server.
 */
public final class ConfigManager {

	private static final String TAG = ConfigManager.class.getSimpleName();
	private static final String CONFIG_PREFS = "reaper_config";
	private static final String STATE_PREFS = "reaper_state";
	private static final String KEY_REPORT_TIME = "lastReportTime";
	private static final String KEY_ANALYSIS_TIME = "lastAnalysisTime";
	private static final String KEY_TRAFFIC_TIME = "lastTrafficUpdateTime";
	private static final String KEY_UPDATE_TIME = "lastUpdateTime";
	private static final String KEY_CONFIG_FETCH_TIME = "lastConfigFetchTime";
	private static final String KEY_BATCH_UPLOAD_TIME = "lastBatchUploadTime";
	private static final String KEY_APP_USAGE_TIME = "appUsageTrackTime";
	private static final String KEY_INSTALLED_APPS_TIME = "installedAppsTrackTime";
	private static final long APP_USAGE_INTERVAL = 12 * 60 * 60 * 1000L;
	private static final String REPORT_PATH = "/reaper/server/report";
	private static final String COMPRESS_REPORT_PATH = "/reaper/server/reportCompress";
	private static final String CONFIG_PATH = "/reaper/server/config";

	/**
	 * Created eagerly when the class loads, so getInstance never returns null; the package-private
	 * constructor means other instances can only be made inside this package.
	 */
	private static ConfigManager instance = new ConfigManager();

	private final AddSessionIntervalConfig sessionIntervalConfig = new AddSessionIntervalConfig();
	private final AdditionLogItemConfig additionLogItemConfig = new AdditionLogItemConfig();
	private final AnalysisSendConfig analysisSendConfig = new AnalysisSendConfig();
	private final AppLevelConfig appLevelConfig = new AppLevelConfig();
	private final AppUpdateIntervalConfig appUpdateIntervalConfig = new AppUpdateIntervalConfig();
	private final BatteryCtrlConfig batteryCtrlConfig = new BatteryCtrlConfig();
	private final BytesControlConfig bytesControlConfig = new BytesControlConfig();
	private final CompressConfig compressConfig = new CompressConfig();
	private final ConfigServerIpConfig serverIpConfig = new ConfigServerIpConfig();
	private final ConfigServerUrlConfig serverUrlConfig = new ConfigServerUrlConfig();
	private final InstalledAppIntervalConfig installedAppIntervalConfig = new InstalledAppIntervalConfig();
	private final TrafficConfig trafficConfig = new TrafficConfig();
	private final UpdateIntervalConfig updateIntervalConfig = new UpdateIntervalConfig();
	/**
	 * Every key is offered to each item in this order, and a key that several items match is
	 * applied to all of them.
	 */
	private final ConfigItem[] items = { sessionIntervalConfig, additionLogItemConfig,
			analysisSendConfig, appLevelConfig, appUpdateIntervalConfig, batteryCtrlConfig,
			bytesControlConfig, compressConfig, serverIpConfig, serverUrlConfig,
			installedAppIntervalConfig, trafficConfig, updateIntervalConfig };

	/** Report, flush and send interval: "Over 1 minute". */
	private final long reportInterval = 60000L;
	private final int cacheLimit = 20;
	private final int dbLimit = 10000;
	/**
	 * getThreshold and getEventThreshold return this one value for every level and ignore the
	 * level argument.
	 */
	private final int threshold = 1;
	/** In seconds. */
	private final int lockOffDelay = 30;
	/**
	 * In milliseconds; getSoTimeout returns the same 30,000, so connect and socket timeouts never
	 * differ.
	 */
	private final int networkTimeout = 30000;
	private final boolean encryptEnabled = true;
	private final boolean analyticsEnabled = true;
	private final boolean accountRequired = false;
	/** Other apps configured for data dispatch; nothing adds to it. */
	private final ConcurrentLinkedQueue<ReportOptions> otherAppInfos = new ConcurrentLinkedQueue<ReportOptions>();

	/**
	 * Volatile so that getters, which do not synchronize and only test for null, see the
	 * preferences once init has set them on another thread.
	 */
	private volatile SharedPreferences configPrefs;
	private volatile SharedPreferences statePrefs;
	private volatile String customServer;
	private volatile String localDataDir;

	ConfigManager() {
	}

	public static ConfigManager getInstance() {
		return instance;
	}

	/**
	 * Opens the saved times and server config, re-applies that config and reads the manifest's
	 * custom server, which then replaces every host.
	 */
	public synchronized void init(Context context) {
		configPrefs = context.getSharedPreferences(CONFIG_PREFS, Context.MODE_PRIVATE);
		statePrefs = context.getSharedPreferences(STATE_PREFS, Context.MODE_PRIVATE);
		// Saved values pass through String.valueOf, so a non-string entry is applied as its text
		// form. This replay runs before the custom server is read, and under the same lock that
		// applyConfig holds.
		for (Map.Entry<String, ?> entry : configPrefs.getAll().entrySet()) {
			applyToItems(entry.getKey(), String.valueOf(entry.getValue()));
		}
		try {
			Bundle meta = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA).metaData;
			String server = meta == null ? null : meta.getString("lenovo:customReaperServer");
			// Trailing slashes are stripped so that appending REPORT_PATH or CONFIG_PATH leaves a
			// single slash; a value ending in two slashes ends in none. An absent or empty value
			// sets customServer to null, while a failing lookup leaves the previous value in
			// place.
			customServer = server == null || server.length() == 0 ? null : server.replaceAll("/+$", "");
		} catch (Exception e) {
			Logger.error(TAG, "cannot read the manifest meta-data", e);
		}
		File dir = new File(context.getFilesDir(), "reaper");
		// localDataDir stays null, or keeps its earlier value, when the directory is missing and
		// cannot be created.
		if (dir.isDirectory() || dir.mkdirs()) {
			localDataDir = dir.getAbsolutePath() + File.separator;
		}
		Logger.info(TAG, "config loaded, custom server: " + customServer);
	}

	/**
	 * Applies one server config key/value to every item that handles the key and saves the pair,
	 * so it is applied again at the next init.
	 */
	public synchronized void applyConfig(String key, String value) {
		// A null key or value is ignored entirely: it is neither applied nor saved.
		if (key == null || value == null) {
			return;
		}
		applyToItems(key, value);
		if (configPrefs != null) {
			// Before init nothing is saved, so such a value lasts only until the process ends;
			// apply writes the preferences asynchronously.
			configPrefs.edit().putString(key, value).apply();
		}
	}

	private void applyToItems(String key, String value) {
		for (ConfigItem item : items) {
			if (item.matches(key)) {
				item.setValue(key, value);
			}
		}
	}

	/** The server config value saved for the key, or null. */
	public Object getValue(String key) {
		// Returns text saved by applyConfig, so the value is a String despite the Object return
		// type, and always null before init.
		return configPrefs == null ? null : configPrefs.getString(key, null);
	}

	private long getTime(String key) {
		return statePrefs == null ? 0L : statePrefs.getLong(key, 0L);
	}

	private void saveTime(String key) {
		if (statePrefs != null) {
			statePrefs.edit().putLong(key, System.currentTimeMillis()).apply();
		}
	}

	private boolean isElapsed(String key, long interval) {
		// With no saved time getTime gives 0, so any interval shorter than the current epoch time
		// counts as passed and first runs are due at once. Example: saved at 1,000,000 ms with a
		// 60,000 ms interval, the check turns true at 1,060,000.
		return System.currentTimeMillis() - getTime(key) >= interval;
	}

	// ---- server config switches

	public boolean isAnalyticsEnabled() {
		return analyticsEnabled;
	}

	/**
	 * LV0 for a category the server lists in AppLevelConfig, otherwise the default level.
	 */
	public LogLevel getLogLevel(String category, String action) {
		// A null category never equals a listed name and falls through to the default, and the
		// action argument is never consulted.
		for (String appLevel : appLevelConfig.getAppLevels()) {
			if (appLevel.equals(category)) {
				return LogLevel.LV0;
			}
		}
		// LogLevelHolder.LEVEL indexes the enum's values, so a number outside their range throws
		// ArrayIndexOutOfBoundsException.
		return LogLevel.values()[LogLevelHolder.LEVEL];
	}

	public LogLevel getEventPriority(String category, String action) {
		return getLogLevel(category, action);
	}

	public boolean shouldCompress(int eventCount) {
		return compressConfig.shouldCompress(eventCount);
	}

	public boolean isDetailIdEnabled() {
		return additionLogItemConfig.isEnabled();
	}

	public int getBatteryLimit() {
		return batteryCtrlConfig.getLimit();
	}

	/** Session expiry in ms. */
	public int getSessionInterval() {
		return sessionIntervalConfig.getInterval();
	}

	public boolean isAnalysisSend() {
		return analysisSendConfig.isAnalysisSend();
	}

	public boolean isBytesControlEnabled() {
		return bytesControlConfig.isEnabled();
	}

	public long getMobileTrafficLimit() {
		return trafficConfig.getMobileLimit();
	}

	public long getPayWifiTrafficLimit() {
		return trafficConfig.getWifiLimit();
	}

	/** The LV1 update interval in ms (the server gives minutes). */
	public long getUpdateInterval() {
		// Example: a server value of 30 minutes gives 1,800,000 ms.
		return updateIntervalConfig.getInterval() * 60 * 1000L;
	}

	/** True when AppUpdateInterval minutes have passed since the last config fetch. */
	public boolean isUpdateEnabled() {
		// Example: a 60-minute interval needs 3,600,000 ms since the last saveConfigFetchTime, and
		// before any save it is due at once.
		return isElapsed(KEY_CONFIG_FETCH_TIME, appUpdateIntervalConfig.getInterval() * 60 * 1000L);
	}

	public void saveConfigFetchTime() {
		saveTime(KEY_CONFIG_FETCH_TIME);
	}

	public boolean isBatchUploadEnabled() {
		// Paced by the fixed one-minute report interval; it stays due until saveBatchUploadTime
		// records a new time.
		return isElapsed(KEY_BATCH_UPLOAD_TIME, getReportInterval());
	}

	public void saveBatchUploadTime() {
		saveTime(KEY_BATCH_UPLOAD_TIME);
	}

	public boolean canTrackAppUsage() {
		// Fixed at 12 hours, which is 43,200,000 ms, unlike the server-set intervals.
		return isElapsed(KEY_APP_USAGE_TIME, APP_USAGE_INTERVAL);
	}

	public void markAppUsageTracked() {
		saveTime(KEY_APP_USAGE_TIME);
	}

	/** True when InstalledAppInterval hours have passed since the last tracking. */
	public boolean canTrackInstalledApps() {
		// Example: an interval of 24 hours is 86,400,000 ms.
		return isElapsed(KEY_INSTALLED_APPS_TIME, installedAppIntervalConfig.getInterval() * 60 * 60 * 1000L);
	}

	public void markInstalledAppsTracked() {
		saveTime(KEY_INSTALLED_APPS_TIME);
	}

	/**
	 * LV0 goes out on any available network, LV1 on Wi-Fi only.
	 */
	public boolean isPriorityAllowed(LogLevel level) {
		if (level == LogLevel.LV1) {
			return NetworkUtils.getNetworkType() == 2;
		}
		return NetworkUtils.isNetworkAvailable();
	}

	// ---- fixed limits

	public int getCacheLimit() {
		return cacheLimit;
	}

	public int getDbLimit() {
		return dbLimit;
	}

	public long getReportInterval() {
		return reportInterval;
	}

	public long getFlushInterval() {
		return getReportInterval();
	}

	public long getSendInterval() {
		return getReportInterval();
	}

	public int getThreshold(LogLevel level) {
		return threshold;
	}

	public int getEventThreshold(LogLevel level) {
		return getThreshold(level);
	}

	/** In seconds. */
	public int getLockOffDelay() {
		return lockOffDelay;
	}

	public int getNetworkTimeout() {
		return networkTimeout;
	}

	public int getSoTimeout() {
		return getNetworkTimeout();
	}

	public boolean isEncryptEnabled() {
		return encryptEnabled;
	}

	public boolean isAccountRequired() {
		return accountRequired;
	}

	// ---- saved times

	public long getLastReportTime() {
		return getTime(KEY_REPORT_TIME);
	}

	public void updateLastReportTime() {
		saveTime(KEY_REPORT_TIME);
	}

	public long getLastTime() {
		return getLastReportTime();
	}

	public long getLastAnalysisTime() {
		return getTime(KEY_ANALYSIS_TIME);
	}

	public void saveAnalysisTime() {
		saveTime(KEY_ANALYSIS_TIME);
	}

	public long getTrafficUpdateTime() {
		return getTime(KEY_TRAFFIC_TIME);
	}

	public void saveTrafficUpdateTime() {
		saveTime(KEY_TRAFFIC_TIME);
	}

	public long getLastUpdateTime() {
		return getTime(KEY_UPDATE_TIME);
	}

	public void saveUpdateTime() {
		saveTime(KEY_UPDATE_TIME);
	}

	// ---- accounts and other apps

	/** The app key, which AnalyticsTracker stores in each event's account slot. */
	public String getAccount() {
		return SdkContext.getInstance().getAccount();
	}

	public String[] getAccounts() {
		String account = getAccount();
		// Callers get an empty array rather than null when no app key is set, and a one-element
		// array otherwise.
		return account == null || account.length() == 0 ? EmptyArrays.EMPTY : new String[] { account };
	}

	public ConcurrentLinkedQueue<ReportOptions> getOtherAppInfos() {
		return otherAppInfos;
	}

	public ConcurrentLinkedQueue<ReportOptions> getOtherApps() {
		return getOtherAppInfos();
	}

	/** {@code <filesDir>/reaper/}, or null before init. */
	public String getLocalDataDir() {
		return localDataDir;
	}

	public boolean isAlternateBrand() {
		return "ZUK".equals(CommonUtils.sanitizeString(Build.MANUFACTURER));
	}

	// ---- server URIs

	private String reportHost() {
		// The custom server overrides both the report host and the IP host, so when it is set all
		// four report URIs point at it.
		return customServer != null ? customServer : FsrUrlHolder.FSR_URL;
	}

	private String ipHost() {
		return customServer != null ? customServer : ServerHostsHolder.SERVER_HOSTS[0];
	}

	public URI getReportUri() {
		// URI.create throws IllegalArgumentException when the joined string is not a valid URI,
		// for example when the host value contains a space.
		return URI.create(reportHost() + REPORT_PATH);
	}

	public URI getCompressReportUri() {
		return URI.create(reportHost() + COMPRESS_REPORT_PATH);
	}

	public URI getReportIpUri() {
		return URI.create(ipHost() + REPORT_PATH);
	}

	public URI getCompressReportIpUri() {
		return URI.create(ipHost() + COMPRESS_REPORT_PATH);
	}

	public String getConfigUrl() {
		// Unlike the report URIs, the fallback here is the server-pushed ConfigServerUrl value
		// rather than a holder constant.
		return (customServer != null ? customServer : serverUrlConfig.getServerUrl()) + CONFIG_PATH;
	}

	// ---- app and device facts, held by SdkContext

	public Context getContext() {
		// These getters read SdkContext at call time, so they return its defaults until
		// SdkContext.init has run.
		return SdkContext.getInstance().getContext();
	}

	public String getAppKey() {
		return SdkContext.getInstance().getAppKey();
	}

	public String getApplicationToken() {
		return SdkContext.getInstance().getApplicationToken();
	}

	public String getAppChannel() {
		return SdkContext.getInstance().getChannel();
	}

	public String getAppVersionName() {
		return SdkContext.getInstance().getVersionName();
	}

	public int getAppVersionCode() {
		return SdkContext.getInstance().getVersionCode();
	}

	public String getOsVersion() {
		return SdkContext.getInstance().getOsVersion();
	}

	public String getDeviceModel() {
		return SdkContext.getInstance().getDeviceModel();
	}

	public String getClientId() {
		return SdkContext.getInstance().getClientId();
	}

	public String getDeviceId() {
		return SdkContext.getInstance().getDeviceId();
	}

	public String getDeviceSerial() {
		return SdkContext.getInstance().getSerialNumber();
	}

	public String getSdkVersion() {
		return SdkContext.getInstance().getSdkVersion();
	}

	public String getPackageName() {
		return SdkContext.getInstance().getPackageName();
	}

	public String getLanguage() {
		return SdkContext.getInstance().getLanguage();
	}

	public String getMacAddress() {
		return SdkContext.getInstance().getMacAddress();
	}

	public String getSubscriberId() {
		return SdkContext.getInstance().getSubscriberId();
	}

	public String getOperator() {
		return SdkContext.getInstance().getNetworkOperator();
	}

	public String getResolution() {
		return SdkContext.getInstance().getResolution();
	}

	public String getManufacturer() {
		return SdkContext.getInstance().getManufacturer();
	}

	public String getTimezone() {
		return SdkContext.getInstance().getTimezone();
	}

	public String getDeviceType() {
		return SdkContext.getInstance().getDeviceType();
	}
}
