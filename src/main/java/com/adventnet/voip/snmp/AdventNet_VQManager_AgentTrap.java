/*
 * Sends the agent's severity notifications, carrying the current values of the objects they name.
 * The four named senders only fix the severity for sendTrap. sendTrap checks the severity and lets
 * addGroup turn each group of notif into varbinds read from that group's request handler on the
 * agent. It then appends extra and sends to NOTIFICATIONS_OID plus the severity through the
 * agent's trap service. The agent must have its request handlers in place before a send, because
 * each group is looked up through getRequestHandler.
 */
package com.adventnet.voip.snmp;

import com.adventnet.snmp.snmp2.SnmpInt;
import com.adventnet.snmp.snmp2.SnmpOID;
import com.adventnet.snmp.snmp2.SnmpString;
import com.adventnet.snmp.snmp2.SnmpVar;
import com.adventnet.snmp.snmp2.SnmpVarBind;
import com.adventnet.snmp.snmp2.agent.AgentUtil;
import com.adventnet.snmp.snmp2.agent.BaseTableEntry;
import com.adventnet.snmp.snmp2.agent.BaseTableRequestHandler;
import com.adventnet.snmp.snmp2.agent.SimpleRequestHandler;
import com.adventnet.utils.agent.utils;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The notifications of the agent, one per alarm severity, under vqManagerNotifications
 * 1.3.6.1.4.1.2162.100.3.0: vqManagerClearTrap .1, vqManagerWarningTrap .2, vqManagerMajorTrap .3,
 * vqManagerCriticalTrap .4 (the numbers are the SeverityInfo values). As SNMPv1 traps: enterprise
 * 1.3.6.1.4.1.2162.100.3, generic trap 6, specific trap 1 to 4.
 *
 * Each send method takes the objects to carry: notif maps a group name ("alarmTable",
 * "callsummary" or "sip") to a Vector of object names (for example "alarmID", "alarmMessage"),
 * instance maps the group name to the row instance (int[]) for a table; extra is a Vector of further
 * SnmpVarBinds, or null. The values are the current ones of the agent. Each method returns the number
 * of managers the trap was sent to.
 */
public class AdventNet_VQManager_AgentTrap
{
    private static final Logger OUT = Logger.getLogger(AdventNet_VQManager_AgentTrap.class.getName());

    /**
     * The severity is appended as the last sub-identifier: severity 3 gives
     * 1.3.6.1.4.1.2162.100.3.0.3.
     */
    public static final int[] NOTIFICATIONS_OID = {1, 3, 6, 1, 4, 1, 2162, 100, 3, 0};
    /**
     * These four values match alarmSeverity in AlarmEntry and bound what sendTrap accepts.
     */
    public static final int CLEAR = 1;
    public static final int WARNING = 2;
    public static final int MAJOR = 3;
    public static final int CRITICAL = 4;

    private final AdventNet_VQManager_Agent agent;

    public AdventNet_VQManager_AgentTrap(AdventNet_VQManager_Agent agent)
    {
        this.agent = agent;
    }

    public int sendVqManagerClearTrap(Hashtable notif, Hashtable instance, Vector extra)
    {
        return sendTrap(CLEAR, notif, instance, extra);
    }

    public int sendVqManagerWarningTrap(Hashtable notif, Hashtable instance, Vector extra)
    {
        return sendTrap(WARNING, notif, instance, extra);
    }

    public int sendVqManagerMajorTrap(Hashtable notif, Hashtable instance, Vector extra)
    {
        return sendTrap(MAJOR, notif, instance, extra);
    }

    public int sendVqManagerCriticalTrap(Hashtable notif, Hashtable instance, Vector extra)
    {
        return sendTrap(CRITICAL, notif, instance, extra);
    }

    /** Sends notification number 1 (clear) to 4 (critical); other numbers send nothing. */
    public int sendTrap(int severity, Hashtable notif, Hashtable instance, Vector extra)
    {
        // A severity such as 0 or 5 sends nothing and returns 0 before any values are read.
        if (severity < CLEAR || severity > CRITICAL) {
            OUT.log(Level.WARNING, "No notification for severity {0}", Integer.valueOf(severity));
            return 0;
        }
        Vector varBinds = new Vector();
        if (notif != null) {
            // Hashtable keys come in no defined order, so the varbinds of different groups have no
            // fixed order; within a group they follow the names Vector.
            for (Enumeration groups = notif.keys(); groups.hasMoreElements();) {
                String group = (String) groups.nextElement();
                // With no instance entry for a group the row is null, which only scalar groups can
                // do without.
                addGroup(varBinds, group, (Vector) notif.get(group), instance == null ? null : (int[]) instance.get(group));
            }
        }
        if (extra != null) {
            // Extra varbinds go after all group varbinds, as given.
            varBinds.addAll(extra);
        }
        return agent.getTrapService().sendTrap(utils.addIntArrays(NOTIFICATIONS_OID, new int[]{severity}), varBinds);
    }

    private void addGroup(Vector varBinds, String group, Vector names, int[] instance)
    {
        // An unknown group or a null name list skips only this group; the trap still goes out with
        // the others.
        Object handler = agent.getRequestHandler(group);
        if (handler == null || names == null) {
            OUT.log(Level.WARNING, "No objects of group {0} for a notification", group);
            return;
        }
        Hashtable values;
        Hashtable objectHash;
        Hashtable typeHash;
        int[] base;
        try {
            // Any handler that is not a table handler is cast to SimpleRequestHandler. A handler
            // of neither kind fails that cast, and the catch below skips the group.
            if (handler instanceof BaseTableRequestHandler) {
                BaseTableRequestHandler table = (BaseTableRequestHandler) handler;
                BaseTableEntry entry = instance == null ? null : table.getTableModel().get(instance);
                if (entry == null) {
                    OUT.log(Level.WARNING, "No row {0} in {1} for a notification", new Object[]{utils.intArrayToString(instance), group});
                    return;
                }
                values = entry.getAttributes();
                objectHash = table.getObjectHash();
                typeHash = table.getObjectTypeHash();
                base = table.getOidRep();
            } else {
                SimpleRequestHandler scalars = (SimpleRequestHandler) handler;
                values = scalars.getInstrumentHandler().getAttributes();
                objectHash = scalars.getObjectHash();
                typeHash = scalars.getObjectTypeHash();
                base = scalars.getOidRep();
            }
        } catch (Exception e) {
            OUT.log(Level.WARNING, "Cannot read the values of " + group + " for a notification", e);
            return;
        }
        for (int i = 0; i < names.size(); i++) {
            // Names are upper-cased for the lookup, so alarmID and ALARMID find the same column
            // number.
            String name = ((String) names.elementAt(i)).toUpperCase();
            Integer subId = (Integer) objectHash.get(name);
            // A name without a column number is left out of the trap. So is a column with no
            // value, since AlarmEntry.getAttributes leaves out null columns.
            Object value = subId == null ? null : values.get(subId);
            if (value == null) {
                OUT.log(Level.FINE, "No value of {0} in {1} for a notification", new Object[]{names.elementAt(i), group});
                continue;
            }
            SnmpVar var;
            Integer type = (Integer) typeHash.get(name);
            // Objects whose type code is 2 are sent as SnmpInt. Others go as octet strings: byte
            // arrays such as the DateAndTime columns unchanged, anything else through
            // String.valueOf.
            if (type != null && type.intValue() == 2) {
                var = new SnmpInt(((Number) value).intValue());
            } else if (value instanceof byte[]) {
                var = new SnmpString((byte[]) value);
            } else {
                var = new SnmpString(String.valueOf(value));
            }
            // Table columns get an OID of the table base, column number and row instance; scalars
            // get one from the base and sub-identifier alone.
            SnmpOID oid = handler instanceof BaseTableRequestHandler
                    ? AgentUtil.getColumnarOid(base, subId.intValue(), instance)
                    : AgentUtil.getScalarSnmpOID(base, subId.intValue());
            varBinds.addElement(new SnmpVarBind(oid, var));
        }
    }
}
