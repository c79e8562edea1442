/*
 * Stand-in for the vendor workflow engine: binds a message to a stored workflow and runs the
 * workflow on it (see internal.WorkFlowRunner for how a stored workflow runs). Obtained from
 * WorkEngineService.getWorkEngine; every engine runs the workflows of the one database.
 */
package com.adventnet.workengine;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.workengine.internal.WorkFlowStore;
import com.adventnet.workengine.message.WorkFlowMessage;
import com.adventnet.workengine.task.TaskExecutionException;

public class WorkEngine
{
    private final String name;

    /** Made by WorkEngineService.getWorkEngine. */
    public WorkEngine(String name)
    {
        this.name = name;
    }

    /**
     * Binds the message to the named workflow: its template and the types of its template
     * variables (values already set on the message are kept, converted to those types).
     * DataAccessException when there is no such workflow.
     */
    public void initWorkFlowMessage(String workFlowName, WorkFlowMessage message) throws DataAccessException
    {
        WorkFlowStore.initialise(workFlowName, message);
    }

    /**
     * Runs the workflow the message is bound to, in the calling thread, on the message's
     * variables (those set before the run are kept). A failing task ends the run with a
     * TaskExecutionException.
     */
    public void executeWorkFlow(WorkFlowMessage message) throws DataAccessException, TaskExecutionException
    {
        WorkFlowStore.execute(message);
    }

    @Override
    public String toString()
    {
        return "WorkEngine[" + name + "]";
    }
}
