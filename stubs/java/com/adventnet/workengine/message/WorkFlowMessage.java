/*
 * Stand-in for the vendor workflow engine's message: what one run of a workflow works on - the
 * workflow it is for (set by WorkEngine.initWorkFlowMessage), the values of the workflow's
 * template variables, and "user views" (data objects handed to the run, such as the
 * Email_Task_Input rows of a mail). A value given to a declared template variable is converted to
 * the variable's Template_Data type (INTEGER -> Integer, BIGINT -> Long, DECIMAL -> BigDecimal,
 * STRING -> String).
 */
package com.adventnet.workengine.message;

import com.adventnet.persistence.DataObject;
import com.adventnet.workengine.internal.VariableTypes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class WorkFlowMessage implements java.io.Serializable
{
    private String workFlowName;
    private Long workFlowTemplateID;
    private final Map<String, String> variableTypes = new LinkedHashMap<String, String>();
    private final Map<String, Object> variables = new LinkedHashMap<String, Object>();
    private final List<DataObject> userViews = new ArrayList<DataObject>();

    public WorkFlowMessage()
    {
    }

    /** The name of the workflow the message was initialised for (null before). */
    public synchronized String getWorkFlowName()
    {
        return workFlowName;
    }

    /** The id of the workflow template the message was initialised for (null before). */
    public synchronized Long getWorkFlowTemplateID()
    {
        return workFlowTemplateID;
    }

    /**
     * Sets a template variable; a declared variable gets the value converted to its type
     * (IllegalArgumentException when it cannot be).
     */
    public synchronized void setWorkFlowTemplateVariable(String variableName, Object value)
    {
        variables.put(variableName, VariableTypes.convert(value, variableTypes.get(variableName)));
    }

    /** The value of a template variable, or null when it is not set. */
    public synchronized Object getWorkFlowTemplateVariable(String variableName)
    {
        return variables.get(variableName);
    }

    /** Hands a data object to the run (the send-mail task of "EMailTask" reads its mail from it). */
    public synchronized void addUserView(DataObject userView)
    {
        if (userView != null) {
            userViews.add(userView);
        }
    }

    /** The data objects handed to the run, in the order they were added. */
    public synchronized List<DataObject> getUserViews()
    {
        return Collections.unmodifiableList(new ArrayList<DataObject>(userViews));
    }

    /**
     * Binds the message to a workflow (used by WorkEngine.initWorkFlowMessage): the name, the
     * template id and the type of each template variable. Values set before are kept, converted
     * to their variable's type.
     */
    public synchronized void initialise(String name, Long templateID, Map<String, String> types)
    {
        this.workFlowName = name;
        this.workFlowTemplateID = templateID;
        variableTypes.clear();
        if (types != null) {
            variableTypes.putAll(types);
        }
        for (Map.Entry<String, Object> e : variables.entrySet()) {
            e.setValue(VariableTypes.convert(e.getValue(), variableTypes.get(e.getKey())));
        }
    }

    @Override
    public synchronized String toString()
    {
        return "WorkFlowMessage[" + workFlowName + " " + variables + "]";
    }
}
