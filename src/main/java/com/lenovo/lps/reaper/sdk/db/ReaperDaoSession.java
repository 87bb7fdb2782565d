/*
 * Builds one DAO of each of the four kinds for a single greenDAO session and exposes them through
 * getters. Each DAO gets its own copy of the master's configuration, with an identity scope of the
 * requested type, and is registered under its entity class so the base session can route generic
 * calls to it.
 */
package com.lenovo.lps.reaper.sdk.db;

import android.database.sqlite.SQLiteDatabase;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Map;

public final class ReaperDaoSession extends AbstractDaoSession {

    private final DaoConfig eventConfig;
    private final DaoConfig sessionConfig;
    private final DaoConfig analysisConfig;
    private final DaoConfig trafficControlConfig;
    
    private final EventDao eventDao;
    private final SessionDao sessionDao;
    private final AnalysisDao analysisDao;
    private final TrafficControlDao trafficControlDao;
    
    public ReaperDaoSession(SQLiteDatabase db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);
        // Cloning keeps this session's identity scope out of the master's shared map, so other
        // sessions get scopes of their own.
        eventConfig = daoConfigMap.get(EventDao.class).clone();
        eventConfig.initIdentityScope(type);
        
        sessionConfig = daoConfigMap.get(SessionDao.class).clone();
        sessionConfig.initIdentityScope(type);
        
        analysisConfig = daoConfigMap.get(AnalysisDao.class).clone();
        analysisConfig.initIdentityScope(type);
        
        
        trafficControlConfig = daoConfigMap.get(TrafficControlDao.class).clone();
        trafficControlConfig.initIdentityScope(type);
        
        // Each DAO receives this session; EventDao gets no SessionDao here, so setSessionDao must
        // still be called before its addSessionVisits is used.
        eventDao = new EventDao(eventConfig, this);
        sessionDao = new SessionDao(sessionConfig, this);
        analysisDao = new AnalysisDao(analysisConfig, this);
        trafficControlDao = new TrafficControlDao(trafficControlConfig, this);
        
        // Links each entity class to its DAO so the base session can route generic calls to it.
        registerDao(Event.class, eventDao);
        registerDao(Session.class, sessionDao);
        registerDao(Analysis.class, analysisDao);
        registerDao(TrafficControl.class, trafficControlDao);
    }
    
    public EventDao getEventDao() {
        return eventDao;
    }

    public SessionDao getSessionDao() {
        return sessionDao;
    }

    public AnalysisDao getAnalysisDao() {
        return analysisDao;
    }
    
    public TrafficControlDao getTrafficControlDao() {
        return trafficControlDao;
    }
}
