/*
 * Stand-in for the vendor SNMP library's OCTET STRING value, made from text (UTF-8) or from raw
 * octets such as a DateAndTime.
 */
package com.adventnet.snmp.snmp2;

import java.nio.charset.StandardCharsets;

public class SnmpString extends SnmpVar
{
    private final byte[] octets;

    public SnmpString(String value)
    {
        this.octets = value == null ? new byte[0] : value.getBytes(StandardCharsets.UTF_8);
    }

    public SnmpString(byte[] value)
    {
        this.octets = value == null ? new byte[0] : value.clone();
    }

    /** A copy of the octets. */
    public byte[] toBytes()
    {
        return octets.clone();
    }

    public byte getType()
    {
        return 4;
    }

    /** The octets read as UTF-8 text. */
    public Object getVarObject()
    {
        return new String(octets, StandardCharsets.UTF_8);
    }

    public String toString()
    {
        return (String) getVarObject();
    }
}
