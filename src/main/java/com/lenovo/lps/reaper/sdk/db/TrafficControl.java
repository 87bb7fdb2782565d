/*
 * Plain data holder for one traffic record: a text id, a date string and four Long counters, a
 * previous and a total value for mobile and for pay wifi, with the counters starting at zero
 * unless the full constructor supplies other values.
 */
package com.lenovo.lps.reaper.sdk.db;

public class TrafficControl {
    /**
     * The capitalized name is used as is by getId and setId.
     */
    private String Id;
    private String date;
    private Long preMobile = 0l;
    private Long totalMobile = 0l;
    private Long prePayWifi = 0l;
    private Long totalPayWifi = 0l;
    
    /**
     * The id is the current time in milliseconds as text, so two records created in the same
     * millisecond get the same id.
     */
    public TrafficControl() {
        this.Id = String.valueOf(System.currentTimeMillis());
    }
    
    public TrafficControl(String id) {
        this.Id = id;
    }
    
    /**
     * Unlike the other constructors, this one can set counters to null, because it replaces the
     * zero defaults with whatever is passed.
     */
    public TrafficControl(String id, String date, 
            Long preMobile, Long totalMobile, 
            Long prePayWifi, Long totalPayWifi) {
        this.Id = id;
        this.date = date;
        this.preMobile = preMobile;
        this.totalMobile = totalMobile;
        this.prePayWifi = prePayWifi;
        this.totalPayWifi = totalPayWifi;
    }
    
    public String getDate() {
        return date;
    }

    public String getId() {
        return Id;
    }

    public Long getPreMobile() {
        return preMobile;
    }

    public Long getPrePayWifi() {
        return prePayWifi;
    }

    public Long getTotalMobile() {
        return totalMobile;
    }

    public Long getTotalPayWifi() {
        return totalPayWifi;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setId(String id) {
        Id = id;
    }

    public void setPreMobile(Long preMobile) {
        this.preMobile = preMobile;
    }

    public void setPrePayWifi(Long prePayWifi) {
        this.prePayWifi = prePayWifi;
    }

    public void setTotalMobile(Long totalMobile) {
        this.totalMobile = totalMobile;
    }

    public void setTotalPayWifi(Long totalPayWifi) {
        this.totalPayWifi = totalPayWifi;
    }
}
