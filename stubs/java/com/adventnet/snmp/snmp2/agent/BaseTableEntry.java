/*
 * Stand-in for the vendor agent library's table row: a row of an SNMP table under its instance
 * (index) sub-identifiers, whose column values are read and written by Integer column sub-id.
 */
package com.adventnet.snmp.snmp2.agent;

import com.adventnet.utilities.common.AgentException;

import java.util.Hashtable;
import java.util.Vector;

public abstract class BaseTableEntry
{
    private int[] instanceOID;

    public int[] getInstanceOID()
    {
        return instanceOID;
    }

    public void setInstanceOID(int[] instanceOID)
    {
        this.instanceOID = instanceOID == null ? null : instanceOID.clone();
    }

    /** The row's values that are set, keyed by Integer column sub-id. */
    public abstract Hashtable getAttributes() throws Exception;

    /** Writes the values (keyed by Integer column sub-id) of the columns listed, in list order. */
    public abstract void setAttributes(Hashtable values, Vector subIdList) throws AgentException;

    /** The column setAttributes was writing when it failed. */
    public abstract Integer getFailedSubId();
}
