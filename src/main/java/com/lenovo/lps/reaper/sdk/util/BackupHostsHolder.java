/*
 * Exposes the backup host list as the same array object that DefaultHosts holds.
 */
package com.lenovo.lps.reaper.sdk.util;

public final class BackupHostsHolder {

    public static final String[] BACKUP_HOSTS = DefaultHosts.DEFAULT_HOSTS;
}
