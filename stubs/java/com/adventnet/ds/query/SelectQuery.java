/*
 * Stand-in for the vendor framework's select query.
 */
package com.adventnet.ds.query;

import java.util.List;

public interface SelectQuery extends Cloneable
{
    void addSelectColumn(Column column);
    void addSelectColumns(List columns);
    List<Column> getSelectColumns();
    void setCriteria(Criteria criteria);
    Criteria getCriteria();
    void addJoin(Join join);
    List<Join> getJoins();
    List<Table> getTableList();
    void setRange(Range range);
    Range getRange();
    void addSortColumn(SortColumn sortColumn);
    List<SortColumn> getSortColumns();
    Object clone();
}
