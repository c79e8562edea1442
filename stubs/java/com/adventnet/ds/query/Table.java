/*
 * Stand-in for the vendor framework's query table: a table name with an optional alias.
 */
package com.adventnet.ds.query;

public class Table
{
    private final String tableName;
    private final String tableAlias;

    public Table(String tableName)
    {
        this(tableName, tableName);
    }

    public Table(String tableName, String tableAlias)
    {
        this.tableName = tableName;
        this.tableAlias = tableAlias == null ? tableName : tableAlias;
    }

    public String getTableName() { return tableName; }
    public String getTableAlias() { return tableAlias; }

    @Override
    public String toString() { return tableName.equals(tableAlias) ? tableName : tableName + " " + tableAlias; }
}
