/*
 * Turns one cursor row of another app's EVENT table into an immutable event that the report path
 * reads through getters. The constructor reads every column by name. SQL NULL becomes null for
 * text and 0 for numbers, and the PARAMMAP JSON is parsed into a ParamMap that the page, param and
 * extra getters consult. Several getters expose stored columns under upload names, so one column
 * can appear twice, as SESSION_ID does through getUploadFirstEventSeq and getSessionIndex.
 */
package com.lenovo.lps.reaper.sdk.api;

import android.database.Cursor;

import com.lenovo.lps.reaper.sdk.util.LogLevel;

import org.json.JSONObject;

/**
 * One row of the EVENT table (EventDao.createTable) of another app's data file, as the readers in
 * storage hand it to EventReportHandler.
 */
public final class AnalyticsEvent {

    private final String id;
    private final String pkg;
    private final String account;
    private final int sessionId;
    private final int randomVal;
    private final int visits;
    private final String category;
    private final String action;
    private final String label;
    private final double value;
    private final long eventTime;
    private final LogLevel priority;
    private final ParamMap paramMap;

    /** Reads the row the cursor stands on. */
    public AnalyticsEvent(Cursor cursor) {
        // Each column is looked up by name with getColumnIndexOrThrow, so a table that lacks any
        // of these columns makes the constructor throw instead of reading a wrong index.
        id = getString(cursor, "ID");
        pkg = getString(cursor, "PKG");
        account = getString(cursor, "ACCOUNT");
        // The stored long is narrowed to int, which keeps only its low 32 bits, so a value above
        // Integer.MAX_VALUE comes back changed.
        sessionId = (int) getLong(cursor, "SESSION_ID");
        randomVal = (int) getLong(cursor, "RANDOM_VAL");
        visits = (int) getLong(cursor, "VISITS");
        category = getString(cursor, "CATEGORY");
        action = getString(cursor, "ACTION");
        label = getString(cursor, "LABEL");
        int index = cursor.getColumnIndexOrThrow("VALUE");
        value = cursor.isNull(index) ? 0 : cursor.getDouble(index);
        eventTime = getLong(cursor, "EVENT_TIME");
        // as EventDao reads it: only LV1's ordinal is LV1
        index = cursor.getColumnIndexOrThrow("PRIO");
        priority = !cursor.isNull(index) && cursor.getInt(index) == LogLevel.LV1.ordinal() ? LogLevel.LV1 : LogLevel.LV0;
        String params = getString(cursor, "PARAMMAP");
        // A NULL column leaves paramMap null, and every param getter below checks for that.
        // Malformed JSON instead yields an empty or partly filled ParamMap, because
        // buildStringtoParam logs the error and returns what it had read so far.
        paramMap = params == null ? null : ParamMap.buildStringtoParam(params);
    }

    private static String getString(Cursor cursor, String column) {
        int index = cursor.getColumnIndexOrThrow(column);
        return cursor.isNull(index) ? null : cursor.getString(index);
    }

    private static long getLong(Cursor cursor, String column) {
        int index = cursor.getColumnIndexOrThrow(column);
        return cursor.isNull(index) ? 0 : cursor.getLong(index);
    }

    /** @return the row's ID, by which the readers delete it */
    public String getId() {
        return id;
    }

    public String getAppKey() {
        return account;
    }

    public String getSdkName() {
        return pkg;
    }

    /** No column holds a group id. */
    public int getGroupId() {
        return 0;
    }

    public int getUploadEventSeq() {
        return randomVal;
    }

    public int getUploadFirstEventSeq() {
        return sessionId;
    }

    public int getSessionIndex() {
        return sessionId;
    }

    public int getUploadEventCount() {
        return visits;
    }

    public long getTimestamp() {
        return eventTime;
    }

    public int getEventType() {
        // The type number is the priority's enum ordinal, so reordering LogLevel's constants
        // changes what is reported here.
        return priority.ordinal();
    }

    public LogLevel getPriority() {
        return priority;
    }

    public String getCategory() {
        return category;
    }

    public String getAction() {
        return action;
    }

    public String getLabel() {
        return label;
    }

    public double getValue() {
        return value;
    }

    /** @return the page of a page view (its action), else "" */
    public String getPageName() {
        // Example: category __PAGEVIEW__ with action Home gives Home, while any other category,
        // null included, gives an empty string.
        return "__PAGEVIEW__".equals(category) ? action : "";
    }

    /** @return the value of the FRAME_PAGE param, else "" */
    public String getPrevPageName() {
        // Scans slots 1 to 5 in order and takes the first whose name is FRAME_PAGE. A null map
        // skips the loop, and a matching slot whose value is null still yields an empty string.
        for (int i = 1; paramMap != null && i <= 5; i++) {
            if ("FRAME_PAGE".equals(paramMap.getName(i))) {
                return paramMap.getValue(i) == null ? "" : paramMap.getValue(i);
            }
        }
        return "";
    }

    /** @param index the param slot, 1 to 5 */
    public String getParamName(int index) {
        // An index outside 1 to 5 makes ParamMap's array access throw, but only when a map exists;
        // with no map, any index returns null.
        return paramMap == null ? null : paramMap.getName(index);
    }

    /** @param index the param slot, 1 to 5 */
    public String getParamValue(int index) {
        return paramMap == null ? null : paramMap.getValue(index);
    }

    /** @return the extra params as a JSON object string, "" without */
    public String getExtra() {
        if (paramMap == null || paramMap.getExtraParams().isEmpty()) {
            return "";
        }
        // The extras map goes through JSONObject's map constructor, so an extra a=1 becomes
        // {"a":"1"}, with values kept as strings.
        return new JSONObject(paramMap.getExtraParams()).toString();
    }
}
