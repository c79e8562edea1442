/*
 * Stand-in for the vendor agent library's table model: the rows of one SNMP table, each a
 * BaseTableEntry under its instance (index) sub-identifiers, kept in SNMP order (unsigned
 * lexicographic, a prefix before its extensions) for Get and GetNext. Safe for use from the agent's
 * request thread and from threads that add rows.
 */
package com.adventnet.utils.agent;

import com.adventnet.snmp.snmp2.agent.BaseTableEntry;

import java.util.Map;
import java.util.TreeMap;

public class AgentTableModel
{
    private final TreeMap<int[], BaseTableEntry> rows = new TreeMap<int[], BaseTableEntry>(AgentTableModel::compareOids);

    public AgentTableModel()
    {
    }

    /** SNMP ordering of two sub-identifier sequences (sub-identifiers are unsigned). */
    public static int compareOids(int[] a, int[] b)
    {
        int n = Math.min(a.length, b.length);
        for (int i = 0; i < n; i++) {
            if (a[i] != b[i]) {
                return Integer.compareUnsigned(a[i], b[i]);
            }
        }
        return Integer.compare(a.length, b.length);
    }

    /** The row at exactly this instance, or null. */
    public synchronized BaseTableEntry get(int[] instance)
    {
        return instance == null ? null : rows.get(instance);
    }

    /** The row at exactly this instance, or null (the lookup the row-creation path uses). */
    public synchronized BaseTableEntry tableGet(int[] instance)
    {
        return get(instance);
    }

    /** The first row whose instance comes after the given one (the first row for null), or null. */
    public synchronized BaseTableEntry getNext(int[] instance)
    {
        Map.Entry<int[], BaseTableEntry> e = instance == null ? rows.firstEntry() : rows.higherEntry(instance);
        return e == null ? null : e.getValue();
    }

    /** The first row in SNMP order, or null when the table is empty. */
    public synchronized BaseTableEntry getFirstEntry()
    {
        Map.Entry<int[], BaseTableEntry> e = rows.firstEntry();
        return e == null ? null : e.getValue();
    }

    /** Adds the row under its instance, replacing a row already there. */
    public synchronized void addRow(BaseTableEntry entry)
    {
        int[] instance = entry.getInstanceOID();
        if (instance == null) {
            throw new IllegalArgumentException("The row has no instance");
        }
        rows.put(instance.clone(), entry);
    }

    /** Removes the row if it is the one held under its instance. */
    public synchronized void deleteRow(BaseTableEntry entry)
    {
        if (entry == null || entry.getInstanceOID() == null) {
            return;
        }
        if (rows.get(entry.getInstanceOID()) == entry) {
            rows.remove(entry.getInstanceOID());
        }
    }

    public synchronized int size()
    {
        return rows.size();
    }
}
