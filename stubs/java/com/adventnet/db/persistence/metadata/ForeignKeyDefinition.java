/*
 * Stand-in for the vendor framework's foreign key metadata: the slave (referring) table's columns
 * and the master (referred) table's columns, in matching order.
 */
package com.adventnet.db.persistence.metadata;

import java.util.ArrayList;
import java.util.List;

public class ForeignKeyDefinition
{
    private String name;
    private String slaveTableName;
    private String masterTableName;
    private final List<String> fkColumns = new ArrayList<String>();
    private final List<String> fkRefColumns = new ArrayList<String>();

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getSlaveTableName() { return slaveTableName; }
    public void setSlaveTableName(String slaveTableName) { this.slaveTableName = slaveTableName; }
    public String getMasterTableName() { return masterTableName; }
    public void setMasterTableName(String masterTableName) { this.masterTableName = masterTableName; }
    public List<String> getFkColumns() { return fkColumns; }
    public List<String> getFkRefColumns() { return fkRefColumns; }
}
