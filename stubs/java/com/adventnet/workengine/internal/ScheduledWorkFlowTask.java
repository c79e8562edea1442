/*
 * Stand-in for the vendor workflow engine's scheduled-workflow task: the task scheduler runs it
 * (TaskEngine_Task "ScheduledWorkFlowTask") at the times of a schedule; it runs, one after the
 * other, each workflow of the schedule's Scheduled_WorkFlow rows with a fresh message. A failing
 * workflow does not keep the others from running; the task then reports the failures.
 */
package com.adventnet.workengine.internal;

import static com.adventnet.workengine.internal.WEConstants.*;

import com.adventnet.persistence.Row;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.adventnet.workengine.message.WorkFlowMessage;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ScheduledWorkFlowTask implements Task
{
    private static final Logger OUT = Logger.getLogger(ScheduledWorkFlowTask.class.getName());

    public ScheduledWorkFlowTask()
    {
    }

    public void executeTask(TaskContext taskContext) throws TaskExecutionException
    {
        if (!WorkFlowScheduler.isRunning()) {
            OUT.log(Level.FINE, "The workflow engine is stopped; schedule {0} not run", taskContext.getScheduleID());
            return;
        }
        long scheduleId = taskContext.getScheduleID();
        List<Row> rows;
        try {
            rows = WEStore.rows(SCHEDULED_WORKFLOW,
                    WEStore.eq(SCHEDULED_WORKFLOW, SCHEDULE_ID, Long.valueOf(scheduleId)));
        } catch (Exception e) {
            throw new TaskExecutionException("Cannot read the workflows of schedule " + scheduleId, e);
        }
        Exception failure = null;
        int failed = 0;
        for (Row r : rows) {
            Long w = WEStore.toLong(r.get(WORKFLOW_TEMPLATE_ID));
            String name = String.valueOf(w);
            try {
                Row template = WEStore.first(TEMPLATES, WEStore.eq(TEMPLATES, 1, w));
                if (template == null) {
                    continue;
                }
                name = (String) template.get(2);
                WorkFlowMessage message = new WorkFlowMessage();
                message.initialise(name, w, WorkFlowStore.variableTypes(w.longValue()));
                WorkFlowStore.execute(message);
            } catch (Exception e) {
                OUT.log(Level.SEVERE, "The scheduled run of the workflow " + name + " (schedule " + scheduleId
                        + ") failed", e);
                failed++;
                if (failure == null) {
                    failure = e;
                }
            }
        }
        if (failure != null) {
            throw new TaskExecutionException(failed + " workflow(s) of schedule " + scheduleId + " failed: "
                    + failure.getMessage(), failure);
        }
    }

    public void stopTask() throws TaskExecutionException
    {
    }
}
