package com.lenovo.lps.reaper.sdk.storage.db3;

import com.lenovo.lps.reaper.sdk.storage.db6.Db6Reporter;

/**
 * Reader of db3 data files; they are read as db6 files.
 */
public class Db3Reporter extends Db6Reporter {
}
