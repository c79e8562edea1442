/*
 * Stand-in for the vendor workflow engine's workflow scheduling, built on the task scheduler: a
 * workflow scheduled on a schedule is a Scheduled_WorkFlow row (SCHEDULE_ID, WORKFLOW_TEMPLATE_ID,
 * SKIP_STATUS) plus the scheduler's Scheduled_Task and Task_Input rows of the engine's own
 * TaskEngine_Task "ScheduledWorkFlowTask" on that schedule. At each time of the schedule the task
 * scheduler runs ScheduledWorkFlowTask, which runs every workflow of the schedule's
 * Scheduled_WorkFlow rows. The scheduler keeps the times (also across restarts) and the skip
 * status; calls made inside a caller's transaction write through it.
 */
package com.adventnet.workengine.internal;

import static com.adventnet.workengine.internal.WEConstants.*;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.taskengine.Scheduler;
import com.adventnet.taskengine.internal.SchedulerBean;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class WorkFlowScheduler
{
    private static final Logger OUT = Logger.getLogger(WorkFlowScheduler.class.getName());
    private static volatile boolean running = true;

    private WorkFlowScheduler() { }

    /** The task scheduler (all its instances share one engine). */
    static Scheduler scheduler()
    {
        return new SchedulerBean();
    }

    /** Whether scheduled runs run (false after WorkEngineService.stop). */
    public static boolean isRunning() { return running; }

    public static void setRunning(boolean run) { running = run; }

    private static Row schedule(String scheduleName) throws DataAccessException
    {
        return WEStore.first(SCHEDULE, WEStore.eq(SCHEDULE, 2, scheduleName));
    }

    private static Long scheduleId(Row schedule)
    {
        return WEStore.toLong(schedule.get(SCHEDULE_ID));
    }

    private static Criteria scheduled(Long scheduleId, Long workFlowId)
    {
        Criteria c = WEStore.eq(SCHEDULED_WORKFLOW, SCHEDULE_ID, scheduleId);
        return workFlowId == null ? c : c.and(WEStore.eq(SCHEDULED_WORKFLOW, WORKFLOW_TEMPLATE_ID, workFlowId));
    }

    /** Makes sure the TaskEngine_Task row of ScheduledWorkFlowTask exists. */
    public static void ensureRunnerTask() throws DataAccessException
    {
        Row task = WEStore.first(TASKENGINE_TASK,
                WEStore.eq(TASKENGINE_TASK, "TASK_NAME", SCHEDULED_WORKFLOW_TASK));
        if (task != null) {
            if (!SCHEDULED_WORKFLOW_TASK_CLASS.equals(task.get("CLASS_NAME"))) {
                WEStore.update(TASKENGINE_TASK, "CLASS_NAME", SCHEDULED_WORKFLOW_TASK_CLASS,
                        WEStore.eq(TASKENGINE_TASK, "TASK_NAME", SCHEDULED_WORKFLOW_TASK));
            }
            return;
        }
        DataObject dobj = new WritableDataObject();
        Row row = new Row(TASKENGINE_TASK);
        row.set("TASK_NAME", SCHEDULED_WORKFLOW_TASK);
        row.set("CLASS_NAME", SCHEDULED_WORKFLOW_TASK_CLASS);
        dobj.addRow(row);
        WEStore.add(dobj);
    }

    /** Runs the workflow at the times of the schedule (WorkEngineService.scheduleWorkFlow). */
    public static void schedule(String scheduleName, String workFlowName, DataObject taskInput)
            throws DataAccessException
    {
        Row schedule = schedule(scheduleName);
        if (schedule == null) {
            throw new DataAccessException("No schedule named " + scheduleName);
        }
        Long sid = scheduleId(schedule);
        Long w = WorkFlowStore.requireWorkFlow(workFlowName);
        ensureRunnerTask();
        if (WEStore.first(SCHEDULED_WORKFLOW, scheduled(sid, w)) == null) {
            DataObject dobj = new WritableDataObject();
            Row row = new Row(SCHEDULED_WORKFLOW);
            row.set(SCHEDULE_ID, sid);
            row.set(WORKFLOW_TEMPLATE_ID, w);
            dobj.addRow(row);
            WEStore.add(dobj);
        }
        scheduler().scheduleTask(scheduleName, SCHEDULED_WORKFLOW_TASK, taskInput);
        OUT.log(Level.FINE, "Scheduled the workflow {0} on {1}", new Object[] {workFlowName, scheduleName});
    }

    /** With skip true, times of the schedule missed while the server was down are not made up. */
    public static void setSkipStatus(String scheduleName, String workFlowName, boolean skip) throws DataAccessException
    {
        Row schedule = schedule(scheduleName);
        Long w = WorkFlowStore.findWorkFlow(workFlowName);
        if (schedule == null || w == null
                || WEStore.first(SCHEDULED_WORKFLOW, scheduled(scheduleId(schedule), w)) == null) {
            throw new DataAccessException("The workflow " + workFlowName + " is not scheduled on " + scheduleName);
        }
        if (new Row(SCHEDULED_WORKFLOW).getColumns().contains(SKIP_STATUS)) {
            WEStore.update(SCHEDULED_WORKFLOW, SKIP_STATUS, Boolean.valueOf(skip),
                    scheduled(scheduleId(schedule), w));
        }
        scheduler().setScheduledTaskSkipStatus(scheduleName, SCHEDULED_WORKFLOW_TASK, skip);
    }

    /**
     * Stops running the workflow at the times of the schedule; the schedule's task goes when no
     * workflow is left on it. Nothing happens when the workflow is not scheduled there.
     */
    public static void unschedule(String scheduleName, String workFlowName) throws DataAccessException
    {
        Row schedule = schedule(scheduleName);
        Long w = WorkFlowStore.findWorkFlow(workFlowName);
        if (schedule == null || w == null) {
            OUT.log(Level.FINE, "unscheduleWorkFlow: no schedule {0} or no workflow {1}",
                    new Object[] {scheduleName, workFlowName});
            return;
        }
        Long sid = scheduleId(schedule);
        WEStore.delete(SCHEDULED_WORKFLOW, scheduled(sid, w));
        if (WEStore.first(SCHEDULED_WORKFLOW, scheduled(sid, null)) == null) {
            scheduler().unscheduleTask(scheduleName, SCHEDULED_WORKFLOW_TASK);
        }
        OUT.log(Level.FINE, "Unscheduled the workflow {0} from {1}", new Object[] {workFlowName, scheduleName});
    }

    /** Unschedules the workflow from every schedule it runs on. */
    public static void unscheduleAll(Long workFlowId) throws DataAccessException
    {
        List<Row> rows = WEStore.rows(SCHEDULED_WORKFLOW,
                WEStore.eq(SCHEDULED_WORKFLOW, WORKFLOW_TEMPLATE_ID, workFlowId));
        for (Row r : rows) {
            Long sid = WEStore.toLong(r.get(SCHEDULE_ID));
            WEStore.delete(SCHEDULED_WORKFLOW, scheduled(sid, workFlowId));
            Row schedule = WEStore.first(SCHEDULE, WEStore.eq(SCHEDULE, SCHEDULE_ID, sid));
            if (schedule != null && WEStore.first(SCHEDULED_WORKFLOW, scheduled(sid, null)) == null) {
                scheduler().unscheduleTask((String) schedule.get(2), SCHEDULED_WORKFLOW_TASK);
            }
        }
    }

    /**
     * At start: drops Scheduled_WorkFlow rows whose schedule is gone and puts back the scheduled
     * task of a schedule that has workflows but lost it (the task scheduler itself re-arms the
     * Scheduled_Task rows it holds).
     */
    public static void reload() throws DataAccessException
    {
        ensureRunnerTask();
        List<Row> rows = WEStore.rows(WEStore.persistence().get(SCHEDULED_WORKFLOW, (Criteria) null),
                SCHEDULED_WORKFLOW);
        int kept = 0;
        for (Row r : rows) {
            Long sid = WEStore.toLong(r.get(SCHEDULE_ID));
            Row schedule = WEStore.first(SCHEDULE, WEStore.eq(SCHEDULE, SCHEDULE_ID, sid));
            if (schedule == null) {
                WEStore.delete(SCHEDULED_WORKFLOW, scheduled(sid, null));
                continue;
            }
            String name = (String) schedule.get(2);
            Scheduler s = scheduler();
            if (s.getAllTaskInput(name, SCHEDULED_WORKFLOW_TASK).isEmpty()) {
                s.scheduleTask(name, SCHEDULED_WORKFLOW_TASK, null);
                Object skip = r.getColumns().contains(SKIP_STATUS) ? r.get(SKIP_STATUS) : null;
                if (skip != null && (Boolean.TRUE.equals(skip) || "true".equalsIgnoreCase(String.valueOf(skip))
                        || "1".equals(String.valueOf(skip)))) {
                    s.setScheduledTaskSkipStatus(name, SCHEDULED_WORKFLOW_TASK, true);
                }
                OUT.log(Level.INFO, "Scheduled the workflows of {0} again", name);
            }
            kept++;
        }
        OUT.log(Level.INFO, "{0} scheduled workflow(s) in place", kept);
    }
}
