/*
 * Stand-in for the vendor SNMP library's variable binding: an object identifier and its value.
 * Request handlers change both in place while they answer, and use the binding itself as a
 * Hashtable key, so equality stays the identity of the object.
 */
package com.adventnet.snmp.snmp2;

public class SnmpVarBind
{
    private SnmpOID objectID;
    private SnmpVar variable;

    public SnmpVarBind(SnmpOID objectID, SnmpVar variable)
    {
        this.objectID = objectID;
        this.variable = variable == null ? new SnmpNull() : variable;
    }

    public SnmpOID getObjectID()
    {
        return objectID;
    }

    public void setObjectID(SnmpOID objectID)
    {
        this.objectID = objectID;
    }

    public SnmpVar getVariable()
    {
        return variable;
    }

    public void setVariable(SnmpVar variable)
    {
        this.variable = variable == null ? new SnmpNull() : variable;
    }

    public String toString()
    {
        return objectID + " = " + variable;
    }
}
