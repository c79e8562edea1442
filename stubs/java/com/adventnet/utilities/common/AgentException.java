/*
 * Stand-in for the vendor agent library's instrumentation exception: an instrument or table entry
 * throws it with an SNMP error status (for example 10, wrongValue) and the request handler turns it
 * into an AgentSnmpException for the request's version.
 */
package com.adventnet.utilities.common;

public class AgentException extends Exception
{
    private final byte errorStatus;

    public AgentException(String message, byte errorStatus)
    {
        super(message);
        this.errorStatus = errorStatus;
    }

    /** The SNMPv2 error status this failure stands for. */
    public byte getErrorStatus()
    {
        return errorStatus;
    }

    public String toString()
    {
        return "AgentException(status " + errorStatus + "): " + getMessage();
    }
}
