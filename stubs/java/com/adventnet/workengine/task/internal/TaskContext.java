/*
 * Stand-in for the vendor workflow engine's task context: what a task of a running workflow is
 * handed - the workflow's message (shared, so variables a task sets are seen by the tasks and
 * rules after it) and the message's template variables.
 */
package com.adventnet.workengine.task.internal;

import com.adventnet.workengine.message.WorkFlowMessage;

public class TaskContext
{
    private final WorkFlowMessage message;

    /** Made by the engine for each task it runs. */
    public TaskContext(WorkFlowMessage message)
    {
        this.message = message;
    }

    /** The running workflow's message itself (not a copy). */
    public WorkFlowMessage getMessage()
    {
        return message;
    }

    /** The current value of a template variable of the running workflow, or null when unset. */
    public Object getWorkFlowTemplateVariable(String variableName)
    {
        return message.getWorkFlowTemplateVariable(variableName);
    }
}
