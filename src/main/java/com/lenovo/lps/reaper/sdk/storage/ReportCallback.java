package com.lenovo.lps.reaper.sdk.storage;

/**
 * Carries the path of the data file a reader opens.
 */
public class ReportCallback {

    private final String path;

    public ReportCallback(String path) {
        this.path = path;
    }

    /** @return the absolute path of the data file */
    public String getPath() {
        return path;
    }
}
