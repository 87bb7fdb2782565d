/*
 * Callback for messages; each registered listener receives every flushed message, in the order
 * they were queued.
 */
package com.lenovo.lps.reaper.sdk.message;

/**
 * Receives the messages MessageDispatcher delivers on flush.
 */
public interface OnMsgListener {
    void onMessage(String title, String content);
}
