/*
 * Stand-in for the vendor SNMP library's INTEGER value.
 */
package com.adventnet.snmp.snmp2;

/**
 * Holds one int, reported with the ASN.1 INTEGER tag 2.
 */
public class SnmpInt extends SnmpVar
{
    private final int value;

    public SnmpInt(int value)
    {
        this.value = value;
    }

    public int intValue()
    {
        return value;
    }

    public byte getType()
    {
        return 2;
    }

    public Object getVarObject()
    {
        return Integer.valueOf(value);
    }

    public String toString()
    {
        return String.valueOf(value);
    }
}
