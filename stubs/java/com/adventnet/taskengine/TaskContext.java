/*
 * Stand-in for the vendor framework's task context: what the scheduler hands a task for one run -
 * the schedule it runs for, the time it was due, and its Task_Input rows.
 */
package com.adventnet.taskengine;

import com.adventnet.persistence.DataObject;

public class TaskContext
{
    private final long scheduleId;
    private final long currentScheduleTime;
    private final DataObject taskInput;

    public TaskContext(long scheduleId, long currentScheduleTime, DataObject taskInput)
    {
        this.scheduleId = scheduleId;
        this.currentScheduleTime = currentScheduleTime;
        this.taskInput = taskInput;
    }

    /** Schedule.SCHEDULE_ID of the schedule this run belongs to. */
    public long getScheduleID() { return scheduleId; }

    /** The time (milliseconds since 1970) this run was due, not the time it started. */
    public long getCurrentScheduleTime() { return currentScheduleTime; }

    /** The Task_Input rows of the scheduled task (never null; may hold no rows). */
    public DataObject getTaskInput() { return taskInput; }
}
