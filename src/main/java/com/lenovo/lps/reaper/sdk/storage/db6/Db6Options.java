/*
 * Immutable row limit for a Db6Reporter, stored as given without a range check.
 */
package com.lenovo.lps.reaper.sdk.storage.db6;

/**
 * Options of a Db6Reporter: how many rows one load reads.
 */
public class Db6Options {

    private final int limit;

    public Db6Options(int limit) {
        this.limit = limit;
    }

    /** @return the most rows read per load */
    public int getLimit() {
        return limit;
    }
}
