/*
 * Stand-in for the vendor SNMP library's OBJECT IDENTIFIER: a sequence of sub-identifiers, also
 * usable as a value.
 */
package com.adventnet.snmp.snmp2;

public class SnmpOID extends SnmpVar
{
    private final int[] subids;

    public SnmpOID(int[] subids)
    {
        this.subids = subids == null ? new int[0] : subids.clone();
    }

    /** The sub-identifiers as an int[] (a copy). */
    public Object toValue()
    {
        return subids.clone();
    }

    public byte getType()
    {
        return 6;
    }

    public Object getVarObject()
    {
        return toValue();
    }

    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < subids.length; i++) {
            if (i > 0) {
                sb.append('.');
            }
            sb.append(subids[i] & 0xffffffffL);
        }
        return sb.toString();
    }
}
