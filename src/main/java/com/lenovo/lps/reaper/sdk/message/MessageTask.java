/*
 * A Runnable whose title and content are set first; run then queues the pair in MessageDispatcher
 * without delivering it.
 */
package com.lenovo.lps.reaper.sdk.message;

/**
 * Hands one message (title and content) to MessageDispatcher, which keeps it until a flush.
 */
public class MessageTask implements Runnable {

    private String title;
    private String content;

    public MessageTask() {
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setContent(String content) {
        this.content = content;
    }

    @Override
    public void run() {
        // Null title or content is queued as it is.
        MessageDispatcher.getInstance().addMessage(title, content);
    }
}
