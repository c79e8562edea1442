package com.adventnet.client.components.table.web;

import java.util.ArrayList;
import java.util.List;

/**
 * Table data model of the views whose rows do not come from SQL (the live call list read from the
 * VoIP cache, the full-text search results): the caller hands it the rows of the page, the column
 * names and the column types, and sets the paging state (first and last row, page length, total).
 */
public class VQMTableDatasetModel extends TableDatasetModel
{
    public VQMTableDatasetModel()
    {
        super();
    }

    /**
     * Sets the rows of the page. Each row is a List of values in column order; a row that is not a
     * List is taken as a single value. A null list means no rows.
     */
    public void setTableData(List tableData)
    {
        List<List<Object>> data = new ArrayList<List<Object>>();
        if (tableData != null) {
            for (Object row : tableData) {
                if (row instanceof List) {
                    data.add(new ArrayList<Object>((List<?>) row));
                } else {
                    List<Object> single = new ArrayList<Object>();
                    single.add(row);
                    data.add(single);
                }
            }
        }
        setRows(data);
    }

    /** Sets the column names, in order. */
    public void setColumnNames(List columnNames)
    {
        List<String> names = new ArrayList<String>();
        if (columnNames != null) {
            for (Object n : columnNames) {
                names.add(String.valueOf(n));
            }
        }
        setColumns(names, new ArrayList<Class<?>>(columnTypes));
    }

    /** Sets the column types (Class objects), by column position; a missing or unknown type is Object. */
    public void setColumnTypes(Object[] types)
    {
        List<Class<?>> list = new ArrayList<Class<?>>();
        for (int i = 0; i < columnNames.size(); i++) {
            Object t = types != null && i < types.length ? types[i] : null;
            list.add(t instanceof Class ? (Class<?>) t : Object.class);
        }
        setColumns(columnNames, list);
    }

    @Override
    public void setEndIndex(long endIndex)
    {
        super.setEndIndex(endIndex);
    }
}
