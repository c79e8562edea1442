/*
 * Stand-in for the vendor agent library's table-storage listener: the object a table handler keeps
 * (addUpdateListener) to save its rows after they change.
 */
package com.adventnet.snmp.snmp2.agent;

public interface TableUpdateListener
{
    /** Saves the table's current rows. */
    void writeIntoFile();
}
