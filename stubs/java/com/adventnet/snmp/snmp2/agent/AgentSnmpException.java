/*
 * Stand-in for the vendor agent library's request failure. It carries the SNMP error status to
 * answer with (1..18), or for SNMPv2c the varbind exception tags 0x80 noSuchObject, 0x81
 * noSuchInstance and 0x82 endOfMibView (as signed bytes).
 */
package com.adventnet.snmp.snmp2.agent;

public class AgentSnmpException extends Exception
{
    private final byte errorStatus;

    public AgentSnmpException(String message, byte errorStatus)
    {
        super(message);
        this.errorStatus = errorStatus;
    }

    public byte getErrorStatus()
    {
        return errorStatus;
    }

    public String toString()
    {
        return "AgentSnmpException(status " + (errorStatus & 0xff) + "): " + getMessage();
    }
}
