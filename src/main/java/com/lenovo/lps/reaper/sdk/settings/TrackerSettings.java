/*
 * The app facts (key, version name and version code) are read through to SdkContext on every call,
 * and setChannel and setUserIdentifier write straight into it. So this class holds only the
 * priority, the params and two constant flags.
 */
package com.lenovo.lps.reaper.sdk.settings;

import com.lenovo.lps.reaper.sdk.context.SdkContext;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Singleton of the settings the app gives the tracker: channel, user id, priority and global
 * params. The app facts come from SdkContext.
 */
public final class TrackerSettings {

    private static final TrackerSettings instance = new TrackerSettings();

    /**
     * Both flags are final and true, so the tracker is always enabled by default and always sends
     * the initial event.
     */
    private final boolean enabledByDefault = true;
    private final boolean initialEventEnabled = true;
    /**
     * Volatile, so a priority set on one thread is seen by other threads without locking.
     */
    private volatile int priority;
    /** Global params; nothing reads them, so they are only kept. */
    private final Map<String, String> params = new ConcurrentHashMap<String, String>();

    private TrackerSettings() {
    }

    public static TrackerSettings getInstance() {
        return instance;
    }

    public String getAppKey() {
        return SdkContext.getInstance().getAppKey();
    }

    public String getAppVersionName() {
        return SdkContext.getInstance().getVersionName();
    }

    public int getAppVersionCode() {
        return SdkContext.getInstance().getVersionCode();
    }

    public boolean isEnabledByDefault() {
        return enabledByDefault;
    }

    public boolean isInitialEventEnabled() {
        return initialEventEnabled;
    }

    /** The channel the events and the config fetch carry, over the manifest's one. */
    public void setChannel(String channel) {
        SdkContext.getInstance().setChannel(channel);
    }

    public void setUserIdentifier(String id) {
        SdkContext.getInstance().setUserId(id);
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public void setParam(String key, String value) {
        // Null keys or values are ignored rather than stored, because ConcurrentHashMap rejects
        // nulls.
        if (key != null && value != null) {
            params.put(key, value);
        }
    }

    public void removeParam(String key) {
        // Same null guard, because ConcurrentHashMap.remove throws on a null key.
        if (key != null) {
            params.remove(key);
        }
    }
}
