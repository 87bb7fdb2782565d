/*
 * Exposes the server host list as the same array object that DefaultHosts holds.
 */
package com.lenovo.lps.reaper.sdk.util;

public final class ServerHostsHolder {

    public static final String[] SERVER_HOSTS = DefaultHosts.DEFAULT_HOSTS;
}
