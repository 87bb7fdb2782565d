/*
 * Collects other apps' event database files into fresh timestamped folders under the local data
 * dir, then reports each collected file and deletes it once it holds no unsent events. The app
 * list comes from shared-storage folder names in copy mode, or from the configured other-app infos
 * otherwise. fillInstalledInfo drops apps that are not installed in a matching version.
 * findLatestFile picks one file per app, which is copied or moved under a name built by
 * buildBackupPath. The report phase picks a handler by file-name prefix and rebuilds the app's
 * options with parseAppInfo, which must keep buildBackupPath's field order.
 */
package com.lenovo.lps.reaper.sdk.task;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;

import com.lenovo.lps.reaper.sdk.api.ReportApi;
import com.lenovo.lps.reaper.sdk.config.ConfigManager;
import com.lenovo.lps.reaper.sdk.db.Event;
import com.lenovo.lps.reaper.sdk.db.cache.DaoManager;
import com.lenovo.lps.reaper.sdk.net.NetworkUtils;
import com.lenovo.lps.reaper.sdk.options.ReportOptions;
import com.lenovo.lps.reaper.sdk.report.EventReportHandler;
import com.lenovo.lps.reaper.sdk.report.EventReporter;
import com.lenovo.lps.reaper.sdk.storage.LegacyDb11Strategy;
import com.lenovo.lps.reaper.sdk.storage.ReportCallback;
import com.lenovo.lps.reaper.sdk.storage.ReportRequest;
import com.lenovo.lps.reaper.sdk.storage.db11.Db11Reporter;
import com.lenovo.lps.reaper.sdk.storage.db3.Db3Reporter;
import com.lenovo.lps.reaper.sdk.storage.db6.Db6Options;
import com.lenovo.lps.reaper.sdk.storage.db6.Db6Reporter;
import com.lenovo.lps.reaper.sdk.util.CommonUtils;
import com.lenovo.lps.reaper.sdk.util.LogLevel;
import com.lenovo.lps.reaper.sdk.util.Logger;

import java.io.File;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

/***
 * 分发独立应用的数据 根据copyMode的不同模式分为两种： 1.把其他app的DataDir下的db文件移动到本地目录后上报；
 * 2.copyMode = true时，从共享存储copy其他app的db文件到本地目录下，并上报
 */
public final class DispatchOtherAppDataTask implements Runnable {

    /**
     * Supplies the package manager for install checks and opens the DaoManager connections on
     * collected databases.
     */
    private Context context;
    /**
     * When true, apps are found under the shared-storage folder and their files are copied, then
     * cleared or deleted at the source; when false, apps come from the configuration and their
     * files are moved out of each app's files folder.
     */
    private boolean copyMode;

    public DispatchOtherAppDataTask(Context context, boolean copyMode) {
        this.context = context;
        this.copyMode = copyMode;
    }

    @Override
    public void run() {
        // Neither phase runs without a network and a local data dir, so files stay where they are
        // until a later run.
        if (!NetworkUtils.isNetworkReady() || ConfigManager.getInstance().getLocalDataDir() == null) {
            Logger.error("DispatchOtherAppDataTask", "network not ready or local file path not ready");
            return;
        }
        try {
            ConcurrentLinkedQueue<ReportOptions> otherAppInfoList = null;
            if (copyMode) {
                otherAppInfoList = listOtherAppDataFiles();
            } else {
                otherAppInfoList = ConfigManager.getInstance().getOtherAppInfos();
            }

            // Copy mode returns null when storage is unmounted or the shared folder is missing or
            // empty; the report phase is then skipped as well, leaving earlier collected files for
            // another run.
            if (otherAppInfoList == null) {
                return;
            }
            // Collection for all apps finishes before any file is reported, so files gathered in
            // this run are reported in the same run.
            for (ReportOptions otherAppInfo : otherAppInfoList) {
                dispatchOtherApp(otherAppInfo);
            }

            // buildBackupPath appends its timestamp straight onto this path, so the folders it
            // creates are children of this dir only when the configured path ends with a
            // separator.
            File baseFileDir = new File(ConfigManager.getInstance().getLocalDataDir());
            for (File currentDir : baseFileDir.listFiles()) {
                if (currentDir.isDirectory()) {
                    File[] files = currentDir.listFiles();
                    // A folder is removed only if it was already empty when listed; a folder
                    // emptied by the deletions below stays until the next run.
                    if (files.length == 0) {
                        if (!currentDir.delete()) {
                            Logger.warn("DispatchOtherAppDataTask", "delete dir fail: " + currentDir.getAbsolutePath());
                        }
                    }
                    for (File file : files) {
                        // A file is deleted only when its handler reports nothing left unsent,
                        // otherwise it stays for a later run; names that match no handler prefix
                        // always report false and are never deleted.
                        if (reportFile(file)) {
                            if (!file.delete()) {
                                Logger.warn("DispatchOtherAppDataTask", "delete file fail: " + file.getAbsolutePath());
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            Logger.exception("DispatchOtherAppDataTask", e.getMessage(), e);
        }
    }

    /**
     * Picks by name, not by modification time: the name greatest under String.compareTo wins. So a
     * name ending in db6 beats one ending in db11, because '6' sorts after '1', and db13 beats
     * db11. Returns null for a null or empty array and the sole element for a single file.
     */
    private File findLatestFile(File[] files) {
        File latestFile = files == null || files.length == 0 ? null : files[0];
        if (files != null && files.length != 1) {
            for (int j = 1; j < files.length; j++) {
                File curFile = files[j];
                if (curFile.getName().compareTo(latestFile.getName()) > 0) {
                    latestFile = curFile;
                }
            }
        }
        return latestFile;
    }

    /**
     * Creates a new folder named by the current epoch milliseconds directly under the local data
     * dir and returns a path inside it. Returns null when mkdir fails, which includes the case
     * where a folder from the same millisecond already exists.
     */
    private String buildBackupPath(File dataFile, ReportOptions reportOptions) {
        StringBuilder sb = new StringBuilder(ConfigManager.getInstance().getLocalDataDir());
        sb.append(System.currentTimeMillis());
        File destFile = new File(sb.toString());
        if (!destFile.mkdir()) {
            Logger.warn("DispatchOtherAppDataTask", "mkdir local dir fail.");
            return null;
        }
        // A null prefix or channel becomes an empty string so every field keeps its place; e.g.
        // file x.db6, prefix p, package com.example.app, key k, no channel, version 1.0, code 5,
        // count 10, standalone true gives x.db6__p__com.example.app__k____1.0__5__10__true.
        sb.append(File.separator).append(dataFile.getName()).append("__")
                .append(reportOptions.getDirPrefix() == null ? "" : reportOptions.getDirPrefix()).append("__")
                .append(reportOptions.getPackageName())
                .append("__").append(reportOptions.getAppKey()).append("__")
                .append(reportOptions.getChannel() == null ? "" : reportOptions.getChannel()).append("__")
                .append(reportOptions.getVersionName())
                .append("__").append(reportOptions.getVersionCode()).append("__")
                .append(reportOptions.getReportedCount()).append("__")
                .append(reportOptions.isStandalone());
        return sb.toString();
    }

    /**
     * @return null： 表示外部存储未挂载、共享目录不存在或共享目录内没有子文件夹，否则返回由合法子文件夹生成的队列
     */
    private ConcurrentLinkedQueue<ReportOptions> listOtherAppDataFiles() {
        // Copy mode needs mounted external storage; any other state returns null without looking
        // for folders.
        final String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Logger.debug("DispatchOtherAppDataTask", "external storage is not mounted: " + state);
        } else {
            ConcurrentLinkedQueue<ReportOptions> reportOptionsList = new ConcurrentLinkedQueue<ReportOptions>();
            try {
                // Each subfolder of this shared folder stands for one app and names it as
                // prefix__package__appkey__channel.
                File rootDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/reaper");
                Logger.debug("DispatchOtherAppDataTask", "stand alone app data file path: " + rootDir.getAbsolutePath());
                if (!rootDir.exists()) {
                    Logger.debug("DispatchOtherAppDataTask", "stand alone app data file not exist.");
                    return null;
                }
                File[] subDirs = rootDir.listFiles();
                if (subDirs == null || subDirs.length == 0) {
                    Logger.debug("DispatchOtherAppDataTask", "not found stand alone app data file.");
                    return null;
                }
                for (File subDir : subDirs) {
                    // 检查子文件夹名字是否满足格式要求
                    String subDirName = subDir.getName();
                    // With limit 4 a name needs at least three "__" separators, and anything after
                    // the third stays in the channel: a__b__c__d__e gives channel d__e, and
                    // a__b__c__ gives an empty channel.
                    String[] subNames = subDirName.split("__", 4);
                    if (subNames != null && subNames.length == 4) {
                        ReportOptions reportOptions = new ReportOptions();
                        reportOptions.setDirPrefix(subNames[0]);
                        reportOptions.setPackageName(subNames[1]);
                        reportOptions.setAppKey(subNames[2]);
                        reportOptions.setChannel(subNames[3]);
                        reportOptions.setVersionName("");
                        // 这里设置默认值， 以为设置了该app和该app所有版本
                        reportOptions.setVersionCode(-1);
                        // This count of 10 is carried into the backup file name, from which
                        // parseAppInfo reads it back.
                        reportOptions.setReportedCount(10);
                        // In copy mode fillInstalledInfo leaves this path unchanged, so data files
                        // are looked for directly in the shared subfolder.
                        reportOptions.setDataDir(subDir.getAbsolutePath());
                        reportOptions.setStandalone(true);
                        reportOptionsList.add(reportOptions);
                    } else {
                        Logger.error("DispatchOtherAppDataTask", "directory name is invalid: " + subDirName);
                    }
                }
            } catch (Exception e) {
                Logger.exception("DispatchOtherAppDataTask", "", e);
            }
            // After an exception the entries built so far are returned, and when no folder name is
            // valid the result is an empty queue, not null.
            return reportOptionsList;
        }
        return null;
    }

    private void dispatchOtherApp(ReportOptions reportOptions) {
        // Apps not installed in a matching version are skipped; a match also fills in the
        // installed version and, outside copy mode, the data dir.
        if (fillInstalledInfo(reportOptions)) {
            File[] files;
            File dataFile;
            String copyPath;
            File rootDir = new File(reportOptions.getDataDir());
            Logger.debug("DispatchOtherAppDataTask", "other app dir: " + rootDir.getAbsolutePath());
            // Null when the folder is missing or cannot be listed; only names accepted by
            // OtherAppDirFilter are returned.
            files = listDataFiles(rootDir);
            if (files == null || files.length == 0) {
                Logger.warn("DispatchOtherAppDataTask", "no data file.");
                return;
            }
            // 取最新的文件
            dataFile = findLatestFile(files);

            // Write access is required as well, because the source is cleared, deleted or moved
            // afterwards.
            if (!dataFile.canRead() || !dataFile.canWrite()) {
                Logger.warn("DispatchOtherAppDataTask", "dataFile can't read or write. ");
                return;
            }
            // The timestamped folder exists from here on; if the copy or move below fails, the
            // folder stays empty and a later run's scan removes it.
            copyPath = buildBackupPath(dataFile, reportOptions);
            Logger.debug("DispatchOtherAppDataTask", "app data file path: " + dataFile.getAbsolutePath());
            Logger.debug("DispatchOtherAppDataTask", "new data file path: " + copyPath);

            if (copyPath != null) {
                if (copyMode) {
                    if (CommonUtils.copyFile(dataFile.getAbsolutePath(), copyPath)) {
                        // After a successful copy, a plain db file stays in place with its events
                        // deleted through a DaoManager, while any other format is deleted
                        // outright, so the same events are not collected again.
                        if ("lenovo_reaper.db".equals(dataFile.getName())) {
                            DaoManager dbConnection = new DaoManager(context, dataFile.getAbsolutePath());
                            dbConnection.open();
                            dbConnection.getEventDao().deleteAll();
                            dbConnection.close();
                        } else {
                            if (!dataFile.delete()) {
                                Logger.warn("DispatchOtherAppDataTask", "delete data file fail.");
                            }
                        }
                    } else {
                        Logger.warn("DispatchOtherAppDataTask", "copy data file fail.");
                    }
                } else {
                    // Outside copy mode the file is moved with renameTo; a false result is only
                    // logged.
                    if (!dataFile.renameTo(new File(copyPath))) {
                        Logger.warn("DispatchOtherAppDataTask", "move data file fail.");
                    }
                }
            }
        } else {
            Logger.debug("DispatchOtherAppDataTask", "not find this app: " + reportOptions.toString());
        }
    }

    /**
     * Reports a collected plain db file in one pass: it takes the file's events, posts them with
     * options rebuilt from the path, and deletes the taken events when the post count is non-zero.
     * Returns true only if the file then holds no events, which lets run delete it. Any exception
     * gives false, and the connection is closed in finally.
     */
    private boolean reportDbEvents(String newFilePath) {
        DaoManager dbConnection = null;
        boolean succ = false;
        try {
            dbConnection = new DaoManager(context, newFilePath);
            dbConnection.open();
            Logger.debug("DispatchOtherAppDataTask", "events num: " + dbConnection.countAllEvents());
            EventReporter reporter = new EventReporter();
            // Null when the path does not parse; it is passed to the reporter as it is.
            ReportOptions otherAppInfo = parseAppInfo(newFilePath);
            Event[] events = dbConnection.takeEvents();
            int reportNum = reporter.postEvents(events, otherAppInfo);
            Logger.debug("DispatchOtherAppDataTask", "report events num: " + reportNum);
            if (reportNum == 0) {
                Logger.info("DispatchOtherAppDataTask", "send file error!");
            } else {
                dbConnection.deleteEvents(events);
            }
            if (dbConnection.countAllEvents() <= 0) {
                succ = true;
            }
        } catch (Exception e) {
            Logger.exception("DispatchOtherAppDataTask", e.getMessage(), e);
        } finally {
            if (dbConnection != null) {
                dbConnection.close();
            }
        }
        return succ;
    }

    /**
     * 封装db11，db13分低高优先级发送的逻辑
     */
    private boolean reportByLevel(String newFilePath, ReportApi strategy) {
        boolean succ = false;
        try {
            ReportCallback callback;
            // The callback is built from the file path; the request and callback are given to the
            // strategy before load reads the file.
            callback = new ReportCallback(newFilePath);
            ReportRequest request = new ReportRequest();
            strategy.setRequest(request);
            strategy.setCallback(callback);
            strategy.load();

            EventReportHandler reporter = new EventReportHandler();
            ReportOptions otherAppInfo = parseAppInfo(newFilePath);
            // LV0 is posted and marked first, then LV1, each marked with the count the handler
            // returned for that level.
            int currentReportNum = reporter.postEvents(strategy.getData(LogLevel.LV0), otherAppInfo);
            strategy.markReported(currentReportNum, LogLevel.LV0);
            Logger.debug("DispatchOtherAppDataTask", "report data of lv0: " + currentReportNum);
            currentReportNum = reporter.postEvents(strategy.getData(LogLevel.LV1), otherAppInfo);
            strategy.markReported(currentReportNum, LogLevel.LV1);
            Logger.debug("DispatchOtherAppDataTask", "report data of lv1: " + currentReportNum);
            // Success needs both levels empty; e.g. 0 left at LV0 and 3 left at LV1 keeps the file
            // for a later run.
            if ((strategy.getRemaining(LogLevel.LV0) + strategy.getRemaining(LogLevel.LV1)) <= 0) {
                succ = true;
            }
        } catch (Exception e) {
            Logger.exception("DispatchOtherAppDataTask", e.getMessage(), e);
        }
        return succ;
    }

    /**
     * 封装db3,db6在不分低高优先级后发送的逻辑
     */
    private boolean reportWithLimit(String newFilePath, Db6Reporter reporter) {
        boolean succ = false;
        ReportCallback callback;
        try {
            callback = new ReportCallback(newFilePath);
            Db6Options opts = new Db6Options(1000);
            reporter.setOptions(opts);
            reporter.setCallback(callback);
            // load runs only after the options and callback are set.
            reporter.load();
            Logger.debug("DispatchOtherAppDataTask", "events num: " + reporter.getEventCount());
            EventReportHandler dispatcher = new EventReportHandler();
            ReportOptions otherAppInfo = parseAppInfo(newFilePath);
            // All loaded events go out in one post, and only the returned count is marked as
            // reported.
            int currentReportNum = dispatcher.postEvents(reporter.getEvents(), otherAppInfo);
            Logger.debug("DispatchOtherAppDataTask", "report events num: " + currentReportNum);
            reporter.markReported(currentReportNum);
            // A remaining count of zero is what lets run delete the file.
            if (reporter.getEventCount() <= 0) {
                succ = true;
            }
        } catch (Exception e) {
            Logger.exception("DispatchOtherAppDataTask", e.getMessage(), e);
        }
        return succ;
    }

    private File[] listDataFiles(File rootDir) {
        return rootDir.listFiles(new OtherAppDirFilter(this));
    }

    /**
     * Splits the whole absolute path with limit 9, so the folder path and file name sit in the
     * first part, and a "__" anywhere in the folder path shifts every later field. Anything that
     * does not split into exactly nine parts returns null.
     */
    private ReportOptions parseAppInfo(String newFilePath) {
        ReportOptions otherAppInfo = null;
        String[] subNames = newFilePath.split("__", 9);
        // 文件格式为： 文件路径__前缀__包名__appkey__渠道__版本名__版本号__已上报数目__是否为独立上报
        if (subNames.length != 9) {
            Logger.warn("DispatchOtherAppDataTask", "invalid file name: " + newFilePath);
        } else {
            int versionCode = -1;
            int successNum = -1;
            try {
                // If either number fails to parse, null is returned rather than a partly filled
                // object.
                versionCode = Integer.parseInt(subNames[6]);
                successNum = Integer.parseInt(subNames[7]);
            } catch (Exception e) {
                Logger.warn("DispatchOtherAppDataTask", "invalid file name: " + newFilePath);
                return otherAppInfo;
            }
            otherAppInfo = new ReportOptions();
            otherAppInfo.setAppKey(subNames[3]);
            otherAppInfo.setPackageName(subNames[2]);
            otherAppInfo.setVersionName(subNames[5]);
            otherAppInfo.setVersionCode(versionCode);
            otherAppInfo.setReportedCount(successNum);
            otherAppInfo.setChannel(subNames[4]);
            otherAppInfo.setDirPrefix(subNames[1]);
            // Boolean.valueOf gives true only for "true", ignoring case; anything else, including
            // a last field that absorbed extra "__" parts, gives false.
            otherAppInfo.setStandalone(Boolean.valueOf(subNames[8]));
            Logger.debug("DispatchOtherAppDataTask", "otherAppInfo: " + otherAppInfo.toString());
        }
        return otherAppInfo;
    }

    private boolean reportFile(File file) {
        final String newFilePath = file.getAbsolutePath();
        final String fileName = file.getName();
        Logger.debug("DispatchOtherAppDataTask", "start to report data of this file: " + newFilePath);
        boolean succ = false;
        // Both db13 name prefixes share the LegacyDb11Strategy handler; names matching no prefix
        // leave succ false.
        if (fileName.startsWith("lenovo_reaper.db13") || fileName.startsWith("lenovo_game.db13")) {
            succ = reportByLevel(newFilePath, new LegacyDb11Strategy());
        } 
        else if (fileName.startsWith("lenovo_reaper.db11")) {
            succ = reportByLevel(newFilePath, new Db11Reporter());
        } 
        else if (fileName.startsWith("lenovo_reaper.db6")) {
            // Db3Reporter is passed where a Db6Reporter is expected, so it is a subclass and
            // shares this reporting path.
            succ = reportWithLimit(newFilePath, new Db6Reporter());
        } 
        else if (fileName.startsWith("lenovo_reaper.db3")) {
            succ = reportWithLimit(newFilePath, new Db3Reporter());
        } 
        else if (fileName.startsWith("lenovo_reaper.db")) {
            succ = reportDbEvents(newFilePath);
        }
        return succ;
    }

    /**
     * Scans installed packages for the app's package name. An empty version name with code -1
     * accepts any version; a name alone or a code alone must equal the installed value, and when
     * both are set both must match. E.g. wanted 2.0 with code -1 against installed 2.1 fails. The
     * first match overwrites the version fields with the installed ones and, outside copy mode,
     * sets the data dir to the package's files folder. No match returns false.
     */
    private boolean fillInstalledInfo(ReportOptions otherAppInfo) {
        PackageManager pm = context.getPackageManager();
        List<PackageInfo> packageInfos = pm.getInstalledPackages(PackageManager.GET_PERMISSIONS);
        boolean matchApp = true;
        for (PackageInfo packageInfo : packageInfos) {
            if (packageInfo.packageName.equals(otherAppInfo.getPackageName())) {
                if (otherAppInfo.getVersionName().length() == 0 && otherAppInfo.getVersionCode() == -1) {// 该包名的app已经安装，
                                                                                                          // 按照版本号和版本名确定是否安装该版本
                    matchApp = true;
                }
                else if (otherAppInfo.getVersionName().length() > 0 && otherAppInfo.getVersionCode() == -1) {
                    matchApp = otherAppInfo.getVersionName().equals(packageInfo.versionName);
                }
                else if (otherAppInfo.getVersionName().length() == 0 && otherAppInfo.getVersionCode() != -1) {
                    matchApp = otherAppInfo.getVersionCode() == packageInfo.versionCode;
                }
                else {
                    matchApp = otherAppInfo.getVersionName().equals(packageInfo.versionName) && (otherAppInfo.getVersionCode() == packageInfo.versionCode);
                }
                if (matchApp) {
                    if (!copyMode) {
                        otherAppInfo.setDataDir(packageInfo.applicationInfo.dataDir + "/files/");
                    }
                    otherAppInfo.setVersionName(packageInfo.versionName);
                    otherAppInfo.setVersionCode(packageInfo.versionCode);
                    return matchApp;
                }
            }

        }
        return false;
    }

}
