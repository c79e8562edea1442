/*
 * Stand-in for the vendor framework's update query.
 */
package com.adventnet.ds.query;

import java.util.LinkedHashMap;
import java.util.Map;

public class UpdateQueryImpl implements UpdateQuery
{
    private final String tableName;
    private Criteria criteria;
    private final Map<String, Object> updateColumns = new LinkedHashMap<String, Object>();

    public UpdateQueryImpl(String tableName)
    {
        this.tableName = tableName;
    }

    public String getTableName() { return tableName; }
    public void setCriteria(Criteria criteria) { this.criteria = criteria; }
    public Criteria getCriteria() { return criteria; }
    public void setUpdateColumn(String columnName, Object value) { updateColumns.put(columnName, value); }
    public Map<String, Object> getUpdateColumns() { return updateColumns; }
}
