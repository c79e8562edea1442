/*
 * Stand-in for the vendor workflow engine's expression storage. Every expression is an
 * Expressions row (1 EXPRESSION_ID generated, 2 NAME) plus one row of a typed table keyed by the
 * same id:
 *   Bool_Num_Comp_Const   (1 id, 2 variable, 3 relational operator code, 4 integer constant)
 *   Bool_Num_Comp_Decimal (1 id, 2 variable, 3 relational operator code, 4 decimal constant)
 *   Bool_Composed_Expr    (1 id, 2 left expression id, 3 OP_AND / OP_OR, 4 right expression id)
 *   Int_Const_Opr_Expr    (1 id, 2 integer constant)
 *   Str_Const_Opr_Expr    (1 id, 2 STRING_CONSTANT)
 *   Var_Opr_Expr          (EXPRESSION_ID, VARIABLE_NAME) - the value of a template variable
 * A composed expression's operands are expressions of their own, named after it ("<name>_e<k>").
 */
package com.adventnet.workengine.internal;

import static com.adventnet.workengine.internal.WEConstants.*;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.List;

public final class ExpressionStore
{
    private ExpressionStore() { }

    /**
     * Adds the rows of a parsed boolean expression named name to the data object and returns the
     * (still to be generated) id of its top expression.
     */
    public static Object addBoolean(DataObject dobj, String name, ExpressionParser.Node node) throws DataAccessException
    {
        return addBoolean(dobj, name, node, new int[1], true);
    }

    private static Object addBoolean(DataObject dobj, String name, ExpressionParser.Node node, int[] counter,
                                     boolean top)
            throws DataAccessException
    {
        Object id = addExpression(dobj, top ? name : name + "_e" + (++counter[0]));
        if (node instanceof ExpressionParser.Comparison) {
            ExpressionParser.Comparison c = (ExpressionParser.Comparison) node;
            Row row = new Row(c.decimal ? BOOL_NUM_COMP_DECIMAL : BOOL_NUM_COMP_CONST);
            row.set(1, id);
            row.set(2, c.variable);
            row.set(3, Integer.valueOf(c.operator));
            row.set(4, c.decimal ? (Object) c.constant : (Object) Long.valueOf(c.constant.longValueExact()));
            dobj.addRow(row);
        } else {
            ExpressionParser.Composed c = (ExpressionParser.Composed) node;
            Object left = addBoolean(dobj, name, c.left, counter, false);
            Object right = addBoolean(dobj, name, c.right, counter, false);
            Row row = new Row(BOOL_COMPOSED_EXPR);
            row.set(1, id);
            row.set(2, left);
            row.set(3, Integer.valueOf(c.operator));
            row.set(4, right);
            dobj.addRow(row);
        }
        return id;
    }

    /**
     * Adds the rows of the value expression written as text and returns its id: "quoted text" is
     * a string constant (without the quotes), an integer an integer constant, a decimal number a
     * string constant converted to the variable's type when used, a name the value of that
     * template variable, and anything else a boolean expression.
     */
    public static Object addValue(DataObject dobj, String name, String text) throws DataAccessException
    {
        if (text == null) {
            throw new DataAccessException("No value given for the expression " + name);
        }
        String t = text.trim();
        if (t.length() >= 2 && t.startsWith("\"") && t.endsWith("\"")) {
            return addString(dobj, name, t.substring(1, t.length() - 1));
        }
        if (ExpressionParser.isIntegerLiteral(t)) {
            Object id = addExpression(dobj, name);
            Row row = new Row(INT_CONST_OPR_EXPR);
            row.set(1, id);
            row.set(2, Long.valueOf(t.startsWith("+") ? t.substring(1) : t));
            dobj.addRow(row);
            return id;
        }
        if (ExpressionParser.isDecimalLiteral(t)) {
            return addString(dobj, name, t);
        }
        if (ExpressionParser.isIdentifier(t)) {
            Object id = addExpression(dobj, name);
            Row row = new Row(VAR_OPR_EXPR);
            row.set(EXPRESSION_ID, id);
            row.set(VARIABLE_NAME, t);
            dobj.addRow(row);
            return id;
        }
        try {
            return addBoolean(dobj, name, ExpressionParser.parse(t));
        } catch (IllegalArgumentException e) {
            throw new DataAccessException("Cannot store the value \"" + text + "\" of the expression " + name + ": "
                    + e.getMessage(), e);
        }
    }

    public static Object addString(DataObject dobj, String name, String value) throws DataAccessException
    {
        Object id = addExpression(dobj, name);
        Row row = new Row(STR_CONST_OPR_EXPR);
        row.set(1, id);
        row.set(2, value);
        dobj.addRow(row);
        return id;
    }

    private static Object addExpression(DataObject dobj, String name) throws DataAccessException
    {
        Row row = new Row(EXPRESSIONS);
        row.set(2, name);
        dobj.addRow(row);
        return row.get(1);
    }

    /**
     * Deletes the expression, the operands of a composed expression (recursively) and the
     * Rules_To_Statements rows that test it.
     */
    public static void deleteRecursively(Long expressionId) throws DataAccessException
    {
        deleteRecursively(expressionId, 0);
    }

    private static void deleteRecursively(Long expressionId, int depth) throws DataAccessException
    {
        if (expressionId == null) {
            return;
        }
        if (depth > 256) {
            throw new DataAccessException("The expression " + expressionId + " nests too deep to delete");
        }
        WEStore.delete(RULES_TO_STATEMENTS, WEStore.eq(RULES_TO_STATEMENTS, 2, expressionId));
        List<Row> composed = WEStore.rows(BOOL_COMPOSED_EXPR, WEStore.eq(BOOL_COMPOSED_EXPR, 1, expressionId));
        WEStore.delete(BOOL_COMPOSED_EXPR, WEStore.eq(BOOL_COMPOSED_EXPR, 1, expressionId));
        for (Row r : composed) {
            Long left = WEStore.toLong(r.get(2));
            Long right = WEStore.toLong(r.get(4));
            if (left != null && !left.equals(expressionId)) {
                deleteRecursively(left, depth + 1);
            }
            if (right != null && !right.equals(expressionId) && !right.equals(left)) {
                deleteRecursively(right, depth + 1);
            }
        }
        WEStore.delete(BOOL_NUM_COMP_CONST, WEStore.eq(BOOL_NUM_COMP_CONST, 1, expressionId));
        WEStore.delete(BOOL_NUM_COMP_DECIMAL, WEStore.eq(BOOL_NUM_COMP_DECIMAL, 1, expressionId));
        WEStore.delete(INT_CONST_OPR_EXPR, WEStore.eq(INT_CONST_OPR_EXPR, 1, expressionId));
        WEStore.delete(STR_CONST_OPR_EXPR, WEStore.eq(STR_CONST_OPR_EXPR, 1, expressionId));
        WEStore.delete(VAR_OPR_EXPR, WEStore.eq(VAR_OPR_EXPR, EXPRESSION_ID, expressionId));
        WEStore.delete(EXPRESSIONS, WEStore.eq(EXPRESSIONS, 1, expressionId));
    }
}
