/*
 * Stand-in for the vendor framework's query column: a column of a table (or table alias) named
 * by name or by its 1-based position, "*" for all columns, optionally under COUNT or DISTINCT.
 */
package com.adventnet.ds.query;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;

public class Column implements Cloneable
{
    private String tableAlias;
    private String columnName;
    private int columnIndex = -1;
    private String function;
    private boolean distinct;
    private String columnAlias;

    public Column(String tableAlias, String columnName)
    {
        this.tableAlias = tableAlias;
        this.columnName = columnName;
    }

    public Column(String tableAlias, int columnIndex)
    {
        this.tableAlias = tableAlias;
        this.columnIndex = columnIndex;
    }

    public static Column getColumn(String tableAlias, String columnName)
    {
        return new Column(tableAlias, columnName);
    }

    public String getTableAlias() { return tableAlias; }

    /** The column's name; a positional column is resolved through the table's metadata. */
    public String getColumnName()
    {
        if (columnName == null && columnIndex > 0) {
            TableDefinition td = MetaDataUtil.getDefinition(tableAlias);
            if (td == null || columnIndex > td.getColumnList().size()) {
                throw new IllegalArgumentException("No column " + columnIndex + " in table " + tableAlias);
            }
            columnName = td.getColumnList().get(columnIndex - 1).getColumnName();
        }
        return columnName;
    }

    public int getColumnIndex() { return columnIndex; }
    public String getColumnAlias() { return columnAlias; }
    public void setColumnAlias(String columnAlias) { this.columnAlias = columnAlias; }
    public String getFunction() { return function; }
    public boolean isDistinct() { return distinct; }

    public Column count()
    {
        Column c = copy();
        c.function = "COUNT";
        return c;
    }

    public Column distinct()
    {
        Column c = copy();
        c.distinct = true;
        return c;
    }

    private Column copy()
    {
        try {
            return (Column) clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The SQL text of the column, without alias. */
    public String toSQL()
    {
        String name = getColumnName();
        String prefix = tableAlias == null ? "" : "`" + tableAlias + "`.";
        String text = "*".equals(name) ? (function != null || tableAlias == null ? "*" : prefix + "*")
                : prefix + "`" + name + "`";
        if (distinct) {
            text = "DISTINCT " + text;
        }
        return function == null ? text : function + "(" + text + ")";
    }

    @Override
    public boolean equals(Object o)
    {
        if (!(o instanceof Column)) {
            return false;
        }
        Column c = (Column) o;
        return String.valueOf(tableAlias).equalsIgnoreCase(String.valueOf(c.tableAlias))
                && String.valueOf(getColumnName()).equalsIgnoreCase(String.valueOf(c.getColumnName()))
                && String.valueOf(function).equals(String.valueOf(c.function)) && distinct == c.distinct;
    }

    @Override
    public int hashCode()
    {
        return (String.valueOf(tableAlias) + "." + getColumnName()).toLowerCase().hashCode();
    }

    @Override
    public String toString() { return toSQL(); }
}
