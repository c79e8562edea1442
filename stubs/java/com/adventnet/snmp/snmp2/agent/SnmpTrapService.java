/*
 * Stand-in for the vendor agent library's trap service: sends each notification of the agent, as an
 * SNMPv1 trap or an SNMPv2c trap, to every manager of its trap forwarding table (through SNMP4J, from
 * a UDP socket of its own on an ephemeral port).
 */
package com.adventnet.snmp.snmp2.agent;

import com.adventnet.snmp.snmp2.SnmpVarBind;

import java.io.IOException;
import java.net.InetAddress;
import java.util.List;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.PDUv1;
import org.snmp4j.Snmp;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.IpAddress;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.TimeTicks;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.VariableBinding;

public class SnmpTrapService
{
    private static final Logger OUT = Logger.getLogger(SnmpTrapService.class.getName());
    private static final int[] SNMP_TRAPS = {1, 3, 6, 1, 6, 3, 1, 1, 5};

    private final SnmpAgent agent;
    private ForwardingTable forwardingTable;

    public SnmpTrapService(SnmpAgent agent)
    {
        this.agent = agent;
    }

    public synchronized void setTrapForwardingTable(ForwardingTable table)
    {
        this.forwardingTable = table;
    }

    public synchronized ForwardingTable getTrapForwardingTable()
    {
        return forwardingTable;
    }

    /**
     * Sends the notification notificationOid with the given varbinds (SnmpVarBind) to every entry
     * of the forwarding table. SNMPv2c traps carry sysUpTime.0 and snmpTrapOID.0 first; SNMPv1 traps
     * are made as RFC 3584 section 3.2 says (enterprise, generic and specific trap from the OID).
     * Returns the number of managers the trap was sent to.
     */
    public int sendTrap(int[] notificationOid, Vector varBinds)
    {
        ForwardingTable table = getTrapForwardingTable();
        if (table == null) {
            OUT.log(Level.FINE, "No trap forwarding table: trap {0} not sent", new OID(notificationOid));
            return 0;
        }
        List<ForwardingEntry> entries = table.snapshot();
        if (entries.isEmpty()) {
            return 0;
        }
        Snmp session;
        try {
            session = agent.getTrapSession();
        } catch (IOException e) {
            OUT.log(Level.WARNING, "Cannot open the trap socket", e);
            return 0;
        }
        long upTime = agent.getSysUpTime();
        int sent = 0;
        for (ForwardingEntry entry : entries) {
            try {
                PDU pdu = entry.isVersion1() ? makeV1Trap(notificationOid, varBinds, upTime) : makeV2Trap(notificationOid, varBinds, upTime);
                CommunityTarget<UdpAddress> target = new CommunityTarget<UdpAddress>(
                        new UdpAddress(InetAddress.getByName(entry.getV1v2ManagerHost()), entry.getV1v2ManagerPort().intValue()),
                        new OctetString(entry.getCommunity()));
                target.setVersion(entry.isVersion1() ? SnmpConstants.version1 : SnmpConstants.version2c);
                session.send(pdu, target);
                sent++;
                OUT.log(Level.FINE, "Trap {0} sent to {1}", new Object[]{new OID(notificationOid), entry});
            } catch (Exception e) {
                OUT.log(Level.WARNING, "Cannot send trap " + new OID(notificationOid) + " to " + entry, e);
            }
        }
        return sent;
    }

    private static void addVarBinds(PDU pdu, Vector varBinds)
    {
        if (varBinds == null) {
            return;
        }
        for (Object o : varBinds) {
            pdu.add(VarConverter.toVariableBinding((SnmpVarBind) o));
        }
    }

    private static PDU makeV2Trap(int[] notificationOid, Vector varBinds, long upTime)
    {
        PDU pdu = new PDU();
        pdu.setType(PDU.TRAP);
        pdu.add(new VariableBinding(SnmpConstants.sysUpTime, new TimeTicks(upTime)));
        pdu.add(new VariableBinding(SnmpConstants.snmpTrapOID, new OID(notificationOid)));
        addVarBinds(pdu, varBinds);
        return pdu;
    }

    private PDU makeV1Trap(int[] notificationOid, Vector varBinds, long upTime)
    {
        PDUv1 pdu = new PDUv1();
        pdu.setType(PDU.V1TRAP);
        int n = notificationOid.length;
        if (n == SNMP_TRAPS.length + 1 && AgentNode.startsWith(notificationOid, SNMP_TRAPS)
                && notificationOid[n - 1] >= 1 && notificationOid[n - 1] <= 6) {
            // coldStart .. egpNeighborLoss
            pdu.setGenericTrap(notificationOid[n - 1] - 1);
            pdu.setSpecificTrap(0);
            pdu.setEnterprise(new OID(SNMP_TRAPS));
        } else {
            int cut = n >= 2 && notificationOid[n - 2] == 0 ? n - 2 : n - 1;
            pdu.setEnterprise(new OID(java.util.Arrays.copyOf(notificationOid, cut)));
            pdu.setGenericTrap(PDUv1.ENTERPRISE_SPECIFIC);
            pdu.setSpecificTrap(notificationOid[n - 1]);
        }
        pdu.setTimestamp(upTime);
        pdu.setAgentAddress(new IpAddress(agent.getTrapAgentAddress()));
        addVarBinds(pdu, varBinds);
        return pdu;
    }
}
