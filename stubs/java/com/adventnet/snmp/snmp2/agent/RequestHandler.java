/*
 * Part of the stand-in for the vendor agent library: what the agent needs of every request handler
 * it serves (a scalar group, SimpleRequestHandler, or a table, BaseTableRequestHandler). A handler
 * answers for the objects getSubidList() under its base OID getOidRep(); the agent gives it the
 * varbinds of a request that fall there, with their leaf nodes, and reads back the failures it
 * records on the event.
 */
package com.adventnet.snmp.snmp2.agent;

import java.util.Hashtable;
import java.util.Vector;

public abstract class RequestHandler
{
    /** The base OID: the group's OID for scalars, the entry's OID for a table. */
    public abstract int[] getOidRep();

    /** The object (or column) sub-ids under the base. */
    protected abstract int[] getSubidList();

    /** Object name in upper case -> Integer sub-id. */
    public abstract Hashtable getObjectHash();

    /** Object name in upper case -> Integer ASN.1 type (2 INTEGER, 4 OCTET STRING). */
    public abstract Hashtable getObjectTypeHash();

    protected abstract void processGetRequest(Vector varbinds, Vector nodes, VarBindRequestEvent pe);

    protected abstract void processGetNextRequest(Vector varbinds, Vector nodes, VarBindRequestEvent pe);

    protected abstract void processSetRequest(Vector varbinds, Vector nodes, VarBindRequestEvent pe);

    /** Called by the agent after a Set request on this handler has been processed. */
    void afterSet()
    {
    }
}
