/*
 * Accepts files whose names start with one of the SDK's database prefixes and logs each candidate
 * it sees; DispatchOtherAppDataTask uses it to list data files in another app's folder.
 */
package com.lenovo.lps.reaper.sdk.task;

import com.lenovo.lps.reaper.sdk.util.Logger;

import java.io.File;
import java.io.FileFilter;

/**
 * 过滤其他应用目录下的reaper数据文件
 */
final class OtherAppDirFilter implements FileFilter {

    final DispatchOtherAppDataTask outer;

    OtherAppDirFilter(DispatchOtherAppDataTask outer) {
        this.outer = outer;
    }

    @Override
    public boolean accept(File file) {
        Logger.debug("DispatchOtherAppDataTask", "file under other app dir: " + file.getAbsolutePath());
        // The bare .db test alone covers the db13, db11, db6 and db3 tests of the same prefix, so
        // the accepted set is names with that prefix plus names with the game db13 prefix.
        return file.getName().startsWith("lenovo_game.db13")
                || file.getName().startsWith("lenovo_reaper.db13")
                || file.getName().startsWith("lenovo_reaper.db3")
                || file.getName().startsWith("lenovo_reaper.db6")
                || file.getName().startsWith("lenovo_reaper.db11")
                || file.getName().startsWith("lenovo_reaper.db");
    }

}
