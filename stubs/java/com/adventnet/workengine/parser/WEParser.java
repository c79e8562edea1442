/*
 * Stand-in for the vendor workflow engine's expression parser: parses the text of a boolean
 * expression over template variables (comparisons with numbers joined by && and ||, see
 * internal.ExpressionParser) and stores it (see internal.ExpressionStore): the top expression
 * gets the given name, a comparison with an integer goes to Bool_Num_Comp_Const, one with a
 * decimal number to Bool_Num_Comp_Decimal, and "a && b && c" is stored as ((a && b) && c) in
 * Bool_Composed_Expr rows. The rows are written at once, inside the caller's transaction.
 */
package com.adventnet.workengine.parser;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.workengine.internal.ExpressionParser;
import com.adventnet.workengine.internal.ExpressionStore;
import com.adventnet.workengine.internal.WEStore;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WEParser
{
    private static final Logger OUT = Logger.getLogger(WEParser.class.getName());

    public WEParser()
    {
    }

    /**
     * Parses and stores the expression; returns the id of its Expressions row.
     *
     * @param expressionName name of the stored expression
     * @param expression     the text, e.g. "ASR<50 && callCount > 10"
     * @param variableRows   template variable name -> its Template_Data row (variables not in it
     *                       are logged, not refused)
     * @param objectMap      further data of the expression (not needed for numeric comparisons)
     */
    public Long polulateExpressions(String expressionName, String expression, Map variableRows, Map objectMap)
            throws DataAccessException
    {
        ExpressionParser.Node tree;
        try {
            tree = ExpressionParser.parse(expression);
        } catch (IllegalArgumentException e) {
            throw new DataAccessException("Cannot parse the expression " + expressionName + ": " + e.getMessage(), e);
        }
        if (variableRows != null && !variableRows.isEmpty()) {
            checkVariables(tree, variableRows, expressionName);
        }
        DataObject dobj = new WritableDataObject();
        Object id = ExpressionStore.addBoolean(dobj, expressionName, tree);
        WEStore.add(dobj);
        Row top = dobj.getFirstRow("Expressions");
        Long stored = WEStore.toLong(top.get(1));
        OUT.log(Level.FINE, "Stored the expression {0} = {1} as {2}",
                new Object[] {expressionName, expression, stored});
        return stored != null ? stored : WEStore.toLong(id);
    }

    private static void checkVariables(ExpressionParser.Node node, Map variableRows, String expressionName)
    {
        if (node instanceof ExpressionParser.Composed) {
            checkVariables(((ExpressionParser.Composed) node).left, variableRows, expressionName);
            checkVariables(((ExpressionParser.Composed) node).right, variableRows, expressionName);
        } else {
            String v = ((ExpressionParser.Comparison) node).variable;
            if (!variableRows.containsKey(v)) {
                OUT.log(Level.FINE, "The expression {0} uses {1}, which is not among its template variables {2}",
                        new Object[] {expressionName, v, variableRows.keySet()});
            }
        }
    }
}
