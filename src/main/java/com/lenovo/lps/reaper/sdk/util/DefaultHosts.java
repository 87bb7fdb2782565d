/*
 * The fixed list of four HTTP host URLs that the server and backup host holders share.
 */
package com.lenovo.lps.reaper.sdk.util;

public final class DefaultHosts {

    public static final String[] DEFAULT_HOSTS = new String[]{"http://203.0.113.1",
            "http://203.0.113.2", "http://203.0.113.3", "http://203.0.113.4"};
}
