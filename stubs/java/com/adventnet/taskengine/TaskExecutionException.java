/*
 * Stand-in for the vendor framework's task-engine exception: a task run that failed.
 */
package com.adventnet.taskengine;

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
