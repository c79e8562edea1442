/*
 * Stand-in for the vendor framework's foreign key metadata: the slave (referring) table's columns
 * and the master (referred) table's columns, in matching order.
 */
package com.adventnet.db.persistence.metadata;

import java.util.ArrayList;
import java.util.List;

public class ForeignKeyDefinition
{
    public static final int ON_DELETE_RESTRICT = 0;
    public static final int ON_DELETE_CASCADE = 1;
    public static final int ON_DELETE_SET_NULL = 2;

    private String name;
    private String slaveTableName;
    private String masterTableName;
    private int constraints = ON_DELETE_RESTRICT;
    private final List<String> fkColumns = new ArrayList<String>();
    private final List<String> fkRefColumns = new ArrayList<String>();

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getSlaveTableName() { return slaveTableName; }
    public void setSlaveTableName(String slaveTableName) { this.slaveTableName = slaveTableName; }
    public String getMasterTableName() { return masterTableName; }
    public void setMasterTableName(String masterTableName) { this.masterTableName = masterTableName; }
    /** What deleting a master row does to its slave rows: ON_DELETE_RESTRICT, _CASCADE or _SET_NULL. */
    public int getConstraints() { return constraints; }
    public void setConstraints(int constraints) { this.constraints = constraints; }
    public List<String> getFkColumns() { return fkColumns; }
    public List<String> getFkRefColumns() { return fkRefColumns; }
}
