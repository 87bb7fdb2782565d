package com.lenovo.lps.reaper.sdk.storage;

import com.lenovo.lps.reaper.sdk.storage.db11.Db11Reporter;

/**
 * Reader of db13 data files (lenovo_reaper.db13, lenovo_game.db13); they are read as db11 files.
 */
public class LegacyDb11Strategy extends Db11Reporter {
}
