/*
 * Stand-in for the vendor workflow engine's interpreter: runs one stored workflow against a
 * message.
 *
 * A run starts at the Workflow_Statements row whose unit (column 3) is the workflow itself and
 * follows the next-statement links (column 4) to a null end. The unit of each statement is
 *  - a rule set (a Rules row): its Rules_To_Statements rows are tested in sequence order
 *    (column 3) against the message's variables, and for each true one the chain starting at its
 *    statement (column 4) runs to its null end; then the run goes on after the rule set;
 *  - an update task: the value of its expression, converted to the variable's Template_Data
 *    type, is set in the message;
 *  - an external task: the named class (implementing workengine.task.Task) is created and run
 *    with a context sharing the message;
 *  - a send-mail task: a mail is sent (from, subject and body from its expressions, to the
 *    Email_To_Address and Email_CC_Address addresses; for a task without any, such as the one of
 *    "EMailTask", one mail per Email_Task_Input row of the message's user views, with its
 *    To_Address, CC_Address and Attachment_Input rows).
 * A failing task stops the run: the exception reaches the caller.
 */
package com.adventnet.workengine.internal;

import static com.adventnet.workengine.internal.WEConstants.*;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.workengine.message.WorkFlowMessage;
import com.adventnet.workengine.task.Task;
import com.adventnet.workengine.task.TaskExecutionException;
import com.adventnet.workengine.task.internal.TaskContext;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class WorkFlowRunner
{
    private static final Logger OUT = Logger.getLogger(WorkFlowRunner.class.getName());
    private static final int MAX_STEPS = 100000;
    private static final int MAX_NESTING = 64;

    private final WorkFlowDefinition def;
    private final WorkFlowMessage message;
    private int steps;

    private WorkFlowRunner(WorkFlowDefinition def, WorkFlowMessage message)
    {
        this.def = def;
        this.message = message;
    }

    public static void run(WorkFlowDefinition def, WorkFlowMessage message) throws TaskExecutionException
    {
        Long root = def.getRootStatement();
        if (root == null) {
            throw new TaskExecutionException("The workflow " + def.getName()
                    + " has no statement for itself to start from");
        }
        OUT.log(Level.FINE, "Running the workflow {0} with {1}", new Object[] {def.getName(), message});
        new WorkFlowRunner(def, message).chain(WEStore.toLong(def.getStatement(root).get(4)), 0);
        OUT.log(Level.FINE, "The workflow {0} ran", def.getName());
    }

    private void chain(Long statementId, int nesting) throws TaskExecutionException
    {
        if (nesting > MAX_NESTING) {
            throw new TaskExecutionException("The rules of the workflow " + def.getName() + " nest too deep");
        }
        Long current = statementId;
        while (current != null) {
            if (++steps > MAX_STEPS) {
                throw new TaskExecutionException("The workflow " + def.getName() + " ran more than " + MAX_STEPS
                        + " statements; its statements form a loop");
            }
            Row stmt = def.getStatement(current);
            if (stmt == null) {
                throw new TaskExecutionException("The workflow " + def.getName() + " has no statement " + current);
            }
            Long unit = WEStore.toLong(stmt.get(3));
            if (def.isRuleSet(unit)) {
                rules(unit, nesting);
            } else if (unit != null && unit.longValue() != def.getTemplateId()) {
                task(unit);
            }
            current = WEStore.toLong(stmt.get(4));
        }
    }

    private void rules(Long ruleSet, int nesting) throws TaskExecutionException
    {
        for (Row rule : new ArrayList<Row>(def.getRules(ruleSet))) {
            Long expr = WEStore.toLong(rule.get(2));
            boolean holds;
            try {
                holds = ExpressionEvaluator.test(def, expr, message);
            } catch (RuntimeException e) {
                throw new TaskExecutionException("Cannot test the rule " + def.getExpressionName(expr)
                        + " of the workflow " + def.getName() + ": " + e.getMessage(), e);
            }
            OUT.log(Level.FINE, "Rule {0} of {1}: {2}",
                    new Object[] {def.getExpressionName(expr), def.getName(), holds});
            if (holds) {
                chain(WEStore.toLong(rule.get(4)), nesting + 1);
            }
        }
    }

    private void task(Long taskId) throws TaskExecutionException
    {
        String taskName = def.getTemplateName(taskId);
        Row update = def.getUpdateTask(taskId);
        Row external = def.getExternalTask(taskId);
        Row mail = def.getMailTask(taskId);
        try {
            if (update != null) {
                String variable = (String) update.get(VARIABLE_NAME);
                Object value = ExpressionEvaluator.value(def, WEStore.toLong(update.get(EXPRESSION_ID)), message);
                message.setWorkFlowTemplateVariable(variable, value);
            } else if (external != null) {
                external((String) external.get(CLASS_NAME));
            } else if (mail != null) {
                mail(taskId, mail);
            } else {
                throw new TaskExecutionException("The task " + taskName + " has no definition");
            }
        } catch (TaskExecutionException e) {
            OUT.log(Level.SEVERE, "The task " + taskName + " of the workflow " + def.getName() + " failed", e);
            throw e;
        } catch (Exception e) {
            OUT.log(Level.SEVERE, "The task " + taskName + " of the workflow " + def.getName() + " failed", e);
            throw new TaskExecutionException("The task " + taskName + " of the workflow " + def.getName()
                    + " failed: " + e, e);
        }
    }

    private void external(String className) throws Exception
    {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) {
            loader = WorkFlowRunner.class.getClassLoader();
        }
        Class<?> c = Class.forName(className.trim(), true, loader);
        if (!Task.class.isAssignableFrom(c)) {
            throw new TaskExecutionException("The class " + className + " is not a " + Task.class.getName());
        }
        Task t = (Task) c.getDeclaredConstructor().newInstance();
        t.executeTask(new TaskContext(message));
    }

    private void mail(Long taskId, Row mail) throws Exception
    {
        Long from = WEStore.toLong(mail.get(FROM_EXPR_ID));
        Long subject = WEStore.toLong(mail.get(SUBJECT_EXPR_ID));
        Long body = WEStore.toLong(mail.get(MESSAGE_EXPR_ID));
        List<String> to = def.getToAddresses(taskId);
        List<String> cc = def.getCcAddresses(taskId);
        if (from == null && subject == null && body == null && to.isEmpty() && cc.isEmpty()) {
            mailUserViews();
            return;
        }
        MailSender.send(text(from), to, cc, text(subject), text(body), null);
    }

    private String text(Long expr)
    {
        Object v = ExpressionEvaluator.value(def, expr, message);
        return v == null ? null : String.valueOf(v);
    }

    /** Sends one mail per Email_Task_Input row of the message's user views. */
    private void mailUserViews() throws Exception
    {
        int sent = 0;
        for (DataObject view : message.getUserViews()) {
            List<Row> inputs = WEStore.rows(view, EMAIL_TASK_INPUT);
            boolean single = inputs.size() == 1;
            for (Row input : inputs) {
                Object id = input.get("INPUT_ID");
                List<String> to = columnOf(view, TO_ADDRESS, "TO_ADDRESS", id, single);
                List<String> cc = columnOf(view, CC_ADDRESS, "CC_ADDRESS", id, single);
                List<String> files = columnOf(view, ATTACHMENT_INPUT, "FILE_PATH", id, single);
                MailSender.send((String) input.get("FROM_ADDRESS"), to, cc, (String) input.get("SUBJECT"),
                        (String) input.get("MESSAGE"), files);
                sent++;
            }
        }
        if (sent == 0) {
            throw new TaskExecutionException("The message of the workflow " + def.getName() + " holds no "
                    + EMAIL_TASK_INPUT + " row to mail");
        }
    }

    /** A column of the rows of the table that belong to the input (all of them for a single input). */
    private static List<String> columnOf(DataObject view, String table, String column, Object inputId, boolean single)
            throws DataAccessException
    {
        List<String> out = new ArrayList<String>();
        if (!view.containsTable(table)) {
            return out;
        }
        for (Iterator it = view.getRows(table); it.hasNext();) {
            Row r = (Row) it.next();
            Object owner = r.get("INPUT_ID");
            if (single || owner == inputId || (owner != null && owner.equals(inputId))) {
                Object v = r.get(column);
                if (v != null) {
                    out.add(String.valueOf(v));
                }
            }
        }
        return out;
    }
}
