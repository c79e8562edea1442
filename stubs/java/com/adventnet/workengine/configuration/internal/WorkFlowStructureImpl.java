/*
 * Stand-in for the vendor workflow engine's workflow structure: all stored rows of one workflow
 * template, read from the database by initWFFromDB and handed out in groups (see
 * internal.WorkFlowDefinition for what belongs to a workflow). The groups are the rows as read
 * (no pending operation); mergeAll puts them into one data object.
 */
package com.adventnet.workengine.configuration.internal;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.workengine.internal.WorkFlowDefinition;

public class WorkFlowStructureImpl
{
    private long workFlowTemplateID = -1;
    private WorkFlowDefinition definition;

    public WorkFlowStructureImpl()
    {
    }

    /** The workflow template (Templates / Workflow_Templates id) initWFFromDB reads. */
    public void setWorkFlowTemplateID(long workFlowTemplateID)
    {
        this.workFlowTemplateID = workFlowTemplateID;
        this.definition = null;
    }

    /** Reads every row of the workflow template; DataAccessException when it does not exist. */
    public void initWFFromDB() throws DataAccessException
    {
        definition = WorkFlowDefinition.load(workFlowTemplateID);
    }

    private WorkFlowDefinition definition()
    {
        if (definition == null) {
            throw new IllegalStateException("initWFFromDB was not called for the workflow template "
                    + workFlowTemplateID);
        }
        return definition;
    }

    /** Expressions, Bool_Composed_Expr, Bool_Num_Comp_Const and Bool_Num_Comp_Decimal rows. */
    public DataObject getBooleanExpObject()
    {
        return definition().getBooleanExpObject();
    }

    /** Expressions and Int_Const_Opr_Expr rows. */
    public DataObject getNumericExpObject()
    {
        return definition().getNumericExpObject();
    }

    /** Expressions and Str_Const_Opr_Expr rows. */
    public DataObject getStringExpObject()
    {
        return definition().getStringExpObject();
    }

    /**
     * Templates rows of the workflow and its tasks, Task_Templates, Email_To_Address and the
     * engine's task rows.
     */
    public DataObject getTaskTemplateObject()
    {
        return definition().getTaskObject();
    }

    /** Rules and Rules_To_Statements rows. */
    public DataObject getRuleObject()
    {
        return definition().getRuleObject();
    }

    /** Workflow_Statements and Statements rows. */
    public DataObject getStatementObject()
    {
        return definition().getStatementObject();
    }

    /** Every row read, in one writable data object. */
    public DataObject mergeAll() throws DataAccessException
    {
        WorkFlowDefinition d = definition();
        DataObject all = new WritableDataObject();
        all.append(d.getUnitObject());
        all.append(d.getTaskObject());
        all.append(d.getStatementObject());
        all.append(d.getRuleObject());
        all.append(d.getBooleanExpObject());
        all.append(d.getNumericExpObject());
        all.append(d.getStringExpObject());
        all.append(d.getVariableExpObject());
        return all;
    }
}
