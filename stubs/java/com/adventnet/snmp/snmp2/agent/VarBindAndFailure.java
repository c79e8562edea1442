/*
 * Stand-in for the vendor agent library's failure record: the failure of one variable binding and
 * its position in the list the request handler was given.
 */
package com.adventnet.snmp.snmp2.agent;

public class VarBindAndFailure
{
    private final AgentSnmpException exception;
    private final int index;

    public VarBindAndFailure(AgentSnmpException exception, int index)
    {
        this.exception = exception;
        this.index = index;
    }

    public AgentSnmpException getException()
    {
        return exception;
    }

    public int getIndex()
    {
        return index;
    }

    public String toString()
    {
        return "#" + index + " " + exception;
    }
}
