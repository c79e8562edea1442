/*
 * Stand-in for the vendor web framework's table data model: the rows of one page of a table view
 * (a Swing TableModel over the column names, column types and row values), with the paging state
 * of the page - the 1-based index of its first row in the whole result, the index of its last row,
 * the page length and the total number of rows - and the column and order it is sorted by.
 */
package com.adventnet.client.components.table.web;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

public class TableDatasetModel implements TableModel
{
    protected List<String> columnNames = new ArrayList<String>();
    protected List<Class<?>> columnTypes = new ArrayList<Class<?>>();
    protected List<List<Object>> rows = new ArrayList<List<Object>>();
    private final List<TableModelListener> listeners = new CopyOnWriteArrayList<TableModelListener>();

    private long startIndex = 1;
    private long endIndex = -1;
    private long pageLength = -1;
    private long totalRecordsCount = -1;
    private String sortColumn;
    private String sortOrder;

    /** An empty model; the subclass fills it. */
    protected TableDatasetModel()
    {
    }

    /** A model of these columns (names and types, in order) and rows (each a list of values in column order). */
    public TableDatasetModel(List<String> columnNames, List<Class<?>> columnTypes, List<List<Object>> rows)
    {
        setColumns(columnNames, columnTypes);
        setRows(rows);
    }

    protected void setColumns(List<String> names, List<Class<?>> types)
    {
        columnNames = names == null ? new ArrayList<String>() : new ArrayList<String>(names);
        columnTypes = new ArrayList<Class<?>>();
        for (int i = 0; i < columnNames.size(); i++) {
            Class<?> t = types != null && i < types.size() ? types.get(i) : null;
            columnTypes.add(t == null ? Object.class : t);
        }
        fireChanged();
    }

    protected void setRows(List<List<Object>> data)
    {
        rows = data == null ? new ArrayList<List<Object>>() : data;
        fireChanged();
    }

    private void fireChanged()
    {
        TableModelEvent ev = new TableModelEvent(this, TableModelEvent.HEADER_ROW);
        for (TableModelListener l : listeners) {
            l.tableChanged(ev);
        }
    }

    // ---------------------------------------------------------------- TableModel

    public int getRowCount() { return rows.size(); }

    public int getColumnCount() { return columnNames.size(); }

    public String getColumnName(int columnIndex) { return columnNames.get(columnIndex); }

    public Class<?> getColumnClass(int columnIndex) { return columnTypes.get(columnIndex); }

    public boolean isCellEditable(int rowIndex, int columnIndex) { return false; }

    public Object getValueAt(int rowIndex, int columnIndex)
    {
        List<Object> row = rows.get(rowIndex);
        return row == null || columnIndex >= row.size() ? null : row.get(columnIndex);
    }

    public void setValueAt(Object value, int rowIndex, int columnIndex)
    {
        List<Object> row = rows.get(rowIndex);
        while (row.size() <= columnIndex) {
            row.add(null);
        }
        row.set(columnIndex, value);
        TableModelEvent ev = new TableModelEvent(this, rowIndex, rowIndex, columnIndex);
        for (TableModelListener l : listeners) {
            l.tableChanged(ev);
        }
    }

    public void addTableModelListener(TableModelListener l) { listeners.add(l); }

    public void removeTableModelListener(TableModelListener l) { listeners.remove(l); }

    // ---------------------------------------------------------------- columns and paging

    /** The index of the column of this name (exact, else ignoring case), or -1. */
    public int getColumnIndex(String name)
    {
        int i = columnNames.indexOf(name);
        if (i >= 0) {
            return i;
        }
        for (int k = 0; k < columnNames.size(); k++) {
            if (columnNames.get(k).equalsIgnoreCase(name)) {
                return k;
            }
        }
        return -1;
    }

    public List<String> getColumnNames() { return new ArrayList<String>(columnNames); }

    /** The 1-based index of the page's first row in the whole result (0 for an empty result). */
    public long getStartIndex() { return startIndex; }

    public void setStartIndex(long startIndex) { this.startIndex = startIndex; }

    /** The index of the page's last row: as set, else the first row's index plus the rows of the page, less one. */
    public long getEndIndex()
    {
        if (endIndex >= 0) {
            return endIndex;
        }
        if (rows.isEmpty()) {
            return 0;
        }
        return Math.max(startIndex, 1) + rows.size() - 1;
    }

    public void setEndIndex(long endIndex) { this.endIndex = endIndex; }

    /** The page length; the number of rows of the page when none was set. */
    public long getPageLength() { return pageLength >= 0 ? pageLength : rows.size(); }

    public void setPageLength(long pageLength) { this.pageLength = pageLength; }

    /** The number of rows of the whole result; the rows of the page when it is not known. */
    public long getTotalRecordsCount() { return totalRecordsCount >= 0 ? totalRecordsCount : rows.size(); }

    public void setTotalRecordsCount(long totalRecordsCount) { this.totalRecordsCount = totalRecordsCount; }

    public String getSortColumn() { return sortColumn; }

    /** "ASC" or "DESC". */
    public String getSortOrder() { return sortOrder; }

    public void setSortColumn(String column, String order)
    {
        this.sortColumn = column;
        this.sortOrder = order;
    }
}
