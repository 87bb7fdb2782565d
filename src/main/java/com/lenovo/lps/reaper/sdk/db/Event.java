/*
 * Holds one tracked event as a row of table EVENT. The short constructors build a new event with a
 * random UUID key and the current time, while the full constructor rebuilds one from stored
 * columns. Session, network and counter fields are left at 0 by the short constructors and can be
 * changed through setters. ParamMap supplies the five named slots and the extras, which the param
 * getters and getExtraParamsWithString flatten into strings. check decides whether an event has
 * the two fields it needs.
 */
package com.lenovo.lps.reaper.sdk.db;

import com.lenovo.lps.reaper.sdk.api.ParamMap;
import com.lenovo.lps.reaper.sdk.util.LogLevel;

import java.util.UUID;

import org.json.JSONObject;

/**
 * Entity mapped to table EVENT. Fields follow the createTable column order of EventDao.
 */
public class Event {

    /**
     * Numeric fields default to 0 so a fresh entity stores numbers rather than NULL, as Analysis
     * does.
     */
    private String id;
    private String pkg;
    private String account;
    /**
     * The numeric fields are wrapper types, so an event rebuilt from a row with NULL columns holds
     * null here despite these defaults.
     */
    private Integer sessionId=0;
    private Integer randomVal=0;
    private Long sessionTimeFirst=0l;
    private Long sessionTimePre=0l;
    private Long sessionTimeCur=0l;
    private Integer visits=0;
    private String category;
    private String action;
    private String label;
    private Double value=0d;
    private Integer networkStatus=0;
    private Integer netSubType=0;
    private String userId;
    private String userIdClass;
    private Long eventTime=0l;
    private Integer appVersionCode=0;
    private String appVersionName;
    private String appChannel;
    /**
     * May be null; getLogType maps null to the ordinal of LV0.
     */
    private LogLevel priority;
    /**
     * May be null; every accessor that reads it checks for null first.
     */
    private ParamMap paramMap;

    public Event() {
    }

    /**
     * A new event with a unique id, stamped now. InitialEventTask and NetworkDetectTask pass the
     * user id and its class.
     */
    public Event(String pkg, String account, String category, String action, String label,
            double value, String userId, String userIdClass, LogLevel priority, ParamMap paramMap) {
        // Delegates first so the id and time stamp are set; the app version fields keep their
        // defaults, code 0 and name null.
        this(pkg, account, category, action, label, value, priority, paramMap);
        this.userId = userId;
        this.userIdClass = userIdClass;
    }

    /**
     * A new event with a unique id, stamped now. AnalyticsTracker passes the app version.
     */
    public Event(String pkg, String account, String category, String action, String label,
            double value, String appVersionName, int appVersionCode, LogLevel priority, ParamMap paramMap) {
        // On this path userId and userIdClass stay null, so an event starts with either a user
        // identity or an app version, unless a setter adds the other later.
        this(pkg, account, category, action, label, value, priority, paramMap);
        this.appVersionName = appVersionName;
        this.appVersionCode = appVersionCode;
    }

    private Event(String pkg, String account, String category, String action, String label,
            double value, LogLevel priority, ParamMap paramMap) {
        // A random UUID string gives a unique text key without asking the database, so the entity
        // has its key before it is inserted.
        this.id = UUID.randomUUID().toString();
        this.pkg = pkg;
        this.account = account;
        this.category = category;
        this.action = action;
        this.label = label;
        this.value = value;
        // Wall-clock milliseconds at construction, not at insertion or upload.
        this.eventTime = System.currentTimeMillis();
        this.priority = priority;
        this.paramMap = paramMap;
    }

    /**
     * Takes every column in table order and stores each value as given, so a null number from a
     * cursor stays null instead of falling back to 0.
     */
    public Event(String id, String pkg, String account, Integer sessionId, Integer randomVal, Long sessionTimeFirst, Long sessionTimePre, Long sessionTimeCur, Integer visits, String category, String action, String label, Double value, Integer networkStatus, Integer netSubType, String userId, String userIdClass, Long eventTime, Integer appVersionCode, String appVersionName, String appChannel, LogLevel priority, ParamMap paramMap) {
        this.id = id;
        this.pkg = pkg;
        this.account = account;
        this.sessionId = sessionId;
        this.randomVal = randomVal;
        this.sessionTimeFirst = sessionTimeFirst;
        this.sessionTimePre = sessionTimePre;
        this.sessionTimeCur = sessionTimeCur;
        this.visits = visits;
        this.category = category;
        this.action = action;
        this.label = label;
        this.value = value;
        this.networkStatus = networkStatus;
        this.netSubType = netSubType;
        this.userId = userId;
        this.userIdClass = userIdClass;
        this.eventTime = eventTime;
        this.appVersionCode = appVersionCode;
        this.appVersionName = appVersionName;
        this.appChannel = appChannel;
        this.priority = priority;
        this.paramMap = paramMap;
    }

    /** An event needs a category and an action. */
    public boolean check() {
        // Empty strings fail just as null does, and no other field is checked; for example
        // category "ui" with action "" returns false.
        return category != null && category.length() > 0 && action != null && action.length() > 0;
    }

    /** The name in ParamMap slot 1 to 5, null without a map. */
    public String getParamName(int slot) {
        // How a slot outside 1 to 5 is handled is left to ParamMap.
        return paramMap == null ? null : paramMap.getName(slot);
    }

    /** The value in ParamMap slot 1 to 5, null without a map. */
    public String getParamValue(int slot) {
        return paramMap == null ? null : paramMap.getValue(slot);
    }

    /** The priority's ordinal; no priority reads as LV0, as EventDao.getPriority does. */
    public int getLogType() {
        // The number depends on LogLevel's declaration order, so reordering the enum changes what
        // existing stored values mean.
        return priority == null ? LogLevel.LV0.ordinal() : priority.ordinal();
    }

    /**
     * Returns the same value as getEventTime.
     */
    public Long getTimestampEvent() {
        return eventTime;
    }

    /** The extras as a JSON object string, "" when there are none. */
    public String getExtraParamsWithString() {
        // A null map and an empty extras map both give "" rather than "{}", so callers can test
        // the result by its length.
        if (paramMap == null || paramMap.getExtraParams().isEmpty()) {
            return "";
        }
        // JSONObject is built from the extras map, and toString gives a compact string such as
        // {"k":"v"}.
        return new JSONObject(paramMap.getExtraParams()).toString();
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getPkg() {
        return pkg;
    }

    public void setPkg(String pkg) {
        this.pkg = pkg;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    /**
     * Can be null for an event rebuilt from a NULL column; unboxing it to int would then throw
     * NullPointerException.
     */
    public Integer getSessionId() {
        return sessionId;
    }

    public void setSessionId(Integer sessionId) {
        this.sessionId = sessionId;
    }

    public Integer getRandomVal() {
        return randomVal;
    }

    public void setRandomVal(Integer randomVal) {
        this.randomVal = randomVal;
    }

    public Long getSessionTimeFirst() {
        return sessionTimeFirst;
    }

    public void setSessionTimeFirst(Long sessionTimeFirst) {
        this.sessionTimeFirst = sessionTimeFirst;
    }

    public Long getSessionTimePre() {
        return sessionTimePre;
    }

    public void setSessionTimePre(Long sessionTimePre) {
        this.sessionTimePre = sessionTimePre;
    }

    public Long getSessionTimeCur() {
        return sessionTimeCur;
    }

    public void setSessionTimeCur(Long sessionTimeCur) {
        this.sessionTimeCur = sessionTimeCur;
    }

    public Integer getVisits() {
        return visits;
    }

    public void setVisits(Integer visits) {
        this.visits = visits;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public Double getValue() {
        return value;
    }

    /**
     * Takes a primitive, so this setter can never store null, unlike the full constructor.
     */
    public void setValue(double value) {
        this.value = value;
    }

    public Integer getNetworkStatus() {
        return networkStatus;
    }

    public void setNetworkStatus(Integer networkStatus) {
        this.networkStatus = networkStatus;
    }

    public Integer getNetSubType() {
        return netSubType;
    }

    public void setNetSubType(Integer netSubType) {
        this.netSubType = netSubType;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserIdClass() {
        return userIdClass;
    }

    public void setUserIdClass(String userIdClass) {
        this.userIdClass = userIdClass;
    }

    public Long getEventTime() {
        return eventTime;
    }

    public void setEventTime(Long eventTime) {
        this.eventTime = eventTime;
    }

    public Integer getAppVersionCode() {
        return appVersionCode;
    }

    public void setAppVersionCode(Integer appVersionCode) {
        this.appVersionCode = appVersionCode;
    }

    public String getAppVersionName() {
        return appVersionName;
    }

    public void setAppVersionName(String appVersionName) {
        this.appVersionName = appVersionName;
    }

    public String getAppChannel() {
        return appChannel;
    }

    public void setAppChannel(String appChannel) {
        this.appChannel = appChannel;
    }

    public LogLevel getPriority() {
        return priority;
    }

    public void setPriority(LogLevel priority) {
        this.priority = priority;
    }

    public ParamMap getParamMap() {
        return paramMap;
    }

    public void setParamMap(ParamMap paramMap) {
        this.paramMap = paramMap;
    }

}
