/*
 * Stand-in for the vendor workflow engine's in-memory workflow: every stored row of one workflow
 * template W, read in one go, grouped the way WorkFlowStructureImpl hands them out, and indexed
 * for running the workflow.
 *
 * What belongs to W: Templates/Workflow_Unit rows of W, of its tasks (Task_Templates column 2 =
 * W) and of its rule sets (Rules column 2 = W); Workflow_Templates, Template_Data,
 * Template_Variables and Workflow_Statements rows of W (with their Statements rows);
 * Rules_To_Statements of its rule sets; the engine's task rows (Update_Var_Task, External_Task,
 * Email_Task_Template, Email_To_Address, Email_CC_Address) of its tasks; and every expression the
 * rules and tasks refer to, with the operands of composed expressions, and the string
 * expressions "<mail task>_toaddress_<k>" that mirror the Email_To_Address rows.
 */
package com.adventnet.workengine.internal;

import static com.adventnet.workengine.internal.WEConstants.*;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Reads every row of one workflow template through WEStore queries and keeps them in eight groups
 * of rows plus lookup maps for running it, and `load` is the only way to get one, since the
 * constructor is private. `read` queries the rows that depend on a set of ids after the rows those
 * ids come from, and finds every operand of a composed expression by re-reading Bool_Composed_Expr
 * for each new operand id until none are left. Only after that does it read the comparison,
 * constant and variable tables. `index` then runs once, filling the maps from the groups. Lookups
 * of an unknown id give null, names fall back to the id's text, and address and rule lists fall
 * back to an empty list.
 */
public final class WorkFlowDefinition
{
    private final long templateId;

    private DataObject unitDO = new WritableDataObject();
    private DataObject taskDO = new WritableDataObject();
    private DataObject statementDO = new WritableDataObject();
    private DataObject ruleDO = new WritableDataObject();
    private DataObject boolExpDO = new WritableDataObject();
    private DataObject numericExpDO = new WritableDataObject();
    private DataObject stringExpDO = new WritableDataObject();
    private DataObject variableExpDO = new WritableDataObject();

    private String name;
    private final Map<String, String> variableTypes = new LinkedHashMap<String, String>();
    private final Map<Long, String> templateNames = new HashMap<Long, String>();
    private final Map<Long, Row> statements = new HashMap<Long, Row>();
    private Long rootStatement;
    private final Map<Long, List<Row>> rulesToStatements = new HashMap<Long, List<Row>>();
    private final Map<Long, Row> updateTasks = new HashMap<Long, Row>();
    private final Map<Long, Row> externalTasks = new HashMap<Long, Row>();
    private final Map<Long, Row> mailTasks = new HashMap<Long, Row>();
    private final Map<Long, List<String>> toAddresses = new HashMap<Long, List<String>>();
    private final Map<Long, List<String>> ccAddresses = new HashMap<Long, List<String>>();
    private final Map<Long, Row> constComparisons = new HashMap<Long, Row>();
    private final Map<Long, Row> decimalComparisons = new HashMap<Long, Row>();
    private final Map<Long, Row> composed = new HashMap<Long, Row>();
    private final Map<Long, Row> intConstants = new HashMap<Long, Row>();
    private final Map<Long, Row> stringConstants = new HashMap<Long, Row>();
    private final Map<Long, Row> variableRefs = new HashMap<Long, Row>();
    private final Map<Long, String> expressionNames = new HashMap<Long, String>();

    private WorkFlowDefinition(long templateId)
    {
        this.templateId = templateId;
    }

    /** Reads the workflow template; DataAccessException when there is no template with this id. */
    public static WorkFlowDefinition load(long templateId) throws DataAccessException
    {
        WorkFlowDefinition d = new WorkFlowDefinition(templateId);
        d.read();
        return d;
    }

    private static Set<Object> ids(List<Object> values)
    {
        Set<Object> out = new LinkedHashSet<Object>();
        for (Object v : values) {
            out.add(WEStore.toLong(v));
        }
        return out;
    }

    private void read() throws DataAccessException
    {
        Long w = templateId;
        DataObject templatesOfW = WEStore.get(TEMPLATES, WEStore.eq(TEMPLATES, 1, w));
        Row wRow = templatesOfW.getRow(TEMPLATES);
        if (wRow == null) {
            throw new DataAccessException("No workflow template with id " + templateId);
        }
        name = (String) wRow.get(2);

        // tasks
        DataObject taskTemplates = WEStore.get(TASK_TEMPLATES, WEStore.eq(TASK_TEMPLATES, 2, w));
        Set<Object> taskIds = ids(WEStore.values(WEStore.rows(taskTemplates, TASK_TEMPLATES), 1));
        taskIds.remove(w);
        Set<Object> templateIds = new LinkedHashSet<Object>(taskIds);
        templateIds.add(w);
        taskDO.append(WEStore.get(TEMPLATES, WEStore.in(TEMPLATES, 1, templateIds)));
        taskDO.append(taskTemplates);
        DataObject updates = WEStore.get(UPDATE_VAR_TASK, WEStore.in(UPDATE_VAR_TASK, TASK_TEMPLATE_ID, taskIds));
        DataObject externals = WEStore.get(EXTERNAL_TASK, WEStore.in(EXTERNAL_TASK, TASK_TEMPLATE_ID, taskIds));
        DataObject mails = WEStore.get(EMAIL_TASK_TEMPLATE, WEStore.in(EMAIL_TASK_TEMPLATE, TASK_TEMPLATE_ID, taskIds));
        DataObject tos = WEStore.get(EMAIL_TO_ADDRESS, WEStore.in(EMAIL_TO_ADDRESS, 1, taskIds));
        DataObject ccs = WEStore.get(EMAIL_CC_ADDRESS, WEStore.in(EMAIL_CC_ADDRESS, TASK_TEMPLATE_ID, taskIds));
        taskDO.append(updates);
        taskDO.append(externals);
        taskDO.append(mails);
        taskDO.append(tos);
        taskDO.append(ccs);

        // template, variables, statements, rules
        unitDO.append(WEStore.get(WORKFLOW_TEMPLATES, WEStore.eq(WORKFLOW_TEMPLATES, 1, w)));
        unitDO.append(WEStore.get(TEMPLATE_DATA, WEStore.eq(TEMPLATE_DATA, 1, w)));
        unitDO.append(WEStore.get(TEMPLATE_VARIABLES, WEStore.eq(TEMPLATE_VARIABLES, 1, w)));
        DataObject ws = WEStore.get(WORKFLOW_STATEMENTS, WEStore.eq(WORKFLOW_STATEMENTS, 1, w));
        statementDO.append(ws);
        Set<Object> statementIds = ids(WEStore.values(WEStore.rows(ws, WORKFLOW_STATEMENTS), 2));
        statementDO.append(WEStore.get(STATEMENTS, WEStore.in(STATEMENTS, 1, statementIds)));
        DataObject rules = WEStore.get(RULES, WEStore.eq(RULES, 2, w));
        Set<Object> ruleIds = ids(WEStore.values(WEStore.rows(rules, RULES), 1));
        ruleDO.append(rules);
        DataObject r2s = WEStore.get(RULES_TO_STATEMENTS, WEStore.in(RULES_TO_STATEMENTS, 1, ruleIds));
        ruleDO.append(r2s);
        Set<Object> unitIds = new LinkedHashSet<Object>(templateIds);
        unitIds.addAll(ruleIds);
        unitDO.append(WEStore.get(WORKFLOW_UNIT, WEStore.in(WORKFLOW_UNIT, 1, unitIds)));

        // expressions: those the rules test and those the tasks use, with their operands
        Set<Object> exprIds = new LinkedHashSet<Object>();
        exprIds.addAll(ids(WEStore.values(WEStore.rows(r2s, RULES_TO_STATEMENTS), 2)));
        exprIds.addAll(ids(WEStore.values(WEStore.rows(updates, UPDATE_VAR_TASK), EXPRESSION_ID)));
        List<Row> mailRows = WEStore.rows(mails, EMAIL_TASK_TEMPLATE);
        exprIds.addAll(ids(WEStore.values(mailRows, FROM_EXPR_ID)));
        exprIds.addAll(ids(WEStore.values(mailRows, SUBJECT_EXPR_ID)));
        exprIds.addAll(ids(WEStore.values(mailRows, MESSAGE_EXPR_ID)));
        // the string expressions "<mail task>_toaddress_<k>", one per Email_To_Address row
        Map<Object, Integer> toCount = new HashMap<Object, Integer>();
        for (Row r : WEStore.rows(tos, EMAIL_TO_ADDRESS)) {
            toCount.merge(WEStore.toLong(r.get(1)), 1, Integer::sum);
        }
        List<Object> toNames = new ArrayList<Object>();
        for (Row r : WEStore.rows(taskDO, TEMPLATES)) {
            Integer n = toCount.get(WEStore.toLong(r.get(1)));
            for (int k = 0; n != null && k < n; k++) {
                toNames.add(r.get(2) + TO_ADDRESS_SUFFIX + k);
            }
        }
        exprIds.addAll(ids(WEStore.values(WEStore.rows(EXPRESSIONS,
                WEStore.in(EXPRESSIONS, 2, toNames)), 1)));

        DataObject composedRows = new WritableDataObject();
        Set<Object> frontier = new LinkedHashSet<Object>(exprIds);
        while (!frontier.isEmpty()) {
            DataObject found = WEStore.get(BOOL_COMPOSED_EXPR, WEStore.in(BOOL_COMPOSED_EXPR, 1, frontier));
            composedRows.append(found);
            Set<Object> next = new LinkedHashSet<Object>();
            for (Row r : WEStore.rows(found, BOOL_COMPOSED_EXPR)) {
                for (int col : new int[] {2, 4}) {
                    Object id = WEStore.toLong(r.get(col));
                    if (id != null && exprIds.add(id)) {
                        next.add(id);
                    }
                }
            }
            frontier = next;
        }
        DataObject consts = WEStore.get(BOOL_NUM_COMP_CONST, WEStore.in(BOOL_NUM_COMP_CONST, 1, exprIds));
        DataObject decimals = WEStore.get(BOOL_NUM_COMP_DECIMAL, WEStore.in(BOOL_NUM_COMP_DECIMAL, 1, exprIds));
        DataObject ints = WEStore.get(INT_CONST_OPR_EXPR, WEStore.in(INT_CONST_OPR_EXPR, 1, exprIds));
        DataObject strs = WEStore.get(STR_CONST_OPR_EXPR, WEStore.in(STR_CONST_OPR_EXPR, 1, exprIds));
        DataObject vars = WEStore.get(VAR_OPR_EXPR, WEStore.in(VAR_OPR_EXPR, EXPRESSION_ID, exprIds));

        Set<Object> boolIds = new LinkedHashSet<Object>();
        boolIds.addAll(ids(WEStore.values(WEStore.rows(consts, BOOL_NUM_COMP_CONST), 1)));
        boolIds.addAll(ids(WEStore.values(WEStore.rows(decimals, BOOL_NUM_COMP_DECIMAL), 1)));
        boolIds.addAll(ids(WEStore.values(WEStore.rows(composedRows, BOOL_COMPOSED_EXPR), 1)));
        boolExpDO.append(WEStore.get(EXPRESSIONS, WEStore.in(EXPRESSIONS, 1, boolIds)));
        boolExpDO.append(composedRows);
        boolExpDO.append(consts);
        boolExpDO.append(decimals);
        numericExpDO.append(WEStore.get(EXPRESSIONS, WEStore.in(EXPRESSIONS, 1,
                ids(WEStore.values(WEStore.rows(ints, INT_CONST_OPR_EXPR), 1)))));
        numericExpDO.append(ints);
        stringExpDO.append(WEStore.get(EXPRESSIONS, WEStore.in(EXPRESSIONS, 1,
                ids(WEStore.values(WEStore.rows(strs, STR_CONST_OPR_EXPR), 1)))));
        stringExpDO.append(strs);
        variableExpDO.append(WEStore.get(EXPRESSIONS, WEStore.in(EXPRESSIONS, 1,
                ids(WEStore.values(WEStore.rows(vars, VAR_OPR_EXPR), EXPRESSION_ID)))));
        variableExpDO.append(vars);

        index();
    }

    private void index() throws DataAccessException
    {
        for (Row r : WEStore.rows(unitDO, TEMPLATE_DATA)) {
            variableTypes.put((String) r.get(2), (String) r.get(3));
        }
        for (Row r : WEStore.rows(taskDO, TEMPLATES)) {
            templateNames.put(WEStore.toLong(r.get(1)), (String) r.get(2));
        }
        for (Row r : WEStore.rows(statementDO, WORKFLOW_STATEMENTS)) {
            Long stmt = WEStore.toLong(r.get(2));
            statements.put(stmt, r);
            if (rootStatement == null && Long.valueOf(templateId).equals(WEStore.toLong(r.get(3)))) {
                rootStatement = stmt;
            }
        }
        for (Row r : WEStore.rows(ruleDO, RULES)) {
            rulesToStatements.put(WEStore.toLong(r.get(1)), new ArrayList<Row>());
        }
        for (Row r : WEStore.rows(ruleDO, RULES_TO_STATEMENTS)) {
            List<Row> l = rulesToStatements.get(WEStore.toLong(r.get(1)));
            if (l != null) {
                l.add(r);
            }
        }
        for (List<Row> l : rulesToStatements.values()) {
            Collections.sort(l, (a, b) -> {
                Long sa = WEStore.toLong(a.get(3));
                Long sb = WEStore.toLong(b.get(3));
                return Long.compare(sa == null ? Long.MAX_VALUE : sa, sb == null ? Long.MAX_VALUE : sb);
            });
        }
        for (Row r : WEStore.rows(taskDO, UPDATE_VAR_TASK)) {
            updateTasks.put(WEStore.toLong(r.get(TASK_TEMPLATE_ID)), r);
        }
        for (Row r : WEStore.rows(taskDO, EXTERNAL_TASK)) {
            externalTasks.put(WEStore.toLong(r.get(TASK_TEMPLATE_ID)), r);
        }
        for (Row r : WEStore.rows(taskDO, EMAIL_TASK_TEMPLATE)) {
            mailTasks.put(WEStore.toLong(r.get(TASK_TEMPLATE_ID)), r);
        }
        for (Row r : WEStore.rows(taskDO, EMAIL_TO_ADDRESS)) {
            toAddresses.computeIfAbsent(WEStore.toLong(r.get(1)), k -> new ArrayList<String>()).add((String) r.get(2));
        }
        for (Row r : WEStore.rows(taskDO, EMAIL_CC_ADDRESS)) {
            ccAddresses.computeIfAbsent(WEStore.toLong(r.get(TASK_TEMPLATE_ID)), k -> new ArrayList<String>())
                    .add((String) r.get(CC_ADDRESS_COLUMN));
        }
        indexById(boolExpDO, BOOL_NUM_COMP_CONST, constComparisons);
        indexById(boolExpDO, BOOL_NUM_COMP_DECIMAL, decimalComparisons);
        indexById(boolExpDO, BOOL_COMPOSED_EXPR, composed);
        indexById(numericExpDO, INT_CONST_OPR_EXPR, intConstants);
        indexById(stringExpDO, STR_CONST_OPR_EXPR, stringConstants);
        for (Row r : WEStore.rows(variableExpDO, VAR_OPR_EXPR)) {
            variableRefs.put(WEStore.toLong(r.get(EXPRESSION_ID)), r);
        }
        for (DataObject d : new DataObject[] {boolExpDO, numericExpDO, stringExpDO, variableExpDO}) {
            for (Row r : WEStore.rows(d, EXPRESSIONS)) {
                expressionNames.put(WEStore.toLong(r.get(1)), (String) r.get(2));
            }
        }
    }

    private static void indexById(DataObject dobj, String table, Map<Long, Row> into) throws DataAccessException
    {
        for (Row r : WEStore.rows(dobj, table)) {
            into.put(WEStore.toLong(r.get(1)), r);
        }
    }

    // ---------------------------------------------------------------- the groups of rows

    public long getTemplateId() { return templateId; }
    public String getName() { return name; }

    /** Workflow_Unit, Workflow_Templates, Template_Data and Template_Variables rows. */
    public DataObject getUnitObject() { return unitDO; }
    /** Templates (W and its tasks), Task_Templates and the engine's task rows. */
    public DataObject getTaskObject() { return taskDO; }
    /** Workflow_Statements and Statements rows. */
    public DataObject getStatementObject() { return statementDO; }
    /** Rules and Rules_To_Statements rows. */
    public DataObject getRuleObject() { return ruleDO; }
    public DataObject getBooleanExpObject() { return boolExpDO; }
    public DataObject getNumericExpObject() { return numericExpDO; }
    public DataObject getStringExpObject() { return stringExpDO; }
    public DataObject getVariableExpObject() { return variableExpDO; }

    // ---------------------------------------------------------------- for running

    /** Template_Data type of each template variable. */
    public Map<String, String> getVariableTypes() { return variableTypes; }

    /** The Templates name of a task (or of the workflow). */
    public String getTemplateName(Long id)
    {
        String n = templateNames.get(id);
        return n == null ? String.valueOf(id) : n;
    }

    /** The statement whose unit is the workflow itself; where a run starts. */
    public Long getRootStatement() { return rootStatement; }

    /** The Workflow_Statements row of a statement: 3 unit, 4 next statement. */
    public Row getStatement(Long statementId) { return statements.get(statementId); }

    public boolean isRuleSet(Long unitId) { return rulesToStatements.containsKey(unitId); }

    /** The Rules_To_Statements rows of a rule set in sequence order: 2 expression, 4 first statement. */
    public List<Row> getRules(Long ruleSetId)
    {
        List<Row> l = rulesToStatements.get(ruleSetId);
        return l == null ? Collections.<Row>emptyList() : l;
    }

    public Row getUpdateTask(Long taskId) { return updateTasks.get(taskId); }
    public Row getExternalTask(Long taskId) { return externalTasks.get(taskId); }
    public Row getMailTask(Long taskId) { return mailTasks.get(taskId); }

    /** The Email_To_Address addresses of a send-mail task. */
    public List<String> getToAddresses(Long taskId)
    {
        List<String> l = toAddresses.get(taskId);
        return l == null ? Collections.<String>emptyList() : l;
    }

    /** The Email_CC_Address addresses of a send-mail task. */
    public List<String> getCcAddresses(Long taskId)
    {
        List<String> l = ccAddresses.get(taskId);
        return l == null ? Collections.<String>emptyList() : l;
    }

    public Row getConstComparison(Long id) { return constComparisons.get(id); }
    public Row getDecimalComparison(Long id) { return decimalComparisons.get(id); }
    public Row getComposed(Long id) { return composed.get(id); }
    public Row getIntConstant(Long id) { return intConstants.get(id); }
    public Row getStringConstant(Long id) { return stringConstants.get(id); }
    public Row getVariableRef(Long id) { return variableRefs.get(id); }

    public String getExpressionName(Long id)
    {
        String n = expressionNames.get(id);
        return n == null ? String.valueOf(id) : n;
    }
}
