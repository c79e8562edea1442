/*
 * Stand-in for the vendor framework's table metadata: a table's columns, keys and indexes, as
 * read back from the live MariaDB schema by MetaDataUtil, or built by the caller for createTable.
 */
package com.adventnet.db.persistence.metadata;

import java.util.ArrayList;
import java.util.List;

public class TableDefinition
{
    private String tableName;
    private String description;
    private String displayName;
    private final List<ColumnDefinition> columns = new ArrayList<ColumnDefinition>();
    private PrimaryKeyDefinition primaryKey;
    private final List<UniqueKeyDefinition> uniqueKeys = new ArrayList<UniqueKeyDefinition>();
    private final List<IndexDefinition> indexes = new ArrayList<IndexDefinition>();
    private final List<ForeignKeyDefinition> foreignKeys = new ArrayList<ForeignKeyDefinition>();

    public String getTableName() { return tableName; }
    public void setTableName(String tableName) { this.tableName = tableName; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public String getDisplayName() { return displayName; }
    public void setDisplayName(String displayName) { this.displayName = displayName; }

    public void addColumnDefinition(ColumnDefinition cd) { columns.add(cd); }
    public List<ColumnDefinition> getColumnList() { return columns; }

    public ArrayList<String> getColumnNames()
    {
        ArrayList<String> names = new ArrayList<String>();
        for (ColumnDefinition cd : columns) {
            names.add(cd.getColumnName());
        }
        return names;
    }

    public ColumnDefinition getColumnDefinitionByName(String name)
    {
        for (ColumnDefinition cd : columns) {
            if (cd.getColumnName().equalsIgnoreCase(name)) {
                return cd;
            }
        }
        return null;
    }

    /** 1-based position of the column, -1 when the table has no such column. */
    public int getColumnIndex(String name)
    {
        for (int i = 0; i < columns.size(); i++) {
            if (columns.get(i).getColumnName().equalsIgnoreCase(name)) {
                return i + 1;
            }
        }
        return -1;
    }

    public String getColumnType(String name)
    {
        ColumnDefinition cd = getColumnDefinitionByName(name);
        return cd == null ? null : cd.getDataType();
    }

    public PrimaryKeyDefinition getPrimaryKey() { return primaryKey; }
    public void setPrimaryKey(PrimaryKeyDefinition pk) { this.primaryKey = pk; }

    /** The primary key's 1-based column positions, ascending. */
    public int[] getKeyIndices()
    {
        if (primaryKey == null) {
            return new int[0];
        }
        List<String> pkCols = primaryKey.getColumnList();
        int[] idx = new int[pkCols.size()];
        for (int i = 0; i < idx.length; i++) {
            idx[i] = getColumnIndex(pkCols.get(i));
        }
        java.util.Arrays.sort(idx);
        return idx;
    }

    public List<UniqueKeyDefinition> getUniqueKeys() { return uniqueKeys; }
    public void addUniqueKey(UniqueKeyDefinition uk) { uniqueKeys.add(uk); }
    public List<IndexDefinition> getIndexes() { return indexes; }
    public void addIndex(IndexDefinition index) { indexes.add(index); }
    public List<ForeignKeyDefinition> getForeignKeyList() { return foreignKeys; }
    public void addForeignKey(ForeignKeyDefinition fk) { foreignKeys.add(fk); }

    @Override
    public String toString()
    {
        return "<TableDefinition " + tableName + " " + getColumnNames() + ">";
    }
}
