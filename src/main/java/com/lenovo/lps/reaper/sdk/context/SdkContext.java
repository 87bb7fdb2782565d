/*
 * Holds the application Context, the app and device facts read once from it, process-wide runtime
 * flags, and the device id picked from several sources. init copies the version, manifest token
 * and channel, screen size, ANDROID_ID, telephony and Wi-Fi values, and the DeviceIdProvider id
 * into fields. The getters here and ConfigManager's pass-through getters return those fields
 * later. The device id is resolved on every call from the saved server and assigned ids in
 * reaper_context, then the device's own ids, and its setters write back to those same preferences.
 */
package com.lenovo.lps.reaper.sdk.context;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import com.lenovo.lps.reaper.sdk.config.ConfigManager;
import com.lenovo.lps.reaper.sdk.sdac.DeviceIdProvider;
import com.lenovo.lps.reaper.sdk.util.CommonUtils;
import com.lenovo.lps.reaper.sdk.util.DidPathProvider;
import com.lenovo.lps.reaper.sdk.util.Logger;

import java.net.URI;
import java.security.SecureRandom;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Singleton holding the application Context, the app and device facts read from it, and the
 * runtime state of the SDK (send blocking, lock-off and flush times, device id).
 */
public final class SdkContext {

    private static final String TAG = SdkContext.class.getSimpleName();
    private static final String SDK_VERSION = "1.0.0";
    private static final String PREFS = "reaper_context";
    private static final String KEY_SYNCED_DID = "syncedDeviceId";
    private static final String KEY_ASSIGNED_DID = "assignedDeviceId";
    private static final String KEY_DID_CHECKED = "deviceIdChecked";
    /** Names of the device id sources, in order of precedence. */
    private static final String[] DEVICE_ID_TYPES = { "server", "assigned", "imei", "androidId" };

    private static SdkContext instance = new SdkContext();

    /**
     * Written last in init, so this volatile write publishes every field set before it to any
     * thread that reads context as non-null.
     */
    private volatile Context context;
    private volatile SharedPreferences prefs;
    private String packageName;
    private String versionName;
    private int versionCode;
    /** The manifest's lenovo:applicationToken, which is also the app key. */
    private String applicationToken;
    private String manifestChannel;
    private volatile String channel;
    private String resolution;
    private String androidId;
    private String subscriberId = "";
    private String simSerialNumber = "";
    private String networkOperator = "";
    private String macAddress;
    private String imei;
    private volatile String userId;
    /** One session per process, a non-negative id as EventDao gives its sessions. */
    private final int sessionId = new SecureRandom().nextInt() & Integer.MAX_VALUE;
    private final String userIdClass = "";
    private final boolean localSaveEnabled = false;

    private volatile boolean sendBlocked;
    private volatile boolean hostUnreachable;
    private volatile long lockOffTime;
    private volatile long lastFlushTime;

    private SdkContext() {
    }

    public static SdkContext getInstance() {
        return instance;
    }

    /**
     * Reads the app and device facts from the application Context.
     */
    public synchronized void init(Context ctx) {
        // The given Context is used only when getApplicationContext returns null.
        Context app = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        packageName = app.getPackageName();
        PackageManager pm = app.getPackageManager();
        try {
            // Any failure here, including a missing package, skips the rest of this block, which
            // leaves version, token and channel at their previous values.
            PackageInfo info = pm.getPackageInfo(packageName, 0);
            versionName = info.versionName;
            versionCode = info.versionCode;
            Bundle meta = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA).metaData;
            if (meta != null) {
                applicationToken = meta.getString("lenovo:applicationToken");
                manifestChannel = meta.getString("lenovo:channel");
            }
        } catch (Exception e) {
            Logger.error(TAG, "cannot read the package info", e);
        }
        DisplayMetrics dm = app.getResources().getDisplayMetrics();
        // Example: a 1080 by 1920 display gives 1080x1920. The size is read only here, so a later
        // rotation does not update it.
        resolution = dm.widthPixels + "x" + dm.heightPixels;
        androidId = Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID);
        // Without the permission the three telephony fields keep their initial empty strings. If
        // one call throws, the fields set before it keep their new values.
        if (CommonUtils.hasPermission(app, Manifest.permission.READ_PHONE_STATE)) {
            try {
                TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
                networkOperator = tm.getNetworkOperator();
                simSerialNumber = tm.getSimSerialNumber();
                subscriberId = tm.getSubscriberId();
            } catch (Exception e) {
                Logger.warn(TAG, "cannot read the phone state: " + e.getMessage());
            }
        }
        try {
            WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
            // On failure macAddress keeps its previous value, which is null on a first init.
            macAddress = wm.getConnectionInfo().getMacAddress();
        } catch (Exception e) {
            Logger.warn(TAG, "cannot read the mac address: " + e.getMessage());
        }
        imei = new DeviceIdProvider().getDeviceId(app, 0);
        context = app;
    }

    public Context getContext() {
        return context;
    }

    // ---- app facts

    public String getPackageName() {
        return packageName;
    }

    public String getVersionName() {
        return versionName;
    }

    public String getAppVersion() {
        return getVersionName();
    }

    public int getVersionCode() {
        return versionCode;
    }

    public String getApplicationToken() {
        return applicationToken;
    }

    public String getAppKey() {
        return getApplicationToken();
    }

    /** The account of this app's events: its app key. */
    public String getAccount() {
        return getAppKey();
    }

    public boolean isAccountRequired() {
        return ConfigManager.getInstance().isAccountRequired();
    }

    /** The channel set by TrackerSettings, else the manifest's lenovo:channel. */
    public String getChannel() {
        // Passing null to setChannel restores the manifest channel.
        return channel != null ? channel : manifestChannel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public String getSdkVersion() {
        return SDK_VERSION;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public int getSessionId() {
        return sessionId;
    }

    public String getUserIdClass() {
        return userIdClass;
    }

    public boolean isLocalSaveEnabled() {
        return localSaveEnabled;
    }

    // ---- device facts

    public String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public String getDeviceModel() {
        return Build.MODEL;
    }

    public String getManufacturer() {
        return Build.MANUFACTURER;
    }

    @SuppressWarnings("deprecation")
    public String getSerialNumber() {
        return Build.SERIAL;
    }

    public String getResolution() {
        return resolution;
    }

    public String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    public String getCountry() {
        return Locale.getDefault().getCountry();
    }

    public String getTimezone() {
        return TimeZone.getDefault().getID();
    }

    /** The telephony type of the device (0 none, 1 GSM, 2 CDMA, 3 SIP). */
    public String getDeviceType() {
        TelephonyManager tm = context == null ? null
                : (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Returns an empty string before init, when no Context is stored.
        return tm == null ? "" : String.valueOf(tm.getPhoneType());
    }

    public String getAndroidId() {
        return androidId;
    }

    public String getClientId() {
        return getAndroidId();
    }

    public String getSubscriberId() {
        return subscriberId;
    }

    public String getSimSerialNumber() {
        return simSerialNumber;
    }

    public String getNetworkOperator() {
        return networkOperator;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public boolean hasSdCardPermission() {
        return context != null && CommonUtils.hasPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    // ---- device id

    private String[] deviceIds() {
        // Reads the volatile prefs once so the null checks and lookups use the same object; before
        // init both saved ids come back null.
        SharedPreferences p = prefs;
        return new String[] { p == null ? null : p.getString(KEY_SYNCED_DID, null),
                p == null ? null : p.getString(KEY_ASSIGNED_DID, null), imei, androidId };
    }

    private static int firstSet(String[] ids) {
        // Stops one short of the end, so the last id, ANDROID_ID, is chosen whenever no earlier
        // one is non-empty, even if it is null itself. Example: synced null, assigned empty and
        // imei set gives index 2, type imei.
        for (int i = 0; i < ids.length - 1; i++) {
            if (ids[i] != null && ids[i].length() > 0) {
                return i;
            }
        }
        return ids.length - 1;
    }

    /**
     * The id the server sync gave, else the assigned id, else the device's own id, else
     * ANDROID_ID.
     */
    public String getDeviceId() {
        String[] ids = deviceIds();
        // Each call re-reads the preferences, so an id saved by setDeviceId is returned on the
        // next call without a restart.
        return ids[firstSet(ids)];
    }

    public String getDeviceIdType() {
        return DEVICE_ID_TYPES[firstSet(deviceIds())];
    }

    /**
     * Adopts the id the server sync gave; it is saved, and written to the SD card file when the
     * storage permission is held.
     */
    public void setDeviceId(String deviceId) {
        // Before init nothing is saved, and the SD card write is skipped too, because
        // hasSdCardPermission needs the Context.
        if (prefs != null) {
            prefs.edit().putString(KEY_SYNCED_DID, deviceId).apply();
        }
        if (hasSdCardPermission()) {
            CommonUtils.writeSdcardFile(DidPathProvider.getDidPath(), deviceId);
        }
    }

    /**
     * Saves the assigned id; the system settings value wins over the SD card one.
     */
    public void saveAssignedDeviceId(String fromSettings, String fromSdCard) {
        // A null or empty settings value falls back to the SD card value, which is stored even
        // when it is null or empty; firstSet then passes over it.
        String assigned = fromSettings != null && fromSettings.length() > 0 ? fromSettings : fromSdCard;
        if (prefs != null) {
            prefs.edit().putString(KEY_ASSIGNED_DID, assigned).apply();
        }
    }

    public void markDeviceIdChecked() {
        if (prefs != null) {
            prefs.edit().putBoolean(KEY_DID_CHECKED, true).apply();
        }
    }

    public boolean needsAssignedDeviceId() {
        // False before init; after init it stays true until markDeviceIdChecked saves the flag.
        return prefs != null && !prefs.getBoolean(KEY_DID_CHECKED, false);
    }

    public String getDeviceIdSyncUrl() {
        // Resolving an absolute path replaces the report URI's path and keeps its scheme and host,
        // so .../reaper/server/report becomes .../reaper/server/did, following the custom server
        // when one is set.
        return ConfigManager.getInstance().getReportUri().resolve("/reaper/server/did").toString();
    }

    // ---- report URIs

    public URI getReportUri() {
        return ConfigManager.getInstance().getReportUri();
    }

    public URI getCompressReportUri() {
        return ConfigManager.getInstance().getCompressReportUri();
    }

    public URI getReportIpUri() {
        return ConfigManager.getInstance().getReportIpUri();
    }

    public URI getCompressReportIpUri() {
        return ConfigManager.getInstance().getCompressReportIpUri();
    }

    // ---- runtime state

    public boolean isSendBlocked() {
        return sendBlocked;
    }

    public void setSendBlocked(boolean sendBlocked) {
        this.sendBlocked = sendBlocked;
    }

    public void setHostUnreachable(boolean hostUnreachable) {
        this.hostUnreachable = hostUnreachable;
    }

    public long getLockOffTime() {
        return lockOffTime;
    }

    public void setLockOffTime(long lockOffTime) {
        this.lockOffTime = lockOffTime;
    }

    public long getLastFlushTime() {
        return lastFlushTime;
    }

    public long getLastSendTime() {
        return getLastFlushTime();
    }

    public void resetLastFlushTime() {
        // Stamps the current time rather than clearing the value to 0; getLastSendTime returns
        // this same value.
        lastFlushTime = System.currentTimeMillis();
    }

    public void updateAnalyzeTime() {
        // Saved through ConfigManager's state preferences, so it is dropped when
        // ConfigManager.init has not run.
        ConfigManager.getInstance().saveAnalysisTime();
    }
}
