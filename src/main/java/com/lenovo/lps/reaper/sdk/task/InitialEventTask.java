/*
 * Builds the initialization event from traffic counters and device properties and hands it to
 * EventSaveTask's save-and-upload flow. The received byte count becomes the label and the
 * transmitted count the value. The extra parameters come from a DeviceInfo instance that all
 * instances of this class share. setContext must be called before run, because getEvent reads the
 * package name from the context.
 */
package com.lenovo.lps.reaper.sdk.task;

import android.content.Context;

import com.lenovo.lps.reaper.sdk.api.ParamMap;
import com.lenovo.lps.reaper.sdk.config.ConfigManager;
import com.lenovo.lps.reaper.sdk.context.SdkContext;
import com.lenovo.lps.reaper.sdk.db.Event;
import com.lenovo.lps.reaper.sdk.net.DeviceInfo;
import com.lenovo.lps.reaper.sdk.net.SessionManager;
import com.lenovo.lps.reaper.sdk.options.TrafficRecord;
import com.lenovo.lps.reaper.sdk.util.LogLevel;

/**
 * 继承自EventSaveTask，实现了getEvent()方法 ，对应的是初始化事件的保存
 */
public final class InitialEventTask extends EventSaveTask {
    private Context context;
    private static DeviceInfo deviceInfo = null;

    public InitialEventTask() {
        this(false);
    }

    public InitialEventTask(boolean isImmediate) {
        super(isImmediate);
    }

    /**
     * 获得一个有效的初始化事件对象
     * 
     * @see com.lenovo.lps.reaper.sdk.task.EventSaveTask#getEvent()
     */
    @Override
    protected Event getEvent() {
        long rxBytes = 0, txBytes = 0;
        TrafficRecord trafficInfo = SessionManager.getInstance()
                .getTrafficRecord(context);
        if (trafficInfo != null) {
            // Negative counters are clamped to 0; for example, an rxBytes of -1 is reported as the
            // label "0". A null record leaves both counts at 0.
            rxBytes = trafficInfo.getRxBytes() > 0 ? trafficInfo.getRxBytes()
                    : 0;
            txBytes = trafficInfo.getTxBytes() > 0 ? trafficInfo.getTxBytes()
                    : 0;
        }
        double value = txBytes;

        LogLevel priority = ConfigManager.getInstance().getEventPriority(
                "__INITIAL__", "initial");
        // Any configured priority other than LV0 is forced to LV0; a null priority passes through
        // unchanged.
        if (priority != null && priority.ordinal() != LogLevel.LV0.ordinal()) {
            priority = LogLevel.LV0;
        }

        SdkContext ctx = SdkContext.getInstance();
        // Created on the first call and, since the field is static, reused by every later instance
        // of the class.
        if (deviceInfo == null) {
            deviceInfo = new DeviceInfo();
        }
        ParamMap params = new ParamMap();
        params.putExtra("cm", deviceInfo.getCarrier());
        params.putExtra("cc",
                String.valueOf(deviceInfo.getCountryCode()));
        params.putExtra("maf",
                deviceInfo.getMobileAccessFlag());
        params.putExtra("mif",
                deviceInfo.getMobileInfoFlag());
        params.putExtra("tm", deviceInfo.getTimeZone());

        params.putExtra("rt", String.valueOf(deviceInfo.getRootFlag()));
        params.putExtra("ss",
                String.valueOf(deviceInfo.getSystemState()));
        params.putExtra("sss",
                String.valueOf(deviceInfo.getSystemSubState()));

        return new Event(context.getPackageName(), ctx.getAccount(),
                "__INITIAL__", "initial", String.valueOf(rxBytes),
                value, ctx.getUserId(), ctx.getUserIdClass(), priority,
                params);
    }

    public void setContext(Context context) {
        this.context = context;
    }
}
