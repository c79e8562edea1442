/*
 * Stand-in for the vendor workflow engine's template storage: finding workflows and tasks by name,
 * writing task templates, deleting tasks and whole workflows, and the built-in "EMailTask"
 * workflow. All writes go through Persistence and so join the caller's transaction.
 *
 * A task template T of workflow W is a Workflow_Unit row T, Templates (T, name, description),
 * Task_Templates (T, W) and one row of the engine's task tables:
 *   Update_Var_Task (T, VARIABLE_NAME, EXPRESSION_ID)     set a template variable
 *   External_Task (T, CLASS_NAME)                         run a workengine.task.Task class
 *   Email_Task_Template (T, FROM_EXPR_ID, SUBJECT_EXPR_ID, MESSAGE_EXPR_ID) with Email_To_Address
 *   (T, address) and Email_CC_Address (T, address) rows   send a mail
 * A workflow is linked to its tasks and rule sets by Workflow_Statements rows (W, statement,
 * unit, next statement).
 */
package com.adventnet.workengine.internal;

import static com.adventnet.workengine.internal.WEConstants.*;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.workengine.message.WorkFlowMessage;
import com.adventnet.workengine.task.TaskExecutionException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class WorkFlowStore
{
    private static final Logger OUT = Logger.getLogger(WorkFlowStore.class.getName());
    private static final Object BUILT_IN_LOCK = new Object();

    private WorkFlowStore() { }

    // ---------------------------------------------------------------- finding

    /** The id of the workflow template of that name, or null. */
    public static Long findWorkFlow(String name) throws DataAccessException
    {
        if (name == null) {
            return null;
        }
        List<Row> named = WEStore.rows(TEMPLATES, WEStore.eq(TEMPLATES, 2, name));
        Long found = null;
        for (Row r : named) {
            Long id = WEStore.toLong(r.get(1));
            if (WEStore.first(WORKFLOW_TEMPLATES, WEStore.eq(WORKFLOW_TEMPLATES, 1, id)) == null) {
                continue;
            }
            if (name.equals(r.get(2))) {
                return id;
            }
            if (found == null) {
                found = id;
            }
        }
        return found;
    }

    /** The id of the workflow template of that name; DataAccessException when there is none. */
    public static long requireWorkFlow(String name) throws DataAccessException
    {
        Long id = findWorkFlow(name);
        if (id == null && EMAIL_WORKFLOW.equals(name)) {
            id = ensureEmailWorkFlow();
        }
        if (id == null) {
            throw new DataAccessException("No workflow named " + name);
        }
        return id.longValue();
    }

    /** The Task_Templates rows (1 task, 2 workflow) of the task templates of that name. */
    public static List<Row> findTasks(String taskName) throws DataAccessException
    {
        List<Row> out = new ArrayList<Row>();
        List<Object> ids = WEStore.values(WEStore.rows(TEMPLATES, WEStore.eq(TEMPLATES, 2, taskName)), 1);
        for (Row tt : WEStore.rows(TASK_TEMPLATES, WEStore.in(TASK_TEMPLATES, 1, ids))) {
            Long task = WEStore.toLong(tt.get(1));
            if (!task.equals(WEStore.toLong(tt.get(2)))) {
                out.add(tt);
            }
        }
        return out;
    }

    /** Template_Data types of the workflow's variables. */
    public static Map<String, String> variableTypes(long workFlowId) throws DataAccessException
    {
        Map<String, String> out = new LinkedHashMap<String, String>();
        for (Row r : WEStore.rows(TEMPLATE_DATA, WEStore.eq(TEMPLATE_DATA, 1, Long.valueOf(workFlowId)))) {
            out.put((String) r.get(2), (String) r.get(3));
        }
        return out;
    }

    // ---------------------------------------------------------------- running

    /** Binds the message to the named workflow (WorkEngine.initWorkFlowMessage). */
    public static void initialise(String workFlowName, WorkFlowMessage message) throws DataAccessException
    {
        long id = requireWorkFlow(workFlowName);
        message.initialise(workFlowName, Long.valueOf(id), variableTypes(id));
    }

    /** Runs the workflow the message was bound to (WorkEngine.executeWorkFlow). */
    public static void execute(WorkFlowMessage message) throws DataAccessException, TaskExecutionException
    {
        Long id = message.getWorkFlowTemplateID();
        if (id == null) {
            throw new TaskExecutionException("The message was not initialised for a workflow (initWorkFlowMessage)");
        }
        WorkFlowRunner.run(WorkFlowDefinition.load(id.longValue()), message);
    }

    // ---------------------------------------------------------------- writing tasks

    /**
     * Adds the Workflow_Unit, Templates and Task_Templates rows of a new task of the workflow to
     * the data object and returns the task's id placeholder. DataAccessException when the
     * workflow does not exist or a template of that name does.
     */
    public static Object newTask(DataObject dobj, Long workFlowId, String taskName, String description)
            throws DataAccessException
    {
        if (taskName == null || taskName.trim().length() == 0) {
            throw new DataAccessException("A task needs a name");
        }
        if (workFlowId == null
                || WEStore.first(WORKFLOW_TEMPLATES, WEStore.eq(WORKFLOW_TEMPLATES, 1, workFlowId)) == null) {
            throw new DataAccessException("No workflow template with id " + workFlowId + " for the task " + taskName);
        }
        if (WEStore.first(TEMPLATES, WEStore.eq(TEMPLATES, 2, taskName)) != null) {
            throw new DataAccessException("A template named " + taskName + " already exists");
        }
        Row unit = new Row(WORKFLOW_UNIT);
        dobj.addRow(unit);
        Object id = unit.get(1);
        Row template = new Row(TEMPLATES);
        template.set(1, id);
        template.set(2, taskName);
        template.set(3, description);
        dobj.addRow(template);
        Row taskTemplate = new Row(TASK_TEMPLATES);
        taskTemplate.set(1, id);
        taskTemplate.set(2, workFlowId);
        dobj.addRow(taskTemplate);
        return id;
    }

    /** The generated id of the first Workflow_Unit row of a data object just added. */
    public static Long unitId(DataObject added) throws DataAccessException
    {
        return WEStore.toLong(added.getFirstRow(WORKFLOW_UNIT).get(1));
    }

    /** The text of an address given as an expression text: a quoted constant without its quotes. */
    public static String addressText(Object text)
    {
        if (text == null) {
            return null;
        }
        String t = String.valueOf(text).trim();
        if (t.length() >= 2 && t.startsWith("\"") && t.endsWith("\"")) {
            t = t.substring(1, t.length() - 1).trim();
        }
        return t.length() == 0 ? null : t;
    }

    /**
     * Adds the Email_To_Address rows of the addresses (duplicates and blanks skipped) with their
     * string expressions "<task>_toaddress_<k>".
     */
    public static void addToAddresses(DataObject dobj, Object taskId, String taskName, List toTexts)
            throws DataAccessException
    {
        if (toTexts == null) {
            return;
        }
        Set<String> seen = new LinkedHashSet<String>();
        for (Object o : toTexts) {
            String address = addressText(o);
            if (address == null || !seen.add(address)) {
                continue;
            }
            Row row = new Row(EMAIL_TO_ADDRESS);
            row.set(1, taskId);
            row.set(2, address);
            dobj.addRow(row);
            ExpressionStore.addString(dobj, taskName + TO_ADDRESS_SUFFIX + (seen.size() - 1), address);
        }
    }

    /** Adds the Email_CC_Address rows of the addresses (duplicates and blanks skipped). */
    public static void addCcAddresses(DataObject dobj, Object taskId, List ccTexts) throws DataAccessException
    {
        if (ccTexts == null) {
            return;
        }
        Set<String> seen = new LinkedHashSet<String>();
        for (Object o : ccTexts) {
            String address = addressText(o);
            if (address == null || !seen.add(address)) {
                continue;
            }
            Row row = new Row(EMAIL_CC_ADDRESS);
            row.set(TASK_TEMPLATE_ID, taskId);
            row.set(CC_ADDRESS_COLUMN, address);
            dobj.addRow(row);
        }
    }

    /** Deletes the Email_To_Address rows of a send-mail task and their "<task>_toaddress_<k>" expressions. */
    public static void deleteToAddresses(Long taskId, String taskName) throws DataAccessException
    {
        int n = WEStore.rows(EMAIL_TO_ADDRESS, WEStore.eq(EMAIL_TO_ADDRESS, 1, taskId)).size();
        WEStore.delete(EMAIL_TO_ADDRESS, WEStore.eq(EMAIL_TO_ADDRESS, 1, taskId));
        List<Object> names = new ArrayList<Object>();
        for (int k = 0; k < n; k++) {
            names.add(taskName + TO_ADDRESS_SUFFIX + k);
        }
        for (Object id : WEStore.values(WEStore.rows(EXPRESSIONS, WEStore.in(EXPRESSIONS, 2, names)), 1)) {
            ExpressionStore.deleteRecursively(WEStore.toLong(id));
        }
    }

    // ---------------------------------------------------------------- deleting

    /**
     * Deletes every task template of that name (WELUtil.deleteTask). The statements that ran the
     * task are taken out of their chains: what pointed at such a statement (the statement before
     * it, or a rule) points at the statement after it; a rule left with nothing to run is
     * deleted with its expression. With deleteExpressions the expressions the task used go too. False when there is
     * no such task.
     */
    public static boolean deleteTask(String taskName, boolean deleteExpressions) throws DataAccessException
    {
        List<Row> tasks = findTasks(taskName);
        for (Row tt : tasks) {
            deleteTask(WEStore.toLong(tt.get(1)), WEStore.toLong(tt.get(2)), taskName, deleteExpressions);
        }
        return !tasks.isEmpty();
    }

    private static void deleteTask(Long taskId, Long workFlowId, String taskName, boolean deleteExpressions)
            throws DataAccessException
    {
        String ws = WORKFLOW_STATEMENTS;
        String r2s = RULES_TO_STATEMENTS;
        for (Row stmt : WEStore.rows(ws, WEStore.eq(ws, 1, workFlowId).and(WEStore.eq(ws, 3, taskId)))) {
            Long statement = WEStore.toLong(stmt.get(2));
            Long next = WEStore.toLong(stmt.get(4));
            if (statement.equals(next)) {
                next = null;
            }
            WEStore.update(ws, 4, next, WEStore.eq(ws, 1, workFlowId).and(WEStore.eq(ws, 4, statement)));
            if (next != null) {
                WEStore.update(r2s, 4, next, WEStore.eq(r2s, 4, statement));
            } else {
                // a rule left with nothing to run goes, with its expression unless another rule tests it
                List<Row> emptied = WEStore.rows(r2s, WEStore.eq(r2s, 4, statement));
                WEStore.delete(r2s, WEStore.eq(r2s, 4, statement));
                for (Object e : WEStore.values(emptied, 2)) {
                    if (WEStore.first(r2s, WEStore.eq(r2s, 2, e)) == null) {
                        ExpressionStore.deleteRecursively(WEStore.toLong(e));
                    }
                }
            }
            WEStore.delete(ws, WEStore.eq(ws, 1, workFlowId).and(WEStore.eq(ws, 2, statement)));
            if (WEStore.first(ws, WEStore.eq(ws, 2, statement)) == null) {
                WEStore.delete(STATEMENTS, WEStore.eq(STATEMENTS, 1, statement));
            }
        }

        List<Long> expressions = new ArrayList<Long>();
        Row update = WEStore.first(UPDATE_VAR_TASK, WEStore.eq(UPDATE_VAR_TASK, TASK_TEMPLATE_ID, taskId));
        if (update != null) {
            expressions.add(WEStore.toLong(update.get(EXPRESSION_ID)));
        }
        Row mail = WEStore.first(EMAIL_TASK_TEMPLATE, WEStore.eq(EMAIL_TASK_TEMPLATE, TASK_TEMPLATE_ID, taskId));
        if (mail != null) {
            expressions.add(WEStore.toLong(mail.get(FROM_EXPR_ID)));
            expressions.add(WEStore.toLong(mail.get(SUBJECT_EXPR_ID)));
            expressions.add(WEStore.toLong(mail.get(MESSAGE_EXPR_ID)));
        }
        WEStore.delete(UPDATE_VAR_TASK, WEStore.eq(UPDATE_VAR_TASK, TASK_TEMPLATE_ID, taskId));
        WEStore.delete(EXTERNAL_TASK, WEStore.eq(EXTERNAL_TASK, TASK_TEMPLATE_ID, taskId));
        WEStore.delete(EMAIL_TASK_TEMPLATE, WEStore.eq(EMAIL_TASK_TEMPLATE, TASK_TEMPLATE_ID, taskId));
        WEStore.delete(EMAIL_CC_ADDRESS, WEStore.eq(EMAIL_CC_ADDRESS, TASK_TEMPLATE_ID, taskId));
        if (deleteExpressions) {
            deleteToAddresses(taskId, taskName);
            for (Long e : expressions) {
                ExpressionStore.deleteRecursively(e);
            }
        } else {
            WEStore.delete(EMAIL_TO_ADDRESS, WEStore.eq(EMAIL_TO_ADDRESS, 1, taskId));
        }
        WEStore.delete(TASK_TEMPLATES, WEStore.eq(TASK_TEMPLATES, 1, taskId));
        WEStore.delete(TEMPLATES, WEStore.eq(TEMPLATES, 1, taskId));
        WEStore.delete(WORKFLOW_UNIT, WEStore.eq(WORKFLOW_UNIT, 1, taskId));
        OUT.log(Level.FINE, "Deleted the task {0} ({1}) of the workflow {2}",
                new Object[] {taskName, taskId, workFlowId});
    }

    /**
     * Deletes the named workflow with everything it holds: its schedules, rule sets with their
     * expressions, statements, tasks with their expressions, variables, and the template itself
     * (with the rows of other tables that refer to it, such as an AlarmProfile row).
     */
    public static void deleteWorkFlow(String name) throws DataAccessException
    {
        Long w = findWorkFlow(name);
        if (w == null) {
            throw new DataAccessException("No workflow named " + name);
        }
        WorkFlowScheduler.unscheduleAll(w);

        List<Object> ruleIds = WEStore.values(WEStore.rows(RULES, WEStore.eq(RULES, 2, w)), 1);
        List<Row> rules = WEStore.rows(RULES_TO_STATEMENTS, WEStore.in(RULES_TO_STATEMENTS, 1, ruleIds));
        WEStore.delete(RULES_TO_STATEMENTS, WEStore.in(RULES_TO_STATEMENTS, 1, ruleIds));
        for (Object e : WEStore.values(rules, 2)) {
            ExpressionStore.deleteRecursively(WEStore.toLong(e));
        }

        List<Object> statements = WEStore.values(WEStore.rows(WORKFLOW_STATEMENTS,
                WEStore.eq(WORKFLOW_STATEMENTS, 1, w)), 2);
        WEStore.delete(WORKFLOW_STATEMENTS, WEStore.eq(WORKFLOW_STATEMENTS, 1, w));
        WEStore.delete(STATEMENTS, WEStore.in(STATEMENTS, 1, statements));

        for (Row tt : WEStore.rows(TASK_TEMPLATES, WEStore.eq(TASK_TEMPLATES, 2, w))) {
            Long task = WEStore.toLong(tt.get(1));
            if (!task.equals(w)) {
                Row t = WEStore.first(TEMPLATES, WEStore.eq(TEMPLATES, 1, task));
                deleteTask(task, w, t == null ? String.valueOf(task) : (String) t.get(2), true);
            }
        }

        WEStore.delete(RULES, WEStore.eq(RULES, 2, w));
        WEStore.delete(WORKFLOW_UNIT, WEStore.in(WORKFLOW_UNIT, 1, ruleIds));
        WEStore.delete(TEMPLATE_VARIABLES, WEStore.eq(TEMPLATE_VARIABLES, 1, w));
        WEStore.delete(TEMPLATE_DATA, WEStore.eq(TEMPLATE_DATA, 1, w));
        WEStore.delete(TASK_TEMPLATES, WEStore.eq(TASK_TEMPLATES, 1, w));
        WEStore.delete(WORKFLOW_TEMPLATES, WEStore.eq(WORKFLOW_TEMPLATES, 1, w));
        WEStore.delete(TEMPLATES, WEStore.eq(TEMPLATES, 1, w));
        WEStore.delete(WORKFLOW_UNIT, WEStore.eq(WORKFLOW_UNIT, 1, w));
        OUT.log(Level.INFO, "Deleted the workflow {0} ({1})", new Object[] {name, w});
    }

    // ---------------------------------------------------------------- the built-in workflow

    /**
     * Makes sure the workflow "EMailTask" exists: one send-mail task without expressions, which
     * mails the Email_Task_Input rows handed to the run as user views. Returns its id.
     */
    public static Long ensureEmailWorkFlow() throws DataAccessException
    {
        synchronized (BUILT_IN_LOCK) {
            Long id = findWorkFlow(EMAIL_WORKFLOW);
            if (id != null) {
                return id;
            }
            DataObject dobj = new WritableDataObject();
            Row unit = new Row(WORKFLOW_UNIT);
            dobj.addRow(unit);
            Object w = unit.get(1);
            Row template = new Row(TEMPLATES);
            template.set(1, w);
            template.set(2, EMAIL_WORKFLOW);
            template.set(3, DESC_BUILTIN_WORKFLOW);
            dobj.addRow(template);
            Row wt = new Row(WORKFLOW_TEMPLATES);
            wt.set(1, w);
            dobj.addRow(wt);
            Row self = new Row(TASK_TEMPLATES);
            self.set(1, w);
            self.set(2, w);
            dobj.addRow(self);

            Row taskUnit = new Row(WORKFLOW_UNIT);
            dobj.addRow(taskUnit);
            Object t = taskUnit.get(1);
            Row taskTemplate = new Row(TEMPLATES);
            taskTemplate.set(1, t);
            taskTemplate.set(2, EMAIL_WORKFLOW_TASK);
            taskTemplate.set(3, DESC_MAIL_TASK);
            dobj.addRow(taskTemplate);
            Row tt = new Row(TASK_TEMPLATES);
            tt.set(1, t);
            tt.set(2, w);
            dobj.addRow(tt);
            Row mail = new Row(EMAIL_TASK_TEMPLATE);
            mail.set(TASK_TEMPLATE_ID, t);
            dobj.addRow(mail);

            Row s1 = new Row(STATEMENTS);
            dobj.addRow(s1);
            Row s2 = new Row(STATEMENTS);
            dobj.addRow(s2);
            Row root = new Row(WORKFLOW_STATEMENTS);
            root.set(1, w);
            root.set(2, s1.get(1));
            root.set(3, w);
            root.set(4, s2.get(1));
            dobj.addRow(root);
            Row send = new Row(WORKFLOW_STATEMENTS);
            send.set(1, w);
            send.set(2, s2.get(1));
            send.set(3, t);
            send.set(4, null);
            dobj.addRow(send);
            WEStore.add(dobj);
            OUT.log(Level.INFO, "Created the built-in workflow {0}", EMAIL_WORKFLOW);
            return WEStore.toLong(unit.get(1));
        }
    }
}
