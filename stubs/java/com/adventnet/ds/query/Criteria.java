/*
 * Stand-in for the vendor framework's query criteria: a comparison of a column with a value (or
 * another column), or two criteria joined by AND / OR. It renders itself as MySQL text (values
 * either inline or as JDBC parameters) and can also be evaluated against rows held in memory.
 */
package com.adventnet.ds.query;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.regex.Pattern;

public class Criteria implements Cloneable
{
    private Column column;
    private Object value;
    private int comparator;
    private boolean caseSensitive;
    private Criteria left;
    private Criteria right;
    private String operator;
    private boolean negated;

    public Criteria(Column column, Object value, int comparator)
    {
        this(column, value, comparator, false);
    }

    public Criteria(Column column, Object value, int comparator, boolean caseSensitive)
    {
        this.column = column;
        this.value = value;
        this.comparator = comparator;
        this.caseSensitive = caseSensitive;
    }

    private Criteria(Criteria left, String operator, Criteria right)
    {
        this.left = left;
        this.operator = operator;
        this.right = right;
    }

    public Criteria and(Criteria other)
    {
        return other == null ? this : new Criteria(this, " AND ", other);
    }

    public Criteria or(Criteria other)
    {
        return other == null ? this : new Criteria(this, " OR ", other);
    }

    public Criteria and(Column column, Object value, int comparator)
    {
        return and(new Criteria(column, value, comparator));
    }

    public Criteria or(Column column, Object value, int comparator)
    {
        return or(new Criteria(column, value, comparator));
    }

    public Criteria negate()
    {
        Criteria c = new Criteria(this, " AND ", null);
        c.negated = true;
        return c;
    }

    public Criteria getLeftCriteria() { return left; }
    public Criteria getRightCriteria() { return right; }
    public String getOperator() { return operator; }
    public Column getColumn() { return column; }
    public Object getValue() { return value; }
    public int getComparator() { return comparator; }
    public boolean isCaseSensitive() { return caseSensitive; }

    public void setValue(Object value) { this.value = value; }

    // ---------------------------------------------------------------- SQL

    /** MySQL text of this criteria with the values written inline. */
    public String toSQL()
    {
        StringBuilder sb = new StringBuilder();
        appendSQL(sb, null);
        return sb.toString();
    }

    /**
     * Appends the MySQL text of this criteria; with a parameter list the values become '?' and are
     * added to the list in order, without one they are written inline as escaped literals.
     */
    public void appendSQL(StringBuilder sb, List<Object> params)
    {
        if (column == null) {
            if (negated) {
                sb.append("NOT (");
                left.appendSQL(sb, params);
                sb.append(")");
                return;
            }
            sb.append("(");
            left.appendSQL(sb, params);
            sb.append(")").append(operator).append("(");
            right.appendSQL(sb, params);
            sb.append(")");
            return;
        }
        String col = column.toSQL();
        if (caseSensitive && !(value instanceof Column)) {
            col = "BINARY " + col;
        }
        if (value instanceof Column) {
            sb.append(col).append(' ').append(operatorText()).append(' ').append(((Column) value).toSQL());
            return;
        }
        List<Object> values = valueList(value);
        switch (comparator) {
            case QueryConstants.EQUAL:
            case QueryConstants.NOT_EQUAL:
                if (value == null) {
                    sb.append(col).append(comparator == QueryConstants.EQUAL ? " IS NULL" : " IS NOT NULL");
                    return;
                }
                if (values.size() > 1) {
                    appendIn(sb, col, values, comparator == QueryConstants.NOT_EQUAL, params);
                    return;
                }
                break;
            case QueryConstants.IN:
            case QueryConstants.NOT_IN:
                appendIn(sb, col, values, comparator == QueryConstants.NOT_IN, params);
                return;
            case QueryConstants.BETWEEN:
            case QueryConstants.NOT_BETWEEN:
                sb.append(col).append(comparator == QueryConstants.BETWEEN ? " BETWEEN " : " NOT BETWEEN ");
                appendValue(sb, values.get(0), params);
                sb.append(" AND ");
                appendValue(sb, values.get(1), params);
                return;
            case QueryConstants.LIKE:
            case QueryConstants.NOT_LIKE:
                sb.append(col).append(comparator == QueryConstants.LIKE ? " LIKE " : " NOT LIKE ");
                appendValue(sb, String.valueOf(value).replace('*', '%'), params);
                return;
            case QueryConstants.STARTS_WITH:
            case QueryConstants.ENDS_WITH:
            case QueryConstants.CONTAINS:
            case QueryConstants.NOT_CONTAINS:
                String esc = escapeLike(String.valueOf(value));
                String pattern = comparator == QueryConstants.STARTS_WITH ? esc + "%"
                        : comparator == QueryConstants.ENDS_WITH ? "%" + esc : "%" + esc + "%";
                sb.append(col).append(comparator == QueryConstants.NOT_CONTAINS ? " NOT LIKE " : " LIKE ");
                appendValue(sb, pattern, params);
                return;
            default:
                break;
        }
        sb.append(col).append(' ').append(operatorText()).append(' ');
        appendValue(sb, values.isEmpty() ? null : values.get(0), params);
    }

    private String operatorText()
    {
        switch (comparator) {
            case QueryConstants.NOT_EQUAL: return "<>";
            case QueryConstants.GREATER_EQUAL: return ">=";
            case QueryConstants.GREATER_THAN: return ">";
            case QueryConstants.LESS_EQUAL: return "<=";
            case QueryConstants.LESS_THAN: return "<";
            case QueryConstants.EQUAL: return "=";
            default: throw new IllegalArgumentException("Unsupported comparator " + comparator);
        }
    }

    private static void appendIn(StringBuilder sb, String col, List<Object> values, boolean not, List<Object> params)
    {
        if (values.isEmpty()) {
            sb.append(not ? "1=1" : "1=0");
            return;
        }
        sb.append(col).append(not ? " NOT IN (" : " IN (");
        for (int i = 0; i < values.size(); i++) {
            if (i > 0) {
                sb.append(',');
            }
            appendValue(sb, values.get(i), params);
        }
        sb.append(')');
    }

    private static void appendValue(StringBuilder sb, Object v, List<Object> params)
    {
        if (params != null) {
            sb.append('?');
            params.add(v);
        } else {
            sb.append(literal(v));
        }
    }

    /** An escaped MySQL literal for a value. */
    public static String literal(Object v)
    {
        if (v == null) {
            return "NULL";
        }
        if (v instanceof Boolean) {
            return ((Boolean) v).booleanValue() ? "1" : "0";
        }
        if (v instanceof Number) {
            return v.toString();
        }
        String s = v.toString();
        StringBuilder b = new StringBuilder("'");
        for (char ch : s.toCharArray()) {
            switch (ch) {
                case '\\': b.append("\\\\"); break;
                case '\'': b.append("\\'"); break;
                case '\0': b.append("\\0"); break;
                case '\n': b.append("\\n"); break;
                case '\r': b.append("\\r"); break;
                default: b.append(ch);
            }
        }
        return b.append('\'').toString();
    }

    private static String escapeLike(String s)
    {
        return s.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
    }

    /** The criteria value as a list: arrays and collections are spread, anything else is one item. */
    static List<Object> valueList(Object value)
    {
        List<Object> list = new ArrayList<Object>();
        if (value == null) {
            return list;
        }
        if (value instanceof Collection) {
            list.addAll((Collection<?>) value);
        } else if (value.getClass().isArray()) {
            int n = Array.getLength(value);
            for (int i = 0; i < n; i++) {
                list.add(Array.get(value, i));
            }
        } else {
            list.add(value);
        }
        return list;
    }

    // ---------------------------------------------------------------- in-memory evaluation

    /** Column value lookup for in-memory evaluation. */
    public interface ValueSource
    {
        /** The value of the column, or a thrown IllegalArgumentException when the source lacks it. */
        Object valueOf(Column column);
    }

    public boolean matches(ValueSource row)
    {
        if (column == null) {
            if (negated) {
                return !left.matches(row);
            }
            boolean l = left.matches(row);
            if (" AND ".equals(operator)) {
                return l && right.matches(row);
            }
            return l || right.matches(row);
        }
        Object actual = row.valueOf(column);
        Object expected = value instanceof Column ? row.valueOf((Column) value) : value;
        List<Object> values = valueList(expected);
        switch (comparator) {
            case QueryConstants.EQUAL:
                return expected == null ? actual == null : anyEqual(actual, values);
            case QueryConstants.NOT_EQUAL:
                return expected == null ? actual != null : actual != null && !anyEqual(actual, values);
            case QueryConstants.IN:
                return anyEqual(actual, values);
            case QueryConstants.NOT_IN:
                return actual != null && !anyEqual(actual, values);
            case QueryConstants.GREATER_EQUAL:
                return actual != null && compare(actual, expected) >= 0;
            case QueryConstants.GREATER_THAN:
                return actual != null && compare(actual, expected) > 0;
            case QueryConstants.LESS_EQUAL:
                return actual != null && compare(actual, expected) <= 0;
            case QueryConstants.LESS_THAN:
                return actual != null && compare(actual, expected) < 0;
            case QueryConstants.BETWEEN:
                return actual != null && compare(actual, values.get(0)) >= 0 && compare(actual, values.get(1)) <= 0;
            case QueryConstants.NOT_BETWEEN:
                return actual != null && !(compare(actual, values.get(0)) >= 0 && compare(actual, values.get(1)) <= 0);
            case QueryConstants.LIKE:
                return actual != null && likeRegex(String.valueOf(expected).replace('*', '%')).matcher(String.valueOf(actual)).matches();
            case QueryConstants.NOT_LIKE:
                return actual != null && !likeRegex(String.valueOf(expected).replace('*', '%')).matcher(String.valueOf(actual)).matches();
            case QueryConstants.STARTS_WITH:
                return actual != null && fold(actual).startsWith(fold(expected));
            case QueryConstants.ENDS_WITH:
                return actual != null && fold(actual).endsWith(fold(expected));
            case QueryConstants.CONTAINS:
                return actual != null && fold(actual).contains(fold(expected));
            case QueryConstants.NOT_CONTAINS:
                return actual != null && !fold(actual).contains(fold(expected));
            default:
                throw new IllegalArgumentException("Unsupported comparator " + comparator);
        }
    }

    private String fold(Object o)
    {
        return caseSensitive ? String.valueOf(o) : String.valueOf(o).toLowerCase();
    }

    private Pattern likeRegex(String like)
    {
        StringBuilder re = new StringBuilder();
        for (char ch : like.toCharArray()) {
            if (ch == '%') {
                re.append(".*");
            } else if (ch == '_') {
                re.append('.');
            } else {
                re.append(Pattern.quote(String.valueOf(ch)));
            }
        }
        return Pattern.compile(re.toString(), caseSensitive ? Pattern.DOTALL : Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
    }

    private boolean anyEqual(Object actual, List<Object> values)
    {
        for (Object v : values) {
            if (actual == null ? v == null : v != null && compare(actual, v) == 0) {
                return true;
            }
        }
        return false;
    }

    private int compare(Object a, Object b)
    {
        if (b == null) {
            return 1;
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.compare(truth(a), truth(b));
        }
        BigDecimal na = number(a);
        BigDecimal nb = number(b);
        if (na != null && nb != null) {
            return na.compareTo(nb);
        }
        if (a instanceof java.util.Date && b instanceof java.util.Date) {
            return ((java.util.Date) a).compareTo((java.util.Date) b);
        }
        return caseSensitive ? String.valueOf(a).compareTo(String.valueOf(b))
                : String.valueOf(a).compareToIgnoreCase(String.valueOf(b));
    }

    private static boolean truth(Object o)
    {
        if (o instanceof Boolean) {
            return (Boolean) o;
        }
        if (o instanceof Number) {
            return ((Number) o).doubleValue() != 0;
        }
        return "true".equalsIgnoreCase(String.valueOf(o)) || "1".equals(String.valueOf(o));
    }

    private static BigDecimal number(Object o)
    {
        if (o instanceof Double || o instanceof Float) {
            double d = ((Number) o).doubleValue();
            return Double.isNaN(d) || Double.isInfinite(d) ? null : BigDecimal.valueOf(d);
        }
        if (o instanceof Number) {
            return new BigDecimal(o.toString());
        }
        if (o instanceof String) {
            try {
                return new BigDecimal(((String) o).trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    @Override
    public String toString()
    {
        return toSQL();
    }
}
