/*
 * Holds one measured report round as a row of the Analysis table: an id, start and end times, a
 * count, a status, a byte total, a network type and a text slot that AnalysisManager fills with a
 * report id followed by a tag.
 */
package com.lenovo.lps.reaper.sdk.db;

/**
 * Entity mapped to table Analysis.
 */
public class Analysis {

    private String Id;
    /**
     * Numeric fields start at 0 rather than null, so an entity built with the no-arg or id-only
     * constructor binds zeros, not NULL, when AnalysisDao stores it.
     */
    private Long startTime=0l;
    private Long endTime=0l;
    private Integer count=0;
    private Integer status=0;
    private Long bytes=0l;
    private Integer networkType=0;
    private String rssi;

    public Analysis() {
    }

    public Analysis(String Id) {
        this.Id = Id;
    }

    /**
     * Argument order is the column order that AnalysisDao.readEntity reads from the cursor, and
     * any argument may be null.
     */
    public Analysis(String Id, Long startTime, Long endTime, Integer count, Integer status, Long bytes, Integer networkType, String rssi) {
        this.Id = Id;
        this.startTime = startTime;
        this.endTime = endTime;
        this.count = count;
        this.status = status;
        this.bytes = bytes;
        this.networkType = networkType;
        this.rssi = rssi;
    }
    
    /**
     * Does not restore the field defaults: times, count and bytes go back to 0, but status and
     * networkType become null, so storing a cleared entity writes NULL into those two columns.
     */
    public void clear() {
		this.Id = null;
		this.startTime = 0l;
		this.endTime = 0l;
		this.count = 0;
		this.status = null;
		this.bytes = 0l;
		this.networkType = null;
		this.rssi = null;
	}

    public String getId() {
        return Id;
    }

    public void setId(String Id) {
        this.Id = Id;
    }

    public Long getStartTime() {
        return startTime;
    }

    public void setStartTime(Long startTime) {
        this.startTime = startTime;
    }

    public Long getEndTime() {
        return endTime;
    }

    public void setEndTime(Long endTime) {
        this.endTime = endTime;
    }

    public Integer getCount() {
        return count;
    }

    public void setCount(Integer count) {
        this.count = count;
    }

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public Long getBytes() {
        return bytes;
    }

    public void setBytes(Long bytes) {
        this.bytes = bytes;
    }

    public Integer getNetworkType() {
        return networkType;
    }

    public void setNetworkType(Integer networkType) {
        this.networkType = networkType;
    }

    public String getRssi() {
        return rssi;
    }

    public void setRssi(String rssi) {
        this.rssi = rssi;
    }

}
