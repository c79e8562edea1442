/*
 * Stand-in for the vendor framework's task scheduler ("Scheduler" bean): schedules a task
 * (TaskEngine_Task.TASK_NAME) on a schedule (Schedule.SCHEDULE_NAME) through the Scheduled_Task
 * and Task_Input rows. The implementation is com.adventnet.taskengine.internal.SchedulerBean.
 */
package com.adventnet.taskengine;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;

import java.util.List;

public interface Scheduler
{
    /**
     * Schedules the task on the schedule with the Task_Input rows of taskInput (rescheduling it
     * when it is already scheduled there). A Task_Input.SCHEDULE_TIME set in the input is taken
     * as the first run time.
     */
    void scheduleTask(String scheduleName, String taskName, DataObject taskInput) throws DataAccessException;

    /** Removes the task from the schedule; nothing happens when it is not scheduled there. */
    void unscheduleTask(String scheduleName, String taskName) throws DataAccessException;

    /** With skip true, run times missed (server down, a run overran) are skipped, not caught up. */
    void setScheduledTaskSkipStatus(String scheduleName, String taskName, boolean skip) throws DataAccessException;

    /**
     * One data object per Task_Input row of the scheduled task, each as read (update it through
     * Persistence.update); empty when the task is not scheduled there.
     */
    List getAllTaskInput(String scheduleName, String taskName) throws DataAccessException;
}
