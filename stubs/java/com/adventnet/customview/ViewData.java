/*
 * Stand-in for the vendor framework's custom-view data: the rows a select-query view fetched, as a
 * table model (TableDatasetModel: one page, with its paging state).
 */
package com.adventnet.customview;

import javax.swing.table.TableModel;

public class ViewData
{
    private final TableModel model;

    public ViewData(TableModel model)
    {
        this.model = model;
    }

    public TableModel getModel() { return model; }
}
