/*
 * Stand-in for the vendor workflow engine's template variable types: a value given to a template
 * variable is converted to the Java type of the variable's Template_Data type (INTEGER ->
 * Integer, BIGINT -> Long, DECIMAL -> BigDecimal, STRING -> String), so that tasks can cast what
 * they read back.
 */
package com.adventnet.workengine.internal;

import java.math.BigDecimal;

public final class VariableTypes
{
    private VariableTypes() { }

    /**
     * The value converted to the type; null stays null, an unknown type leaves the value as it
     * is. IllegalArgumentException when the value cannot be had in that type.
     */
    public static Object convert(Object value, String type)
    {
        if (value == null || type == null) {
            return value;
        }
        String t = type.trim().toUpperCase();
        try {
            switch (t) {
                case "INTEGER":
                case "INT":
                    if (value instanceof Integer) {
                        return value;
                    }
                    return Integer.valueOf(decimal(value).intValueExact());
                case "BIGINT":
                case "LONG":
                    if (value instanceof Long) {
                        return value;
                    }
                    return Long.valueOf(decimal(value).longValueExact());
                case "DECIMAL":
                case "DOUBLE":
                case "FLOAT":
                    if (value instanceof BigDecimal) {
                        return value;
                    }
                    return decimal(value);
                case "STRING":
                case "CHAR":
                case "VARCHAR":
                    return value instanceof String ? value : String.valueOf(value);
                case "BOOLEAN":
                    return value instanceof Boolean ? value : Boolean.valueOf(String.valueOf(value).trim());
                default:
                    return value;
            }
        } catch (ArithmeticException | NumberFormatException e) {
            throw new IllegalArgumentException("The value " + value + " is not a " + type, e);
        }
    }

    /** A number (or the text of one) as a BigDecimal; NumberFormatException otherwise. */
    public static BigDecimal decimal(Object value)
    {
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Long || value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return BigDecimal.valueOf(((Number) value).longValue());
        }
        if (value instanceof Boolean) {
            throw new NumberFormatException("Not a number: " + value);
        }
        return new BigDecimal(String.valueOf(value).trim());
    }
}
