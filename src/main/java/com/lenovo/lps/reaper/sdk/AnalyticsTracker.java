package com.lenovo.lps.reaper.sdk;

import android.content.Context;

import com.lenovo.lps.reaper.sdk.util.CommonUtils;
import com.lenovo.lps.reaper.sdk.util.DetectType;

/**
 * Public face of AnalyticsTracker2 for the service and the report code.
 */
public final class AnalyticsTracker {

    private static final AnalyticsTracker instance = new AnalyticsTracker();

    private AnalyticsTracker() {
    }

    public static AnalyticsTracker getInstance() {
        return instance;
    }

    public void initialize(Context context) {
        AnalyticsTracker2.getInstance().start2(context);
    }

    public void unInitialize(boolean immediate) {
        AnalyticsTracker2.getInstance().stop(immediate);
    }

    /**
     * Queues a serialized event (the EVENT columns joined by \u0001); false when not queued.
     */
    public boolean trackEventStr(String eventStr) {
        return AnalyticsTracker2.getInstance().submitAction(eventStr);
    }

    public void trackDomainDetectEvent(String host) {
        AnalyticsTracker2.getInstance().trackDetectUrl(host, DetectType.Domain);
    }

    public boolean isPermitReportData() {
        return AnalyticsTracker2.getInstance().isEnabled();
    }

    /**
     * The device's background-data setting; needs no initialize.
     */
    public boolean getBackGroundReportData() {
        return CommonUtils.isBackgroundDataEnabled();
    }
}
