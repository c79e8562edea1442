/*
 * Stand-in for the vendor agent library's request event: the variable bindings one request
 * handler is given, the SNMP version of the request (0 = v1, 1 = v2c), and the failures the
 * handler reports back through setFailedList.
 */
package com.adventnet.snmp.snmp2.agent;

import java.util.Vector;

public class VarBindRequestEvent
{
    private final int version;
    private final Vector varBindList;
    private final boolean rollback;
    private Vector failedList = new Vector();

    public VarBindRequestEvent(int version, Vector varBindList, boolean rollback)
    {
        this.version = version;
        this.varBindList = varBindList;
        this.rollback = rollback;
    }

    public int getVersion()
    {
        return version;
    }

    public Vector getVarBindList()
    {
        return varBindList;
    }

    /** True while a failed Set is being undone; the agent applies Sets in one pass, so false. */
    public boolean isRollback()
    {
        return rollback;
    }

    public void setFailedList(Vector failedList)
    {
        this.failedList = failedList == null ? new Vector() : failedList;
    }

    public Vector getFailedList()
    {
        return failedList;
    }
}
