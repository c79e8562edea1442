/*
 * Stand-in for the vendor workflow engine's service ("WorkEngineService" in the service
 * registry): hands out the engines and schedules workflows on the task scheduler's schedules
 * (see internal.WorkFlowScheduler). Instances share their state, so one made with "new" (as some
 * callers do) acts like the registered one.
 *
 * The program's start calls WorkEngineService.startService(): it registers the service and starts
 * it, which creates the built-in workflow "EMailTask" and the scheduler task that runs scheduled
 * workflows when missing, and puts back the scheduling of every Scheduled_WorkFlow row.
 */
package com.adventnet.workengine.service;

import com.adventnet.mfw.service.Service;
import com.adventnet.mfw.service.ServiceUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.workengine.WorkEngine;
import com.adventnet.workengine.internal.WorkFlowScheduler;
import com.adventnet.workengine.internal.WorkFlowStore;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WorkEngineService implements Service
{
    public static final String SERVICE_NAME = "WorkEngineService";

    private static final Logger OUT = Logger.getLogger(WorkEngineService.class.getName());
    private static final Map<String, WorkEngine> ENGINES = new ConcurrentHashMap<String, WorkEngine>();
    private static WorkEngineService registered;

    public WorkEngineService()
    {
    }

    /**
     * Registers the service as "WorkEngineService" and starts it (once; later calls return the
     * running service).
     */
    public static synchronized WorkEngineService startService() throws Exception
    {
        if (registered == null) {
            WorkEngineService service = new WorkEngineService();
            service.create(new WritableDataObject());
            service.start();
            ServiceUtil.register(SERVICE_NAME, service);
            registered = service;
        }
        return registered;
    }

    // ---------------------------------------------------------------- Service

    public void create(DataObject serviceDefinition) throws Exception
    {
    }

    public void start() throws Exception
    {
        WorkFlowScheduler.setRunning(true);
        WorkFlowStore.ensureEmailWorkFlow();
        WorkFlowScheduler.reload();
        OUT.log(Level.INFO, "Workflow engine started");
    }

    public void stop() throws Exception
    {
        WorkFlowScheduler.setRunning(false);
        OUT.log(Level.INFO, "Workflow engine stopped");
    }

    public void destroy() throws Exception
    {
        ENGINES.clear();
        synchronized (WorkEngineService.class) {
            registered = null;
        }
    }

    // ---------------------------------------------------------------- engines and schedules

    /** The engine of that name (the same object on every call). */
    public WorkEngine getWorkEngine(String engineName)
    {
        return ENGINES.computeIfAbsent(engineName, WorkEngine::new);
    }

    /**
     * Runs the workflow at the times of the schedule (Schedule.SCHEDULE_NAME), with the
     * Task_Input rows of taskInput: writes the Scheduled_WorkFlow row and has the task scheduler
     * write its Scheduled_Task and Task_Input rows, inside the caller's transaction when there
     * is one.
     */
    public void scheduleWorkFlow(String scheduleName, String workFlowName, DataObject taskInput)
            throws DataAccessException
    {
        WorkFlowScheduler.schedule(scheduleName, workFlowName, taskInput);
    }

    /** With skip true, times missed while the server was down are skipped, not made up. */
    public void setScheduledWorkFlowSkipStatus(String scheduleName, String workFlowName, boolean skip)
            throws DataAccessException
    {
        WorkFlowScheduler.setSkipStatus(scheduleName, workFlowName, skip);
    }

    /** Stops running the workflow on the schedule; nothing happens when it is not scheduled there. */
    public void unscheduleWorkFlow(String scheduleName, String workFlowName) throws DataAccessException
    {
        WorkFlowScheduler.unschedule(scheduleName, workFlowName);
    }
}
