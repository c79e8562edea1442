/*
 * Stand-in for the vendor agent library's plain trap forwarding table, and its factory of
 * forwarding entries.
 */
package com.adventnet.snmp.snmp2.agent;

public class SimpleTrapForwardingTable extends ForwardingTable
{
    public SimpleTrapForwardingTable(SnmpTrapService service)
    {
        super(service);
    }

    public static ForwardingEntry createForwardingEntry(Integer hostType, String host, Integer port, Integer version,
            String community, Long timeout, Long retries)
    {
        return new ForwardingEntry(hostType, host == null ? null : host.trim(), port, version, community, timeout, retries);
    }
}
