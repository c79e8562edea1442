/*
 * Part of the stand-in for the vendor web framework's scheduled reports: the task-engine task
 * (TaskEngine_Task "ScheduledReportTask") that the task scheduler runs at the times of every
 * scheduled report's schedule. It finds the report of the schedule, keeps the runs that belong to
 * it (a periodic report past its end date is unscheduled instead; a monthly report on a daily
 * schedule runs only on its date, or on the month's last day when the month is shorter), renders
 * and mails the report (ScheduledReportRunner), and unschedules a report that runs once.
 */
package com.adventnet.client.components.schedule;

import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;

import java.util.Calendar;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ScheduledReportTask implements Task
{
    private static final Logger LOGGER = Logger.getLogger(ScheduledReportTask.class.getName());

    /** A run this late after a periodic report's end date still belongs to it. */
    private static final long END_SLACK_MS = 60000L;

    public ScheduledReportTask()
    {
    }

    public void executeTask(TaskContext taskContext) throws TaskExecutionException
    {
        String name = null;
        try {
            Object[] report = ScheduledReportAPI.reportOfSchedule(taskContext.getScheduleID());
            if (report == null) {
                LOGGER.log(Level.WARNING, "No scheduled report for schedule {0}", taskContext.getScheduleID());
                return;
            }
            name = (String) report[0];
            ScheduledReportDetails details = (ScheduledReportDetails) report[1];
            long due = taskContext.getCurrentScheduleTime();
            if (!isDue(details, due)) {
                if (isPastEnd(details, due)) {
                    LOGGER.log(Level.INFO, "Scheduled report {0} is past its end; unscheduled", name);
                    ScheduledReportAPI.unschedule(name);
                }
                return;
            }
            ScheduledReportRunner.run(name, details, due);
            if (details.isOnce()) {
                ScheduledReportAPI.unschedule(name);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Scheduled report " + (name == null ? "of schedule " + taskContext.getScheduleID() : name)
                    + " failed", e);
            throw new TaskExecutionException("Scheduled report " + name + " failed: " + e.getMessage(), e);
        }
    }

    public void stopTask() throws TaskExecutionException
    {
    }

    /** Whether the report runs at this time of its schedule. */
    static boolean isDue(ScheduledReportDetails d, long due)
    {
        if (isPastEnd(d, due)) {
            return false;
        }
        if ("CALENDAR".equalsIgnoreCase(d.getTypeOfSchedule()) && "monthly".equalsIgnoreCase(d.getRepeatFrequency())
                && d.getDateOfMonth() > 0) {
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(due);
            int date = Math.min(d.getDateOfMonth(), cal.getActualMaximum(Calendar.DAY_OF_MONTH));
            return cal.get(Calendar.DAY_OF_MONTH) == date;
        }
        return true;
    }

    private static boolean isPastEnd(ScheduledReportDetails d, long due)
    {
        return "PERIODIC".equalsIgnoreCase(d.getTypeOfSchedule()) && d.getEndDate() != null
                && due > d.getEndDate().getTime() + END_SLACK_MS;
    }
}
