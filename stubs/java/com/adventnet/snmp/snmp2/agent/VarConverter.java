/*
 * Part of the stand-in for the vendor agent library: converts the library's values and OIDs to and
 * from SNMP4J's, which does the protocol work.
 */
package com.adventnet.snmp.snmp2.agent;

import com.adventnet.snmp.snmp2.SnmpInt;
import com.adventnet.snmp.snmp2.SnmpNull;
import com.adventnet.snmp.snmp2.SnmpOID;
import com.adventnet.snmp.snmp2.SnmpString;
import com.adventnet.snmp.snmp2.SnmpVar;
import com.adventnet.snmp.snmp2.SnmpVarBind;

import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.Null;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;

final class VarConverter
{
    private VarConverter() { }

    /** A value of another SNMP type (Counter32, TimeTicks, IpAddress ...) carried through as is. */
    static final class ForeignVar extends SnmpVar
    {
        private final Variable variable;

        ForeignVar(Variable variable)
        {
            this.variable = variable;
        }

        public byte getType()
        {
            return (byte) variable.getSyntax();
        }

        public Object getVarObject()
        {
            return variable.toString();
        }

        public String toString()
        {
            return variable.getSyntaxString() + ": " + variable;
        }
    }

    static SnmpVar fromVariable(Variable v)
    {
        if (v == null || v instanceof Null) {
            return new SnmpNull();
        }
        if (v instanceof Integer32) {
            return new SnmpInt(((Integer32) v).getValue());
        }
        if (v instanceof OctetString) {
            return new SnmpString(((OctetString) v).getValue());
        }
        if (v instanceof OID) {
            return new SnmpOID(((OID) v).getValue());
        }
        return new ForeignVar(v);
    }

    static Variable toVariable(SnmpVar v)
    {
        if (v == null || v instanceof SnmpNull) {
            return Null.instance;
        }
        if (v instanceof SnmpInt) {
            return new Integer32(((SnmpInt) v).intValue());
        }
        if (v instanceof SnmpString) {
            return new OctetString(((SnmpString) v).toBytes());
        }
        if (v instanceof SnmpOID) {
            return new OID((int[]) ((SnmpOID) v).toValue());
        }
        if (v instanceof ForeignVar) {
            return ((ForeignVar) v).variable;
        }
        return new OctetString(String.valueOf(v.getVarObject()));
    }

    static OID toOID(SnmpOID oid)
    {
        return new OID((int[]) oid.toValue());
    }

    static int[] toInts(SnmpOID oid)
    {
        return (int[]) oid.toValue();
    }

    static SnmpVarBind fromVariableBinding(VariableBinding vb)
    {
        return new SnmpVarBind(new SnmpOID(vb.getOid().getValue()), fromVariable(vb.getVariable()));
    }

    static VariableBinding toVariableBinding(SnmpVarBind vb)
    {
        return new VariableBinding(toOID(vb.getObjectID()), toVariable(vb.getVariable()));
    }
}
