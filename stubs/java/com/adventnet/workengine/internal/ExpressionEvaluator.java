/*
 * Stand-in for the vendor workflow engine's expression evaluation against the variables of a
 * workflow message: a comparison is true when the variable holds a number that compares so with
 * the constant (Long, Integer and BigDecimal values compare by numeric value); an unset or
 * non-numeric variable makes it false. && and || short-circuit.
 */
package com.adventnet.workengine.internal;

import static com.adventnet.workengine.internal.WEConstants.*;

import com.adventnet.persistence.Row;
import com.adventnet.workengine.message.WorkFlowMessage;

import java.math.BigDecimal;

public final class ExpressionEvaluator
{
    private static final int MAX_DEPTH = 256;

    private ExpressionEvaluator() { }

    public static boolean test(WorkFlowDefinition def, Long expressionId, WorkFlowMessage message)
    {
        return test(def, expressionId, message, 0);
    }

    private static boolean test(WorkFlowDefinition def, Long id, WorkFlowMessage message, int depth)
    {
        if (depth > MAX_DEPTH) {
            throw new IllegalStateException("The expression " + def.getExpressionName(id) + " nests too deep");
        }
        Row r = def.getComposed(id);
        if (r != null) {
            int op = ((Number) r.get(3)).intValue();
            boolean left = test(def, WEStore.toLong(r.get(2)), message, depth + 1);
            if (op == OP_AND) {
                return left && test(def, WEStore.toLong(r.get(4)), message, depth + 1);
            }
            if (op == OP_OR) {
                return left || test(def, WEStore.toLong(r.get(4)), message, depth + 1);
            }
            throw new IllegalStateException("Unknown logical operator " + op + " in the expression "
                    + def.getExpressionName(id));
        }
        r = def.getConstComparison(id);
        if (r == null) {
            r = def.getDecimalComparison(id);
        }
        if (r != null) {
            Object constant = r.get(4);
            if (constant == null) {
                return false;
            }
            BigDecimal value = numeric(message.getWorkFlowTemplateVariable((String) r.get(2)));
            if (value == null) {
                return false;
            }
            return compare(value, VariableTypes.decimal(constant), ((Number) r.get(3)).intValue());
        }
        Object v = value(def, id, message, depth);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        return v != null && Boolean.parseBoolean(String.valueOf(v).trim());
    }

    /** The value of a value expression: Long, String, a variable's value, or Boolean. */
    public static Object value(WorkFlowDefinition def, Long expressionId, WorkFlowMessage message)
    {
        return value(def, expressionId, message, 0);
    }

    private static Object value(WorkFlowDefinition def, Long id, WorkFlowMessage message, int depth)
    {
        if (id == null) {
            return null;
        }
        Row r = def.getIntConstant(id);
        if (r != null) {
            return WEStore.toLong(r.get(2));
        }
        r = def.getStringConstant(id);
        if (r != null) {
            return r.get(2);
        }
        r = def.getVariableRef(id);
        if (r != null) {
            return message.getWorkFlowTemplateVariable((String) r.get(VARIABLE_NAME));
        }
        if (def.getComposed(id) != null || def.getConstComparison(id) != null || def.getDecimalComparison(id) != null) {
            return Boolean.valueOf(test(def, id, message, depth + 1));
        }
        throw new IllegalStateException("The expression " + def.getExpressionName(id) + " is not stored");
    }

    private static BigDecimal numeric(Object v)
    {
        if (v == null || v instanceof Boolean) {
            return null;
        }
        if (v instanceof Double && (((Double) v).isNaN() || ((Double) v).isInfinite())) {
            return null;
        }
        if (v instanceof Float && (((Float) v).isNaN() || ((Float) v).isInfinite())) {
            return null;
        }
        try {
            return VariableTypes.decimal(v);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    static boolean compare(BigDecimal value, BigDecimal constant, int op)
    {
        int c = value.compareTo(constant);
        switch (op) {
            case OP_EQUAL: return c == 0;
            case OP_LESS_THAN: return c < 0;
            case OP_GREATER_THAN: return c > 0;
            case OP_LESS_EQUAL: return c <= 0;
            case OP_GREATER_EQUAL: return c >= 0;
            case OP_NOT_EQUAL: return c != 0;
            default: throw new IllegalStateException("Unknown relational operator " + op);
        }
    }
}
