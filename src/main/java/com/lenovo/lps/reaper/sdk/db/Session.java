/*
 * Plain data holder for table SESSION: an id key, a session number, three view times and a visit
 * count. It is built either empty with zero defaults or from all columns at once by
 * SessionDao.readEntity.
 */
package com.lenovo.lps.reaper.sdk.db;

/**
 * Entity mapped to table SESSION: the one session row whose values EventDao copies into every
 * event of the app's own account.
 */
public class Session {

    /**
     * Numeric fields default to 0 so a fresh entity gives usable values, as Analysis does. Id is
     * the creation time in ms.
     */
    private Long id;
    private Integer sessionId=0;
    private Long firstView=0l;
    private Long previousView=0l;
    private Long currentView=0l;
    private Integer visits=0;

    public Session() {
    }

    /**
     * The arguments replace the zero defaults, so NULL columns read back as null.
     */
    public Session(Long id, Integer sessionId, Long firstView, Long previousView, Long currentView, Integer visits) {
        this.id = id;
        this.sessionId = sessionId;
        this.firstView = firstView;
        this.previousView = previousView;
        this.currentView = currentView;
        this.visits = visits;
    }

    public Long getId() {
        return id;
    }

    /**
     * SessionDao.updateKeyAfterInsert sets this to the SQLite row id after an insert.
     */
    public void setId(Long id) {
        this.id = id;
    }

    public Integer getSessionId() {
        return sessionId;
    }

    public void setSessionId(Integer sessionId) {
        this.sessionId = sessionId;
    }

    public Long getFirstView() {
        return firstView;
    }

    public void setFirstView(Long firstView) {
        this.firstView = firstView;
    }

    public Long getPreviousView() {
        return previousView;
    }

    public void setPreviousView(Long previousView) {
        this.previousView = previousView;
    }

    public Long getCurrentView() {
        return currentView;
    }

    public void setCurrentView(Long currentView) {
        this.currentView = currentView;
    }

    public Integer getVisits() {
        return visits;
    }

    public void setVisits(Integer visits) {
        this.visits = visits;
    }

}
