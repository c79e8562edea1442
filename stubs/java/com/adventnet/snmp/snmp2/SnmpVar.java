/*
 * Stand-in for the vendor SNMP library's variable: the value of a variable binding, with its ASN.1
 * type tag (2 INTEGER, 4 OCTET STRING, 5 NULL, 6 OBJECT IDENTIFIER) and its Java value.
 */
package com.adventnet.snmp.snmp2;

public abstract class SnmpVar
{
    /** The ASN.1 tag of the value. */
    public abstract byte getType();

    /** The value as a Java object: Integer, String, int[] or null. */
    public abstract Object getVarObject();
}
