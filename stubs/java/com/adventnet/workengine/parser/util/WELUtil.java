/*
 * Stand-in for the vendor workflow engine's template-writing helpers: the Template_Data type
 * names, the relational operator symbols, and the writing and deleting of the tasks, expressions
 * and workflows of a workflow template. Every write goes through Persistence and so joins the
 * caller's transaction. (Table layouts: see internal.WorkFlowStore and internal.ExpressionStore.)
 */
package com.adventnet.workengine.parser.util;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.workengine.internal.ExpressionParser;
import com.adventnet.workengine.internal.ExpressionStore;
import com.adventnet.workengine.internal.WEConstants;
import com.adventnet.workengine.internal.WEStore;
import com.adventnet.workengine.internal.WorkFlowStore;

import java.util.List;
import java.util.Map;

public class WELUtil
{
    /** Template_Data types: Integer, String, Long and BigDecimal values. */
    public static final String INTEGER = WEConstants.TYPE_INTEGER;
    public static final String STRING = WEConstants.TYPE_STRING;
    public static final String BIGINT = WEConstants.TYPE_BIGINT;
    public static final String DECIMAL = WEConstants.TYPE_DECIMAL;

    private WELUtil()
    {
    }

    /**
     * The symbol of a stored relational operator code: 10 "==", 11 "<", 12 ">", 13 "<=",
     * 14 ">=", 15 "!="; IllegalArgumentException for another code.
     */
    public static String getRelationalOperatorString(int operatorCode)
    {
        return ExpressionParser.relationalSymbol(operatorCode);
    }

    /**
     * Adds to the workflow a task that sets the template variable to the value of an expression
     * named expressionName, written as valueText ("quoted text" a string, 12 an integer, a name
     * another variable's value). Returns the task's id (a Workflow_Unit id).
     */
    public static Long addUpdateTemplateVariable(Long workFlowTemplateID, String taskName, String variableName,
                                                 String expressionName, String valueText, Map variableMap,
                                                 Map objectMap)
            throws DataAccessException
    {
        if (variableName == null) {
            throw new DataAccessException("The task " + taskName + " names no template variable");
        }
        DataObject dobj = new WritableDataObject();
        Object task = WorkFlowStore.newTask(dobj, workFlowTemplateID, taskName, WEConstants.DESC_UPDATE_TASK);
        Object expr = ExpressionStore.addValue(dobj, expressionName, valueText);
        Row row = new Row(WEConstants.UPDATE_VAR_TASK);
        row.set(WEConstants.TASK_TEMPLATE_ID, task);
        row.set(WEConstants.VARIABLE_NAME, variableName);
        row.set(WEConstants.EXPRESSION_ID, expr);
        dobj.addRow(row);
        WEStore.add(dobj);
        return WorkFlowStore.unitId(dobj);
    }

    /**
     * Adds to the workflow a task run by the class (implementing workengine.task.Task). Returns
     * the task's id.
     */
    public static Long addExternalTask(Long workFlowTemplateID, String taskName, String className)
            throws DataAccessException
    {
        if (className == null || className.trim().length() == 0) {
            throw new DataAccessException("The task " + taskName + " names no class");
        }
        DataObject dobj = new WritableDataObject();
        Object task = WorkFlowStore.newTask(dobj, workFlowTemplateID, taskName, WEConstants.DESC_EXTERNAL_TASK);
        Row row = new Row(WEConstants.EXTERNAL_TASK);
        row.set(WEConstants.TASK_TEMPLATE_ID, task);
        row.set(WEConstants.CLASS_NAME, className.trim());
        dobj.addRow(row);
        WEStore.add(dobj);
        return WorkFlowStore.unitId(dobj);
    }

    /**
     * Adds to the workflow a task that sends a mail. from, subject and message are expression
     * texts ("quoted text", or the name of a template variable such as mailMessage), stored as
     * the expressions "<task>_from", "<task>_subject" and "<task>_message"; each to-address (an
     * expression text too, normally quoted) becomes an Email_To_Address row and the string
     * expression "<task>_toaddress_<k>" (k from 0), each CC address an Email_CC_Address row.
     * Returns the task's id.
     */
    public static Long addSendMailTask(Long workFlowTemplateID, String taskName, String fromText, String subjectText,
                                       String messageText, List toAddressList, List ccAddressList, Map variableMap,
                                       Map objectMap) throws DataAccessException
    {
        DataObject dobj = new WritableDataObject();
        Object task = WorkFlowStore.newTask(dobj, workFlowTemplateID, taskName, WEConstants.DESC_MAIL_TASK);
        Row row = new Row(WEConstants.EMAIL_TASK_TEMPLATE);
        row.set(WEConstants.TASK_TEMPLATE_ID, task);
        if (fromText != null) {
            row.set(WEConstants.FROM_EXPR_ID, ExpressionStore.addValue(dobj, taskName + "_from", fromText));
        }
        if (subjectText != null) {
            row.set(WEConstants.SUBJECT_EXPR_ID, ExpressionStore.addValue(dobj, taskName + "_subject", subjectText));
        }
        if (messageText != null) {
            row.set(WEConstants.MESSAGE_EXPR_ID, ExpressionStore.addValue(dobj, taskName + "_message", messageText));
        }
        dobj.addRow(row);
        WorkFlowStore.addToAddresses(dobj, task, taskName, toAddressList);
        WorkFlowStore.addCcAddresses(dobj, task, ccAddressList);
        WEStore.add(dobj);
        return WorkFlowStore.unitId(dobj);
    }

    /**
     * Changes a send-mail task: each of from, subject and message that is not null replaces the
     * old expression; a to-address list or a CC list that is not null replaces the old
     * addresses. DataAccessException when there is no send-mail task of that name.
     */
    public static void updateSendMailTask(String taskName, String fromText, String subjectText, String messageText,
                                          List toAddressList, List ccAddressList, Map variableMap, Map objectMap)
            throws DataAccessException
    {
        List<Row> tasks = WorkFlowStore.findTasks(taskName);
        if (tasks.isEmpty()) {
            throw new DataAccessException("No task named " + taskName);
        }
        for (Row tt : tasks) {
            Long task = WEStore.toLong(tt.get(1));
            Row mail = WEStore.first(WEConstants.EMAIL_TASK_TEMPLATE,
                    WEStore.eq(WEConstants.EMAIL_TASK_TEMPLATE, WEConstants.TASK_TEMPLATE_ID, task));
            if (mail == null) {
                throw new DataAccessException("The task " + taskName + " does not send mail");
            }
            replaceExpression(task, mail, WEConstants.FROM_EXPR_ID, taskName + "_from", fromText);
            replaceExpression(task, mail, WEConstants.SUBJECT_EXPR_ID, taskName + "_subject", subjectText);
            replaceExpression(task, mail, WEConstants.MESSAGE_EXPR_ID, taskName + "_message", messageText);
            if (toAddressList != null) {
                WorkFlowStore.deleteToAddresses(task, taskName);
                DataObject dobj = new WritableDataObject();
                WorkFlowStore.addToAddresses(dobj, task, taskName, toAddressList);
                if (!dobj.isEmpty()) {
                    WEStore.add(dobj);
                }
            }
            if (ccAddressList != null) {
                WEStore.delete(WEConstants.EMAIL_CC_ADDRESS,
                        WEStore.eq(WEConstants.EMAIL_CC_ADDRESS, WEConstants.TASK_TEMPLATE_ID, task));
                DataObject dobj = new WritableDataObject();
                WorkFlowStore.addCcAddresses(dobj, task, ccAddressList);
                if (!dobj.isEmpty()) {
                    WEStore.add(dobj);
                }
            }
        }
    }

    private static void replaceExpression(Long task, Row mail, String column, String name, String text)
            throws DataAccessException
    {
        if (text == null) {
            return;
        }
        Long old = WEStore.toLong(mail.get(column));
        DataObject dobj = new WritableDataObject();
        ExpressionStore.addValue(dobj, name, text);
        WEStore.add(dobj);
        Long id = WEStore.toLong(dobj.getFirstRow(WEConstants.EXPRESSIONS).get(1));
        WEStore.update(WEConstants.EMAIL_TASK_TEMPLATE, column, id,
                WEStore.eq(WEConstants.EMAIL_TASK_TEMPLATE, WEConstants.TASK_TEMPLATE_ID, task));
        ExpressionStore.deleteRecursively(old);
    }

    /**
     * Deletes the task template of that name (all of them, should several workflows have one):
     * the statements running it are taken out of their chains (what pointed at one points at the
     * statement after it; a rule left with nothing to run goes), then its rows. With
     * deleteExpressions the expressions it used go too. False when there is no such task.
     */
    public static boolean deleteTask(String taskName, boolean deleteExpressions) throws DataAccessException
    {
        return WorkFlowStore.deleteTask(taskName, deleteExpressions);
    }

    /**
     * Deletes the expression, the operands of a composed expression (recursively), and the rules
     * (Rules_To_Statements rows) that test it.
     */
    public static void deleteExpressionRecursively(Long expressionID) throws DataAccessException
    {
        ExpressionStore.deleteRecursively(expressionID);
    }

    /**
     * Deletes the named workflow with everything it holds: its schedules, rules, statements,
     * tasks, expressions, variables and template, and the rows of other tables that refer to the
     * template (such as its AlarmProfile row). DataAccessException when there is no such workflow.
     */
    public static void deleteWorkflow(String workFlowName) throws DataAccessException
    {
        WorkFlowStore.deleteWorkFlow(workFlowName);
    }
}
