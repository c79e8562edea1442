/*
 * Stand-in for the vendor framework's update query: new values for columns of the rows of one
 * table that match a criteria.
 */
package com.adventnet.ds.query;

import java.util.Map;

public interface UpdateQuery
{
    String getTableName();
    void setCriteria(Criteria criteria);
    Criteria getCriteria();
    void setUpdateColumn(String columnName, Object value);
    Map<String, Object> getUpdateColumns();
}
