/*
 * Stand-in for the vendor agent library's trap forwarding table: the managers (ForwardingEntry)
 * the trap service sends every trap to, at most one entry per host and port.
 */
package com.adventnet.snmp.snmp2.agent;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class ForwardingTable
{
    private final SnmpTrapService service;
    private Vector tableVector = new Vector();

    public ForwardingTable(SnmpTrapService service)
    {
        this.service = service;
    }

    public SnmpTrapService getTrapService()
    {
        return service;
    }

    /**
     * Adds the entry; false when it names no host, a port outside 1..65535 or a version other than
     * 0, 1 (SNMPv1) and 2 (SNMPv2c), or when an entry for the same host and port exists.
     */
    public synchronized boolean addForwardingEntry(ForwardingEntry entry)
    {
        if (entry == null || entry.getV1v2ManagerHost() == null || entry.getV1v2ManagerHost().trim().length() == 0) {
            return false;
        }
        Integer port = entry.getV1v2ManagerPort();
        if (port == null || port.intValue() < 1 || port.intValue() > 65535) {
            return false;
        }
        Integer version = entry.getVersion();
        if (version != null && (version.intValue() < 0 || version.intValue() > 2)) {
            return false;
        }
        if (getForwardingEntry(entry.getV1v2ManagerHost(), port.intValue()) != null) {
            return false;
        }
        tableVector.addElement(entry);
        return true;
    }

    /** The entry for this host (case-insensitive) and port, or null. */
    public synchronized ForwardingEntry getForwardingEntry(String host, int port)
    {
        if (host == null) {
            return null;
        }
        for (Object o : tableVector) {
            ForwardingEntry e = (ForwardingEntry) o;
            if (host.trim().equalsIgnoreCase(e.getV1v2ManagerHost().trim()) && e.getV1v2ManagerPort().intValue() == port) {
                return e;
            }
        }
        return null;
    }

    /** The entries themselves (not a copy). */
    public synchronized Vector getTableVector()
    {
        return tableVector;
    }

    public synchronized void setTableVector(Vector entries)
    {
        this.tableVector = entries == null ? new Vector() : entries;
    }

    /** A copy of the entries, for sending. */
    synchronized List<ForwardingEntry> snapshot()
    {
        List<ForwardingEntry> list = new ArrayList<ForwardingEntry>();
        for (Object o : tableVector) {
            list.add((ForwardingEntry) o);
        }
        return list;
    }
}
