/*
 * Stand-in for the vendor workflow engine's task contract: a class named by an external task of
 * a workflow (External_Task.CLASS_NAME). The engine creates it with its no-argument constructor
 * and runs it with a context that shares the running workflow's message.
 */
package com.adventnet.workengine.task;

import com.adventnet.workengine.task.internal.TaskContext;

public interface Task
{
    /** Does the task's work; an exception stops the workflow run. */
    void executeTask(TaskContext taskContext) throws TaskExecutionException;

    /** Asks a running task to stop. */
    void stopTask() throws TaskExecutionException;
}
