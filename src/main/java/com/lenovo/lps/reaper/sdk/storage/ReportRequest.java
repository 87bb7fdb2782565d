/*
 * Fixed request: every load of a level reads at most 300 rows, whichever reader uses it.
 */
package com.lenovo.lps.reaper.sdk.storage;

/**
 * Request of a level-by-level reader: how many rows of each level one load reads.
 */
public class ReportRequest {

    private static final int LIMIT = 300;

    /** @return the most rows of one level read per load */
    public int getLimit() {
        return LIMIT;
    }
}
