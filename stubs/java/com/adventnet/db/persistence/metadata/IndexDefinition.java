/*
 * Stand-in for the vendor framework's index metadata.
 */
package com.adventnet.db.persistence.metadata;

import java.util.ArrayList;
import java.util.List;

public class IndexDefinition
{
    private String name;
    private final List<String> columns = new ArrayList<String>();

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public void addColumn(String column) { columns.add(column); }
    public List<String> getColumns() { return columns; }
}
