/*
 * Stand-in for the vendor workflow engine's task exception: a task (or a workflow run) that
 * failed.
 */
package com.adventnet.workengine.task;

public class TaskExecutionException extends Exception
{
    public TaskExecutionException(String message)
    {
        super(message);
    }

    public TaskExecutionException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
