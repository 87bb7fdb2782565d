/*
 * Mutable holder filled and read through getters and setters, with no logic beyond aliases.
 * getAppToken returns the app key, getAppVersionName and getAppVersionCode return the version
 * fields, and getPageViewMode returns the event filter, so each alias always matches its field.
 * The game fields, the sdk name and the group id have getters only, so outside this class they can
 * only be read.
 */
package com.lenovo.lps.reaper.sdk.options;

/**
 * Settings of another app whose data files are reported on its behalf: where its files lie and
 * what it is (package, app key, channel, version), as DispatchOtherAppDataTask reads them from a
 * folder name, the configuration or a staged file name.
 */
public class ReportOptions {

    private String dirPrefix;
    private String packageName;
    private String appKey;
    private String channel;
    /**
     * Starts null, while the match-any value is "", so an unset name is not the match-any value.
     */
    private String versionName;
    /**
     * Starts at 0 rather than at the match-any -1, so it matches any version only once it is set
     * to -1.
     */
    private int versionCode;
    private int reportedCount;
    private String dataDir;
    private boolean standalone;
    /** 0 skips page views, 1 keeps only page views; any other value filters nothing. */
    private int eventFilter = -1;
    /**
     * These start as false, "", "", "" and 0, and no setter changes them.
     */
    private boolean game;
    private String gameId = "";
    private String gameSdkVersion = "";
    private String sdkName = "";
    private int groupId;

    public String getDirPrefix() {
        return dirPrefix;
    }

    public void setDirPrefix(String dirPrefix) {
        this.dirPrefix = dirPrefix;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getAppKey() {
        return appKey;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    /** The app key, sent as the app's token. */
    public String getAppToken() {
        return appKey;
    }

    public String getChannel() {
        return channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    /** Version name to match; "" matches any. */
    public String getVersionName() {
        return versionName;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public String getAppVersionName() {
        return versionName;
    }

    /** Version code to match; -1 matches any. */
    public int getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    public int getAppVersionCode() {
        return versionCode;
    }

    public int getReportedCount() {
        return reportedCount;
    }

    public void setReportedCount(int reportedCount) {
        this.reportedCount = reportedCount;
    }

    public String getDataDir() {
        return dataDir;
    }

    public void setDataDir(String dataDir) {
        this.dataDir = dataDir;
    }

    public boolean isStandalone() {
        return standalone;
    }

    public void setStandalone(boolean standalone) {
        this.standalone = standalone;
    }

    public int getEventFilter() {
        return eventFilter;
    }

    public int getPageViewMode() {
        return eventFilter;
    }

    public boolean isGame() {
        return game;
    }

    public String getGameId() {
        return gameId;
    }

    public String getGameSdkVersion() {
        return gameSdkVersion;
    }

    public String getSdkName() {
        return sdkName;
    }

    public int getGroupId() {
        return groupId;
    }

    @Override
    public String toString() {
        // Lists every field, the app key included; null fields print as "null".
        return "ReportOptions [dirPrefix=" + dirPrefix + ", packageName=" + packageName + ", appKey=" + appKey
                + ", channel=" + channel + ", versionName=" + versionName + ", versionCode=" + versionCode
                + ", reportedCount=" + reportedCount + ", dataDir=" + dataDir + ", standalone=" + standalone
                + ", eventFilter=" + eventFilter + ", game=" + game + ", gameId=" + gameId + ", gameSdkVersion="
                + gameSdkVersion + ", sdkName=" + sdkName + ", groupId=" + groupId + "]";
    }
}
