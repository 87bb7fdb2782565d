/*
 * An IOException subclass with no extra state, which lets callers catch it separately from other
 * IOExceptions.
 */
package com.lenovo.lps.reaper.sdk.util;

import java.io.IOException;

/**
 * Actually this is just an IOException.
 */
public final class ReaperIOException extends IOException {

    /**
     * Construct a new ReaperIOException.
     */
    public ReaperIOException() {
        super();
    }

    /**
     * @param detailMessage
     */
    public ReaperIOException(String detailMessage) {
        super(detailMessage);
    }
}
