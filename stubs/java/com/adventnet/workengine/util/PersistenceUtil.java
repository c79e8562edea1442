/*
 * Stand-in for the vendor workflow engine's persistence helpers: the id of a workflow template by
 * its name.
 */
package com.adventnet.workengine.util;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.workengine.internal.WorkFlowStore;

public class PersistenceUtil
{
    private PersistenceUtil()
    {
    }

    /**
     * The id of the workflow template named name (the Templates row of a Workflow_Templates
     * row); DataAccessException when there is none.
     */
    public static long getIDByNameForWFTemplate(String name) throws DataAccessException
    {
        return WorkFlowStore.requireWorkFlow(name);
    }
}
