/*
 * Stand-in for the vendor agent library's change event: a table handler creates one per varbind of
 * a request (PDU type 0xA0 Get, 0xA1 GetNext, 0xA3 Set, as a signed byte) and fires it before it
 * answers.
 */
package com.adventnet.snmp.snmp2.agent;

import com.adventnet.snmp.snmp2.SnmpOID;
import com.adventnet.snmp.snmp2.SnmpVarBind;

public class ChangeEvent
{
    private final Object source;
    private final byte requestType;
    private final int subId;
    private final SnmpVarBind varBind;
    private final int[] oid;

    public ChangeEvent(Object source, byte requestType, int subId, SnmpVarBind varBind, int[] oid)
    {
        this.source = source;
        this.requestType = requestType;
        this.subId = subId;
        this.varBind = varBind;
        this.oid = oid;
    }

    public String toString()
    {
        String type;
        switch (requestType & 0xff) {
            case 0xA0: type = "GET"; break;
            case 0xA1: type = "GETNEXT"; break;
            case 0xA3: type = "SET"; break;
            default: type = "PDU 0x" + Integer.toHexString(requestType & 0xff); break;
        }
        return type + " column " + subId + " " + new SnmpOID(oid) + " (" + varBind + ") in "
                + source.getClass().getSimpleName();
    }
}
