/*
 * Stand-in for the vendor agent library's MIB tree node: one node of the agent's registered tree
 * (a handler's base OID and, under it, one leaf per object or column sub-id). The agent hands a
 * request handler the leaf node of each varbind.
 */
package com.adventnet.snmp.snmp2.agent;

import com.adventnet.utils.agent.AgentTableModel;

import java.util.Map;
import java.util.TreeMap;

public class AgentNode
{
    private final int[] oid;
    private final TreeMap<Integer, AgentNode> children = new TreeMap<Integer, AgentNode>(Integer::compareUnsigned);

    public AgentNode(int[] oid)
    {
        this.oid = oid.clone();
    }

    /** The last sub-identifier of the node's OID: the object or column number for a leaf. */
    public int getSubId()
    {
        return oid.length == 0 ? 0 : oid[oid.length - 1];
    }

    public int[] getOid()
    {
        return oid.clone();
    }

    /** The child for sub-id, created when missing. */
    public synchronized AgentNode addChild(int subId)
    {
        AgentNode child = children.get(subId);
        if (child == null) {
            int[] childOid = new int[oid.length + 1];
            System.arraycopy(oid, 0, childOid, 0, oid.length);
            childOid[oid.length] = subId;
            child = new AgentNode(childOid);
            children.put(subId, child);
        }
        return child;
    }

    public synchronized AgentNode getChild(int subId)
    {
        return children.get(subId);
    }

    /**
     * The leaf of this subtree nearest at or after the given OID: this node itself when it is a
     * leaf, the first leaf of the subtree when the OID comes before it, the leaf on the OID's path
     * or the next one after it when the OID lies inside, and null when the OID is past the subtree.
     */
    public synchronized AgentNode getNearestLeafCell(int[] target)
    {
        if (children.isEmpty()) {
            return this;
        }
        if (startsWith(target, oid) && target.length > oid.length) {
            int next = target[oid.length];
            for (Map.Entry<Integer, AgentNode> e : children.tailMap(next, true).entrySet()) {
                AgentNode leaf = e.getKey() == next ? e.getValue().getNearestLeafCell(target) : e.getValue().firstLeaf();
                if (leaf != null) {
                    return leaf;
                }
            }
            return null;
        }
        return AgentTableModel.compareOids(target, oid) < 0 || startsWith(target, oid) ? firstLeaf() : null;
    }

    private synchronized AgentNode firstLeaf()
    {
        return children.isEmpty() ? this : children.firstEntry().getValue().firstLeaf();
    }

    static boolean startsWith(int[] oid, int[] prefix)
    {
        if (oid.length < prefix.length) {
            return false;
        }
        for (int i = 0; i < prefix.length; i++) {
            if (oid[i] != prefix[i]) {
                return false;
            }
        }
        return true;
    }

    public String toString()
    {
        return "AgentNode " + com.adventnet.utils.agent.utils.intArrayToString(oid);
    }
}
