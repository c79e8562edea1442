/*
 * Stand-in for the vendor framework's task-engine task: a class named in TaskEngine_Task.CLASS_NAME
 * that the scheduler creates (no-arg constructor) and runs at each time of its schedule.
 */
package com.adventnet.taskengine;

public interface Task
{
    /** Does the task's work for one scheduled time. */
    void executeTask(TaskContext taskContext) throws TaskExecutionException;

    /** Asks a running task to stop (called when the scheduler stops). */
    void stopTask() throws TaskExecutionException;
}
