/*
 * A singleton buffer between MessageTask, which adds messages, and the registered OnMsgListener
 * objects. addMessage, clear and the snapshot taken in deliver all synchronize on the dispatcher.
 * The listener list is copy-on-write, so a listener can be added during a delivery without
 * breaking the loop.
 */
package com.lenovo.lps.reaper.sdk.message;

import com.lenovo.lps.reaper.sdk.task.TaskHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps pending messages and the listeners; flush delivers each pending message to every listener
 * and empties the list.
 */
public final class MessageDispatcher {

    private static final MessageDispatcher instance = new MessageDispatcher();
    /**
     * Each entry is a two-element array of title and content, guarded by this object's lock.
     */
    private final List<String[]> pending = new ArrayList<String[]>();
    private final List<OnMsgListener> listeners = new CopyOnWriteArrayList<OnMsgListener>();

    private MessageDispatcher() {
    }

    public static MessageDispatcher getInstance() {
        return instance;
    }

    public void addListener(OnMsgListener listener) {
        listeners.add(listener);
    }

    /**
     * Package-private, so only code in this package, such as MessageTask, can queue a message.
     */
    synchronized void addMessage(String title, String content) {
        pending.add(new String[] { title, content });
    }

    /**
     * Drops the pending messages.
     */
    public synchronized void clear() {
        pending.clear();
    }

    /**
     * Delivers on the caller's thread when immediate, else on queue 1.
     */
    public void flush(boolean immediate) {
        Runnable delivery = new Runnable() {
            @Override
            public void run() {
                deliver();
            }
        };
        if (immediate) {
            delivery.run();
        } else {
            TaskHandler.getInstance().submit(1, delivery);
        }
    }

    private void deliver() {
        List<String[]> messages;
        synchronized (this) {
            // Copying and clearing under the lock means a message added during delivery waits for
            // the next flush, and listeners run without holding the lock.
            messages = new ArrayList<String[]>(pending);
            pending.clear();
        }
        for (String[] message : messages) {
            for (OnMsgListener listener : listeners) {
                // An exception from a listener leaves this loop, and the messages left in the
                // snapshot are not delivered again because pending was already cleared.
                listener.onMessage(message[0], message[1]);
            }
        }
    }
}
