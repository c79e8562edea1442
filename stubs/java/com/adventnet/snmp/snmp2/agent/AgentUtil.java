/*
 * Stand-in for the vendor agent library's request-handler helpers: OID arithmetic, the failures a
 * handler throws for the request's SNMP version (0 = v1, 1 = v2c), index decoding, and RFC 2579
 * RowStatus handling for table rows.
 */
package com.adventnet.snmp.snmp2.agent;

import com.adventnet.snmp.snmp2.SnmpInt;
import com.adventnet.snmp.snmp2.SnmpOID;
import com.adventnet.snmp.snmp2.SnmpString;
import com.adventnet.snmp.snmp2.SnmpVar;
import com.adventnet.utilities.common.AgentException;
import com.adventnet.utils.agent.AgentTableModel;
import com.adventnet.utils.agent.RowStatusHandlerInterface;
import com.adventnet.utils.agent.utils;

import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AgentUtil
{
    private static final Logger OUT = Logger.getLogger(AgentUtil.class.getName());

    static final int VERSION_1 = 0;

    // SNMP error statuses (RFC 3416) and the SNMPv2c varbind exceptions (as signed bytes).
    static final byte NO_SUCH_NAME = 2;
    static final byte BAD_VALUE = 3;
    static final byte GEN_ERR = 5;
    static final byte NO_ACCESS = 6;
    static final byte WRONG_TYPE = 7;
    static final byte WRONG_VALUE = 10;
    static final byte NO_CREATION = 11;
    static final byte INCONSISTENT_VALUE = 12;
    static final byte NOT_WRITABLE = 17;
    static final byte NO_SUCH_OBJECT = (byte) 0x80;
    static final byte NO_SUCH_INSTANCE = (byte) 0x81;
    static final byte END_OF_MIB_VIEW = (byte) 0x82;

    private AgentUtil() { }

    /** The sub-identifiers of oid from position start on (empty when start is past the end). */
    public static int[] getInstance(int[] oid, int start)
    {
        if (start >= oid.length) {
            return new int[0];
        }
        int[] inst = new int[oid.length - start];
        System.arraycopy(oid, start, inst, 0, inst.length);
        return inst;
    }

    /** entryOid.column.instance */
    public static SnmpOID getColumnarOid(int[] entryOid, int column, int[] instance)
    {
        return new SnmpOID(utils.addIntArrays(utils.addIntArrays(entryOid, new int[]{column}), instance));
    }

    /** groupOid.subId.0 */
    public static SnmpOID getScalarSnmpOID(int[] groupOid, int subId)
    {
        return new SnmpOID(utils.addIntArrays(groupOid, new int[]{subId, 0}));
    }

    public static void throwNoSuchInstance(int version) throws AgentSnmpException
    {
        throw new AgentSnmpException("noSuchInstance", version == VERSION_1 ? NO_SUCH_NAME : NO_SUCH_INSTANCE);
    }

    public static void throwNoAccess(int version) throws AgentSnmpException
    {
        throw new AgentSnmpException("noAccess", version == VERSION_1 ? NO_SUCH_NAME : NO_ACCESS);
    }

    public static void throwNotWritable(int version) throws AgentSnmpException
    {
        throw new AgentSnmpException("notWritable", version == VERSION_1 ? NO_SUCH_NAME : NOT_WRITABLE);
    }

    public static void throwNoCreation(int version) throws AgentSnmpException
    {
        throw new AgentSnmpException("noCreation", version == VERSION_1 ? NO_SUCH_NAME : NO_CREATION);
    }

    public static void throwWrongValue(int version) throws AgentSnmpException
    {
        throw new AgentSnmpException("wrongValue", version == VERSION_1 ? BAD_VALUE : WRONG_VALUE);
    }

    /** No successor inside the handler's objects: the agent goes on to the next object. */
    public static void throwNoNextObject() throws AgentSnmpException
    {
        throw new AgentSnmpException("noNextObject", END_OF_MIB_VIEW);
    }

    /** The instrument's failure as the failure to answer for this version. */
    public static AgentSnmpException convertToAgentSnmpException(int version, AgentException ae)
    {
        byte status = ae.getErrorStatus();
        if (version == VERSION_1) {
            status = toV1Status(status);
        }
        return new AgentSnmpException(ae.getMessage(), status);
    }

    /** RFC 3584 section 4.4: the SNMPv1 error status for an SNMPv2 one. */
    static byte toV1Status(byte status)
    {
        switch (status & 0xff) {
            case 0: case 1: case 2: case 3: case 4: case 5:
                return status;
            case 7: case 8: case 9: case 10: case 12:
                return BAD_VALUE;
            case 6: case 11: case 16: case 17: case 18:
            case 0x80: case 0x81: case 0x82:
                return NO_SUCH_NAME;
            default:
                return GEN_ERR;
        }
    }

    /**
     * Decodes an instance into its index values, one type per index: 2 INTEGER (one sub-id),
     * 4 OCTET STRING (length, then one sub-id per octet), 64 IpAddress (four sub-ids), 6 OBJECT
     * IDENTIFIER (length, then the sub-ids). Returns null when the instance does not match the
     * types exactly.
     */
    public static SnmpVar[] resolveIndex(int[] instance, byte[] types)
    {
        SnmpVar[] vars = new SnmpVar[types.length];
        int pos = 0;
        for (int t = 0; t < types.length; t++) {
            switch (types[t]) {
                case 2:
                    if (pos >= instance.length) {
                        return null;
                    }
                    vars[t] = new SnmpInt(instance[pos++]);
                    break;
                case 4:
                case 6: {
                    if (pos >= instance.length) {
                        return null;
                    }
                    int len = instance[pos++];
                    if (len < 0 || pos + len > instance.length) {
                        return null;
                    }
                    if (types[t] == 4) {
                        byte[] octets = new byte[len];
                        for (int i = 0; i < len; i++) {
                            if (instance[pos + i] < 0 || instance[pos + i] > 255) {
                                return null;
                            }
                            octets[i] = (byte) instance[pos + i];
                        }
                        vars[t] = new SnmpString(octets);
                    } else {
                        vars[t] = new SnmpOID(getInstance(java.util.Arrays.copyOf(instance, pos + len), pos));
                    }
                    pos += len;
                    break;
                }
                case 64: {
                    if (pos + 4 > instance.length) {
                        return null;
                    }
                    byte[] octets = new byte[4];
                    for (int i = 0; i < 4; i++) {
                        if (instance[pos + i] < 0 || instance[pos + i] > 255) {
                            return null;
                        }
                        octets[i] = (byte) instance[pos + i];
                    }
                    vars[t] = new SnmpString(octets);
                    pos += 4;
                    break;
                }
                default:
                    return null;
            }
        }
        return pos == instance.length ? vars : null;
    }

    /**
     * Applies a Set of the RowStatus column to the row at instance (RFC 2579). entry is the row
     * held in the table, or null; newEntry is the fresh row to create when there is none. A row is
     * complete when at least columnCount of its values other than the status are set.
     * <ul>
     * <li>createAndGo (4) on a missing row: a complete newEntry is added as active (1).</li>
     * <li>createAndWait (5) on a missing row: newEntry is added as notReady (3) and kept in
     * virtualEntries until it is made active or destroyed.</li>
     * <li>active (1) / notInService (2) on an existing row: set when the row is already active or
     * notInService, or is complete.</li>
     * <li>destroy (6): the row is removed; destroying a missing row does nothing.</li>
     * </ul>
     * Returns true when a row was created or changed; false after destroy. Anything else fails
     * with wrongValue (values outside 1..6, and notReady), inconsistentValue (creating an existing
     * row, activating a missing or incomplete row), or genErr.
     */
    public static boolean validateAndSetRowStatus(SnmpVar value, VarBindRequestEvent pe, Hashtable virtualEntries,
            RowStatusHandlerInterface entry, RowStatusHandlerInterface newEntry, int[] instance,
            AgentTableModel model, int columnCount, SnmpAgent agent, String handlerName) throws AgentSnmpException
    {
        int version = pe.getVersion();
        if (!(value instanceof SnmpInt)) {
            throw new AgentSnmpException("RowStatus must be an INTEGER", version == VERSION_1 ? BAD_VALUE : WRONG_TYPE);
        }
        int status = ((SnmpInt) value).intValue();
        if (status < 1 || status > 6 || status == 3) {
            throwWrongValue(version);
        }
        String key = utils.intArrayToString(instance);
        byte inconsistent = version == VERSION_1 ? BAD_VALUE : INCONSISTENT_VALUE;
        if (entry == null) {
            if (status == 6) {
                virtualEntries.remove(key);
                return false;
            }
            if (status == 1 || status == 2) {
                throw new AgentSnmpException("No row " + key + " to make active or notInService", inconsistent);
            }
            if (!(newEntry instanceof BaseTableEntry)) {
                throw new AgentSnmpException("No row can be created in " + handlerName, GEN_ERR);
            }
            BaseTableEntry row = (BaseTableEntry) newEntry;
            row.setInstanceOID(instance);
            if (status == 4) {
                if (!isComplete(row, newEntry, columnCount)) {
                    throw new AgentSnmpException("Row " + key + " lacks values for createAndGo", inconsistent);
                }
                newEntry.setrowStatus(Integer.valueOf(1));
            } else {
                newEntry.setrowStatus(Integer.valueOf(3));
                virtualEntries.put(key, newEntry);
            }
            model.addRow(row);
            log(agent, handlerName, key, status);
            return true;
        }
        if (status == 4 || status == 5) {
            throw new AgentSnmpException("Row " + key + " exists", inconsistent);
        }
        if (status == 6) {
            if (entry instanceof BaseTableEntry) {
                model.deleteRow((BaseTableEntry) entry);
            }
            virtualEntries.remove(key);
            log(agent, handlerName, key, status);
            return false;
        }
        Integer current = entry.getrowStatus();
        boolean wasReady = current != null && (current.intValue() == 1 || current.intValue() == 2);
        if (!wasReady && (!(entry instanceof BaseTableEntry) || !isComplete((BaseTableEntry) entry, entry, columnCount))) {
            throw new AgentSnmpException("Row " + key + " lacks values to be made active", inconsistent);
        }
        entry.setrowStatus(Integer.valueOf(status));
        if (status == 1) {
            virtualEntries.remove(key);
        }
        log(agent, handlerName, key, status);
        return true;
    }

    private static boolean isComplete(BaseTableEntry row, RowStatusHandlerInterface statusRow, int columnCount)
    {
        try {
            int present = row.getAttributes().size();
            if (statusRow.getrowStatus() != null) {
                present--;
            }
            return present >= columnCount;
        } catch (Exception e) {
            return false;
        }
    }

    private static void log(SnmpAgent agent, String handlerName, String key, int status)
    {
        OUT.log(Level.FINE, "{0} on port {1}: row {2} set to status {3}",
                new Object[]{handlerName, agent == null ? "-" : String.valueOf(agent.getPort()), key, status});
    }
}
