package com.lenovo.lps.reaper.sdk.db;

import de.greenrobot.dao.Property;

/**
 * Ordinals 0 to 7 follow the createTable column order and cursor offsets. Only Id is marked as the
 * primary key.
 */
public class AnalysisDao$Properties 
{
	public final static Property Id = new Property(0, String.class, "Id", true, "ID");
    public final static Property StartTime = new Property(1, Long.class, "startTime", false, "START_TIME");
    public final static Property EndTime = new Property(2, Long.class, "endTime", false, "END_TIME");
    public final static Property Count = new Property(3, Integer.class, "count", false, "COUNT");
    public final static Property Status = new Property(4, Integer.class, "status", false, "STATUS");
    public final static Property Bytes = new Property(5, Long.class, "bytes", false, "BYTES");
    public final static Property NetworkType = new Property(6, Integer.class, "networkType", false, "NETWORK_TYPE");
    public final static Property Rssi = new Property(7, String.class, "rssi", false, "RSSI");
}
