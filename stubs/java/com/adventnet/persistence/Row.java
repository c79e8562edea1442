/*
 * Stand-in for the vendor framework's row: the values of one table row in the column order of the
 * table's definition (1-based), pre-filled with the column defaults and, for generated keys, with
 * placeholders that Persistence.add fills. Values set are converted to the column's Java type.
 */
package com.adventnet.persistence;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.persistence.internal.UniqueValueHolder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

public class Row implements Cloneable, java.io.Serializable
{
    private final String tableName;
    private transient TableDefinition definition;
    private Object[] values;
    private TreeSet<Integer> changed = new TreeSet<Integer>();
    /** The key values the row had in the database, used to find it on update and delete. */
    Object[] storedKey;

    public Row(String tableName)
    {
        TableDefinition td = MetaDataUtil.getDefinition(tableName);
        if (td == null) {
            throw new IllegalArgumentException("Unknown table " + tableName);
        }
        this.definition = td;
        this.tableName = td.getTableName();
        List<ColumnDefinition> cols = td.getColumnList();
        values = new Object[cols.size()];
        for (int i = 0; i < values.length; i++) {
            ColumnDefinition cd = cols.get(i);
            if (cd.getUniqueValueGeneration() != null) {
                UniqueValueHolder uvh = new UniqueValueHolder();
                uvh.setGeneratorName(cd.getUniqueValueGeneration().getGeneratorName());
                uvh.setTableName(td.getTableName());
                values[i] = uvh;
            } else {
                values[i] = cd.getDefaultValue();
            }
        }
    }

    TableDefinition getDefinition()
    {
        if (definition == null) {
            definition = MetaDataUtil.getDefinition(tableName);
        }
        return definition;
    }

    public String getTableName() { return tableName; }

    public List<String> getColumns() { return getDefinition().getColumnNames(); }

    public List<Object> getValues() { return new ArrayList<Object>(Arrays.asList(values)); }

    public int[] getKeyIndices() { return getDefinition().getKeyIndices(); }

    public int findColumn(String columnName)
    {
        int idx = getDefinition().getColumnIndex(columnName);
        if (idx < 0) {
            throw new IllegalArgumentException("Unknown column " + columnName + " in the table " + tableName);
        }
        return idx;
    }

    public Object get(String columnName) { return get(findColumn(columnName)); }

    public Object get(int columnIndex)
    {
        check(columnIndex);
        return values[columnIndex - 1];
    }

    public void set(String columnName, Object value) { set(findColumn(columnName), value); }

    public void set(int columnIndex, Object value)
    {
        check(columnIndex);
        Object v = value;
        if (!(v instanceof UniqueValueHolder)) {
            v = MetaDataUtil.convert(v, getDefinition().getColumnList().get(columnIndex - 1).getDataType());
        }
        Object old = values[columnIndex - 1];
        values[columnIndex - 1] = v;
        // a row never stored (one built to update the stored row of its key) writes every column set
        if (storedKey == null || (old == null ? v != null : !old.equals(v))) {
            changed.add(columnIndex);
        }
    }

    /** The 1-based indexes of the columns set to a new value since the row was read, or null. */
    public int[] getChangedColumnIndex()
    {
        if (changed.isEmpty()) {
            return null;
        }
        int[] idx = new int[changed.size()];
        int i = 0;
        for (Integer c : changed) {
            idx[i++] = c;
        }
        return idx;
    }

    public Object[] getPKValues()
    {
        int[] keys = getKeyIndices();
        Object[] pk = new Object[keys.length];
        for (int i = 0; i < keys.length; i++) {
            pk[i] = get(keys[i]);
        }
        return pk;
    }

    void setRaw(int columnIndex, Object value) { values[columnIndex - 1] = value; }

    /** Marks the row as read from (or written to) the database: no changes, key remembered. */
    void markStored()
    {
        changed.clear();
        storedKey = getPKValues();
    }

    private void check(int columnIndex)
    {
        if (columnIndex < 1 || columnIndex > values.length) {
            throw new ArrayIndexOutOfBoundsException("Column index " + columnIndex + " out of 1.." + values.length
                    + " in the table " + tableName);
        }
    }

    @Override
    public Object clone()
    {
        try {
            Row r = (Row) super.clone();
            r.values = values.clone();
            r.changed = new TreeSet<Integer>(changed);
            return r;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder("<").append(tableName);
        List<String> cols = getColumns();
        for (int i = 0; i < values.length; i++) {
            sb.append(' ').append(cols.get(i)).append("=\"").append(values[i]).append('"');
        }
        return sb.append("/>").toString();
    }
}
