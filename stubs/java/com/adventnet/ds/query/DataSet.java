/*
 * Stand-in for the vendor framework's data set: a forward-only cursor over a query's result,
 * 1-based like JDBC. COUNT columns come back as Integer, as the framework gives them.
 */
package com.adventnet.ds.query;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

public class DataSet
{
    private final ResultSet rs;
    private final Statement stmt;
    private final ResultSetMetaData meta;

    public DataSet(ResultSet rs, Statement stmt) throws SQLException
    {
        this.rs = rs;
        this.stmt = stmt;
        this.meta = rs.getMetaData();
    }

    public boolean next() throws SQLException { return rs.next(); }

    public Object getValue(int index) throws SQLException
    {
        Object v = rs.getObject(index);
        if (v instanceof Long && meta.getColumnType(index) == Types.BIGINT
                && meta.getColumnLabel(index).toUpperCase().startsWith("COUNT(")) {
            return Integer.valueOf(((Long) v).intValue());
        }
        if (v instanceof java.math.BigInteger) {
            return Long.valueOf(((java.math.BigInteger) v).longValue());
        }
        return v;
    }

    public Object getValue(String columnName) throws SQLException { return getValue(rs.findColumn(columnName)); }
    public String getString(int index) throws SQLException { return rs.getString(index); }
    public String getString(String columnName) throws SQLException { return rs.getString(columnName); }
    public long getLong(int index) throws SQLException { return rs.getLong(index); }
    public long getLong(String columnName) throws SQLException { return rs.getLong(columnName); }
    public int getInt(int index) throws SQLException { return rs.getInt(index); }
    public int getInt(String columnName) throws SQLException { return rs.getInt(columnName); }
    public boolean wasNull() throws SQLException { return rs.wasNull(); }
    public int getColumnCount() throws SQLException { return meta.getColumnCount(); }
    public String getColumnName(int index) throws SQLException { return meta.getColumnLabel(index); }

    public void close() throws SQLException
    {
        try {
            rs.close();
        } finally {
            stmt.close();
        }
    }
}
