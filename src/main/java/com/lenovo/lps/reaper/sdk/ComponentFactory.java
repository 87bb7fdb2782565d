package com.lenovo.lps.reaper.sdk;

import android.content.Context;

import com.lenovo.lps.reaper.sdk.config.ConfigManager;
import com.lenovo.lps.reaper.sdk.context.SdkContext;
import com.lenovo.lps.reaper.sdk.db.cache.DaoManager;
import com.lenovo.lps.reaper.sdk.db.cache.EventCache;
import com.lenovo.lps.reaper.sdk.report.EventReporter;
import com.lenovo.lps.reaper.sdk.report.ReportManager;
import com.lenovo.lps.reaper.sdk.stats.AnalysisManager;
import com.lenovo.lps.reaper.sdk.stats.TrafficControlManager;
import com.lenovo.lps.reaper.sdk.task.ReadAssignedDeviceIdTask;
import com.lenovo.lps.reaper.sdk.task.TaskFactory;
import com.lenovo.lps.reaper.sdk.task.TaskHandler;

/**
 * Builds and joins the tracker's parts once a Context exists: the device context and config, the
 * opened database and its users, the report chain and the task factory.
 */
public final class ComponentFactory {

    private static final ComponentFactory instance = new ComponentFactory();
    private DaoManager daoManager;
    private TaskFactory taskFactory;

    private ComponentFactory() {
    }

    public static ComponentFactory getInstance() {
        return instance;
    }

    public void init(Context context) {
        SdkContext.getInstance().init(context);
        ConfigManager.getInstance().init(context);

        DaoManager dao = new DaoManager(context);
        dao.open();
        EventCache.getInstance().setDao(dao);
        TrafficControlManager.getInstance().setDaoManager(dao);
        AnalysisManager.getInstance().setAnalysisDao(dao.getAnalysisDao());

        ReportManager reportManager = new ReportManager();
        reportManager.setSender(new EventReporter());
        TaskFactory factory = new TaskFactory();
        factory.setStorage(dao);
        factory.setReporter(reportManager);

        this.daoManager = dao;
        this.taskFactory = factory;
        TaskHandler.getInstance().submit(0, new ReadAssignedDeviceIdTask());
    }

    public DaoManager getDaoManager() {
        return daoManager;
    }

    public TaskFactory getTaskFactory() {
        return taskFactory;
    }
}
