/*
 * Stand-in for the vendor SNMP library's NULL value: the value of each variable binding of a Get or
 * GetNext request.
 */
package com.adventnet.snmp.snmp2;

public class SnmpNull extends SnmpVar
{
    public byte getType()
    {
        return 5;
    }

    public Object getVarObject()
    {
        return null;
    }

    public String toString()
    {
        return "NULL";
    }
}
