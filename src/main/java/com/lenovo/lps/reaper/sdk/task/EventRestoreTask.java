package com.lenovo.lps.reaper.sdk.task;

import com.lenovo.lps.reaper.sdk.api.ParamMap;
import com.lenovo.lps.reaper.sdk.db.Event;
import com.lenovo.lps.reaper.sdk.util.LogLevel;
import com.lenovo.lps.reaper.sdk.util.NumberParser;
import com.lenovo.lps.reaper.sdk.util.ReaperLogger;

/**
 * 继承自EventSaveTask，实现对从序列化字符串还原的Event事件的保存
 */
public final class EventRestoreTask extends EventSaveTask {

    /** 事件数据 */
    private String eventData;

    public EventRestoreTask() {
        super(false);
    }

    @Override
    protected Event getEvent() {
        Event event = null;
        try {
            String[] columns = eventData.split("\u0001", -1);
            event = new Event();
            event.setId(columns[0]);
            event.setPkg(columns[1]);
            event.setAccount(columns[2]);
            event.setSessionId(NumberParser.parseIntOrZero(columns[3]));
            event.setRandomVal(NumberParser.parseIntOrZero(columns[4]));
            event.setSessionTimeFirst(NumberParser.parseLongOrZero(columns[5]));
            event.setSessionTimePre(NumberParser.parseLongOrZero(columns[6]));
            event.setSessionTimeCur(NumberParser.parseLongOrZero(columns[7]));
            event.setVisits(NumberParser.parseIntOrZero(columns[8]));
            event.setCategory(columns[9]);
            event.setAction(columns[10]);
            event.setLabel(columns[11]);
            event.setValue(NumberParser.parseFloatOrZero(columns[12]));
            event.setNetworkStatus(NumberParser.parseIntOrZero(columns[13]));
            event.setNetSubType(NumberParser.parseIntOrZero(columns[14]));
            event.setUserId(columns[15]);
            event.setUserIdClass(columns[16]);
            event.setEventTime(NumberParser.parseLongOrZero(columns[17]));
            event.setAppVersionCode(NumberParser.parseIntOrZero(columns[18]));
            event.setAppVersionName(columns[19]);
            event.setAppChannel(columns[20]);
            event.setPriority(NumberParser.parseIntOrZero(columns[21]) == LogLevel.LV0
                    .ordinal() ? LogLevel.LV0 : LogLevel.LV1);
            event.setParamMap(ParamMap.buildStringtoParam(columns[22]));
        } catch (Exception e) {
            ReaperLogger.logException(e);
            return null;
        }
        return event;
    }

    public void setEventData(String eventData) {
        this.eventData = eventData;
    }
}
