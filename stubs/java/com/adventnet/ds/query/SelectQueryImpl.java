/*
 * Stand-in for the vendor framework's select query: a base table, joins, select columns, a
 * criteria, sort columns and a range. RelationalAPI turns it into MySQL.
 */
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

public class SelectQueryImpl implements SelectQuery
{
    private List<Table> tables = new ArrayList<Table>();
    private List<Join> joins = new ArrayList<Join>();
    private List<Column> selectColumns = new ArrayList<Column>();
    private List<SortColumn> sortColumns = new ArrayList<SortColumn>();
    private Criteria criteria;
    private Range range;

    public SelectQueryImpl(Table baseTable)
    {
        tables.add(baseTable);
    }

    public void addSelectColumn(Column column) { selectColumns.add(column); }

    public void addSelectColumns(List columns)
    {
        for (Object c : columns) {
            selectColumns.add((Column) c);
        }
    }

    public List<Column> getSelectColumns() { return selectColumns; }
    public void setCriteria(Criteria criteria) { this.criteria = criteria; }
    public Criteria getCriteria() { return criteria; }

    public void addJoin(Join join)
    {
        joins.add(join);
        tables.add(join.getReferencedTable());
    }

    public List<Join> getJoins() { return joins; }
    public List<Table> getTableList() { return tables; }
    public void setRange(Range range) { this.range = range; }
    public Range getRange() { return range; }
    public void addSortColumn(SortColumn sortColumn) { sortColumns.add(sortColumn); }
    public List<SortColumn> getSortColumns() { return sortColumns; }

    @Override
    public Object clone()
    {
        try {
            SelectQueryImpl c = (SelectQueryImpl) super.clone();
            c.tables = new ArrayList<Table>(tables);
            c.joins = new ArrayList<Join>(joins);
            c.selectColumns = new ArrayList<Column>(selectColumns);
            c.sortColumns = new ArrayList<SortColumn>(sortColumns);
            return c;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString()
    {
        return "SelectQuery" + tables + " " + selectColumns + " where " + criteria;
    }
}
