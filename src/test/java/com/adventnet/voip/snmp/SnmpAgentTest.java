/*
 * Starts the SNMP agent with an OS-chosen port and a temporary agent directory, and installs it as
 * VoIPCommonUtil.agent for the whole class. An SNMP4J manager queries the agent, and a second
 * SNMP4J session on its own loopback port queues every PDU it receives in TRAPS. Trap receivers
 * are added, updated and deleted by running SnmpTrapForwardingAction against proxy servlet
 * objects. Alarms are raised through AlarmHandler and then passed to TrapGenerationTask. The
 * agent, both sessions, receiverPort and TRAPS are static and shared by all tests, so tests that
 * wait for a trap clear TRAPS first.
 */
package com.adventnet.voip.snmp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.adventnet.client.util.web.WebClientUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.voip.server.alarm.TrapGenerationTask;
import com.adventnet.voip.server.util.AlarmHandler;
import com.adventnet.voip.server.util.StatMaintainer;
import com.adventnet.voip.server.util.VQDataStore;
import com.adventnet.voip.server.util.VQPersistence;
import com.adventnet.voip.server.util.VoIPCommonUtil;
import com.adventnet.voip.server.util.VqmRow;
import com.adventnet.voip.webclient.admin.SnmpTrapForwardingAction;
import com.adventnet.workengine.message.WorkFlowMessage;
import com.adventnet.workengine.task.internal.TaskContext;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.snmp4j.CommandResponder;
import org.snmp4j.CommandResponderEvent;
import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.PDUv1;
import org.snmp4j.Snmp;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

/**
 * The agent as the server starts it, asked by an SNMP4J manager on 127.0.0.1: the call summary,
 * the alarm table with its row status, traps of raised alarms to the receivers of the trap
 * forwarding screen.
 */
public class SnmpAgentTest
{
    private static final String BASE = "1.3.6.1.4.1.2162.100.3";
    /**
     * Alarm table instances are addressed as this prefix, then the column number, then a dot and
     * the alarm id.
     */
    private static final String ALARM = BASE + ".11.1.1.";

    private static AdventNet_VQManager_Agent agent;
    /**
     * Holds the agent that was installed before the class ran, so stopAgent can put it back.
     */
    private static AdventNet_VQManager_Agent agentBefore;
    private static Snmp manager;
    private static Snmp receiver;
    private static int receiverPort;
    private static final BlockingQueue<PDU> TRAPS = new LinkedBlockingQueue<PDU>();

    @BeforeClass
    public static void startAgent() throws Exception
    {
        VoIPCommonUtil.serverStarttimeMillis = System.currentTimeMillis();
        File dir = Files.createTempDirectory("snmpagent").toFile();
        // Port 0 leaves the port choice to the system. Requests use agent.getPort() to find where
        // the agent actually listens.
        agent = new AdventNet_VQManager_Agent(new String[]{"snmp.port=0", "snmp.agentdir=" + dir});
        agentBefore = VoIPCommonUtil.agent;
        VoIPCommonUtil.agent = agent;
        manager = new Snmp(new DefaultUdpTransportMapping(new UdpAddress("127.0.0.1/0")));
        manager.listen();
        DefaultUdpTransportMapping trapTransport = new DefaultUdpTransportMapping(new UdpAddress("127.0.0.1/0"));
        receiver = new Snmp(trapTransport);
        // Queues every incoming PDU as it arrives, without inspecting it, so tests can wait on
        // TRAPS with a timeout.
        receiver.addCommandResponder(new CommandResponder()
        {
            public <A extends Address> void processPdu(CommandResponderEvent<A> event)
            {
                TRAPS.add(event.getPDU());
            }
        });
        receiver.listen();
        // The bound port is read here so that forwarding rows created through the form point at
        // this receiver.
        receiverPort = trapTransport.getListenAddress().getPort();
    }

    @AfterClass
    public static void stopAgent() throws Exception
    {
        agent.stop();
        VoIPCommonUtil.agent = agentBefore;
        manager.close();
        receiver.close();
    }

    /**
     * Sends one PDU with the given version and community to the agent over loopback with a 3
     * second timeout. A timeout leaves the response null and fails the test here.
     */
    private static PDU request(int type, int version, String community, VariableBinding... vbs) throws Exception
    {
        CommunityTarget<UdpAddress> target = new CommunityTarget<UdpAddress>(
                new UdpAddress("127.0.0.1/" + agent.getPort()), new OctetString(community));
        target.setVersion(version);
        target.setTimeout(3000);
        PDU pdu = new PDU();
        pdu.setType(type);
        for (VariableBinding vb : vbs) {
            pdu.add(vb);
        }
        PDU response = manager.send(pdu, target).getResponse();
        assertNotNull("no response", response);
        return response;
    }

    private static Variable get(String oid) throws Exception
    {
        // Reads with the public community and returns the raw variable, which can be a
        // noSuchInstance marker rather than a value.
        return request(PDU.GET, SnmpConstants.version2c, "public", new VariableBinding(new OID(oid))).get(0).getVariable();
    }

    private static VariableBinding next(String oid) throws Exception
    {
        return request(PDU.GETNEXT, SnmpConstants.version2c, "public", new VariableBinding(new OID(oid))).get(0);
    }

    private static PDU set(int version, String oid, Variable value) throws Exception
    {
        // Writes use the private community. The same SET sent with public is refused with noAccess
        // in writesToReadOnlyObjectsAreRefused.
        return request(PDU.SET, version, "private", new VariableBinding(new OID(oid), value));
    }

    /** Posts the trap forwarding screen's form and returns whether the action reported success. */
    private static boolean post(String... params) throws Exception
    {
        Map<String, String> p = new HashMap<String, String>();
        // The arguments alternate between name and value, so the list must have even length.
        for (int i = 0; i < params.length; i += 2) {
            p.put(params[i], params[i + 1]);
        }
        Map<String, Object> attributes = new HashMap<String, Object>();
        // The proxy answers only getParameter, getAttribute, setAttribute and getLocale, backed by
        // the two maps above; every other request method returns null.
        HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(SnmpAgentTest.class.getClassLoader(),
                new Class[]{HttpServletRequest.class}, (proxy, m, args) -> {
                    switch (m.getName()) {
                        case "getParameter": return p.get(args[0]);
                        case "getAttribute": return attributes.get(args[0]);
                        case "setAttribute": attributes.put((String) args[0], args[1]); return null;
                        case "getLocale": return Locale.ENGLISH;
                        default: return null;
                    }
                });
        HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(SnmpAgentTest.class.getClassLoader(),
                new Class[]{HttpServletResponse.class}, (proxy, m, args) -> null);
        // Runs the action's save event with a null first argument. Success is read back from the
        // attribute the action sets under WebClientUtil.STATUS_SUCCESS.
        new SnmpTrapForwardingAction().processEvent(null, request, response, "save");
        return Boolean.TRUE.equals(attributes.get(WebClientUtil.STATUS_SUCCESS));
    }

    /**
     * Flattens all rows into one list, column by column in row order. A single row of three
     * columns therefore prints as "[1, 1, 5]".
     */
    private static List<Object> query(String sql) throws Exception
    {
        List<Object> values = new ArrayList<Object>();
        try (Connection c = VoIPCommonUtil.RELATIONALAPI.getConnection(); Statement st = c.createStatement();
             ResultSet rs = st.executeQuery(sql)) {
            while (rs.next()) {
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    values.add(rs.getObject(i));
                }
            }
        }
        return values;
    }

    /**
     * Looks up the forwarding row for host at this test's receiver port. It returns the id and
     * HOSTTYPE of the first match, or null when there is none.
     */
    private static Object[] forwardingRow(String host) throws Exception
    {
        try (Connection c = VoIPCommonUtil.RELATIONALAPI.getConnection();
             PreparedStatement ps = c.prepareStatement(
                     "SELECT TRAPFORWARDID, HOSTTYPE FROM SNMPV1V2TrapForwarding WHERE HOSTNAME = ? AND TRAPPORT = ?")) {
            ps.setString(1, host);
            ps.setInt(2, receiverPort);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? new Object[]{rs.getLong(1), rs.getInt(2)} : null;
            }
        }
    }

    /** Raises an alarm as GenerateAlarmTask does and runs the trap task of the profile on it. */
    private static long raiseAlarm(int severity, String message) throws Exception
    {
        // Severity, message, 12 and "42.5" come back in columns 3, 4, 9 and 6 of the agent's alarm
        // table, and the alarm time is one minute in the past.
        DataObject alarm = AlarmHandler.generateAlarm(null, message, severity, 12L, "42.5", System.currentTimeMillis() - 60000, null);
        // The alarm id is taken from column 1 of the generated Alarm row.
        long id = ((Long) alarm.getRow("Alarm").get(1)).longValue();
        WorkFlowMessage msg = new WorkFlowMessage();
        // TrapGenerationTask finds the alarm through the alarmID workflow variable.
        msg.setWorkFlowTemplateVariable("alarmID", Long.valueOf(id));
        new TrapGenerationTask().executeTask(new TaskContext(msg));
        return id;
    }

    @Test
    public void callSummaryCountsTodaysCallStatistics() throws Exception
    {
        // The array has six slots so that indices 1 to 5 line up with objects .12.1 to .12.5; slot
        // 0 is unused.
        int[] before = new int[6];
        for (int i = 1; i <= 5; i++) {
            before[i] = get(BASE + ".12." + i + ".0").toInt();
        }
        VQDataStore store = new VQDataStore("SnmpAgentTest");
        StatMaintainer stats = new StatMaintainer(store);
        long now = System.currentTimeMillis();
        // Four completed calls with statuses 200, 200, 486 and 500, each stamped with the current
        // time.
        for (int status : new int[]{200, 200, 486, 500}) {
            VqmRow call = new VqmRow("CallDetails", Long.valueOf(now));
            call.set(3, now);
            call.set(7, status);
            call.set(8, 10);
            stats.updateCompleteCallStat(call);
        }
        stats.updateQualityCallStats(now, 1, 0, 1);
        stats.sync();
        store.store();
        // Waits up to about ten seconds for the stored statistics, then one more 1.1 seconds
        // before reading the agent again.
        for (int i = 0; i < 200 && !VQPersistence.getInstance().isCompleted(); i++) {
            Thread.sleep(50);
        }
        Thread.sleep(1100);
        // Expected increases: two on .12.1 and one on each of .12.2 to .12.5.
        int[] added = {0, 2, 1, 1, 1, 1};
        for (int i = 1; i <= 5; i++) {
            assertEquals("object .12." + i, before[i] + added[i], get(BASE + ".12." + i + ".0").toInt());
        }
    }

    @Test
    public void raisedAlarmIsInTheTableAndTrappedToTheReceiverUntilItIsDeleted() throws Exception
    {
        assertTrue(post("OPERATION", "ADD", "HOSTNAME", "127.0.0.1", "TRAPPORT", String.valueOf(receiverPort),
                "VERSION", "2", "COMMUNITY", "public"));
        // Cleared after the receiver is added, so the poll below can only see traps sent for this
        // alarm.
        TRAPS.clear();
        long id = raiseAlarm(4, "Call volume crossed 10");

        assertEquals("Call volume crossed 10", get(ALARM + "4." + id).toString());
        assertEquals(4, get(ALARM + "3." + id).toInt());
        assertEquals("42.5", get(ALARM + "6." + id).toString());
        assertEquals(12, get(ALARM + "9." + id).toInt());
        // A row status of 1 is the SNMP active state.
        assertEquals(1, get(ALARM + "10." + id).toInt());
        assertEquals(11, ((OctetString) get(ALARM + "5." + id)).length());

        PDU trap = TRAPS.poll(5, TimeUnit.SECONDS);
        assertNotNull("no trap", trap);
        // This severity 4 alarm is expected to send trap .0.4. The version 1 test likewise expects
        // specific trap 3 for a severity 3 alarm.
        assertEquals(new OID(BASE + ".0.4"), trap.getVariable(SnmpConstants.snmpTrapOID));
        assertEquals("Call volume crossed 10", trap.getVariable(new OID(ALARM + "4." + id)).toString());

        Object[] row = forwardingRow("127.0.0.1");
        // The delete form needs the row id as well as the host and port.
        assertTrue(post("OPERATION", "DELETE", "TRAPFORWARDID", String.valueOf(row[0]), "HOSTNAME", "127.0.0.1",
                "TRAPPORT", String.valueOf(receiverPort)));
        assertNull(forwardingRow("127.0.0.1"));
        raiseAlarm(3, "Call volume crossed 20");
        // With the receiver removed, no trap may arrive within one second of the next alarm.
        assertNull("a trap after the receiver was deleted", TRAPS.poll(1, TimeUnit.SECONDS));
    }

    @Test
    public void rowStatusDestroyRemovesTheAlarmRowAndItsSavedCopy() throws Exception
    {
        long id = raiseAlarm(2, "to be destroyed");
        // The agent keeps a copy of the alarm table in this file under its agent directory.
        File saved = new File(AdventNet_VQManager_Agent.agentDir, "xmlFiles/AdventNet-VQManager-MIB/AlarmTable.xml");
        assertTrue(new String(Files.readAllBytes(saved.toPath()), "UTF-8").contains("to be destroyed"));

        // Row status 6 is the SNMP destroy request. Afterwards both the row and its entry in the
        // saved file must be gone.
        assertEquals(0, set(SnmpConstants.version2c, ALARM + "10." + id, new Integer32(6)).getErrorStatus());
        assertEquals(org.snmp4j.smi.Null.noSuchInstance, get(ALARM + "4." + id));
        assertFalse(new String(Files.readAllBytes(saved.toPath()), "UTF-8").contains("to be destroyed"));
    }

    @Test
    public void getNextLeavesAColumnForTheNextColumnAndTheTableForTheScalars() throws Exception
    {
        long first = raiseAlarm(2, "first");
        long last = raiseAlarm(3, "last");
        VariableBinding vb = next(ALARM + "2");
        // Column 2 has no instances, so GETNEXT on it moves on to the first instance of column 3.
        assertTrue("column 2 (no profile) has no instances: " + vb, vb.getOid().startsWith(new OID(ALARM + "3")));
        vb = next(ALARM + "3." + last);
        assertTrue(vb.getOid().startsWith(new OID(ALARM + "4")));
        // Stepping past the last instance of column 3 wraps to the first instance of column 4.
        // That instance can be no later than the earlier alarm, so ids are walked in ascending
        // order.
        assertTrue(vb.getOid().last() <= first);
        // After the last instance of column 10, the walk continues with the first scalar of the
        // .12 group.
        assertEquals(new OID(BASE + ".12.1.0"), next(ALARM + "10." + last).getOid());
        // .13.3.0 is the last object the agent serves, so GETNEXT from it reports endOfMibView.
        assertEquals(org.snmp4j.smi.Null.endOfMibView, next(BASE + ".13.3.0").getVariable());
        assertEquals(org.snmp4j.smi.Null.noSuchInstance, get(ALARM + "1." + first));
    }

    @Test
    public void writesToReadOnlyObjectsAreRefused() throws Exception
    {
        long id = raiseAlarm(2, "read only");
        assertEquals(PDU.notWritable, set(SnmpConstants.version2c, BASE + ".12.1.0", new Integer32(5)).getErrorStatus());
        assertEquals(PDU.notWritable, set(SnmpConstants.version2c, ALARM + "4." + id, new OctetString("x")).getErrorStatus());
        // The same refusal over version 1 comes back as noSuchName, the error code version 1 uses
        // in its place.
        assertEquals(PDU.noSuchName, set(SnmpConstants.version1, ALARM + "3." + id, new Integer32(1)).getErrorStatus());
        assertEquals("read only", get(ALARM + "4." + id).toString());
        assertEquals(2, get(ALARM + "3." + id).toInt());
        // A SET sent with the public community is refused with noAccess.
        PDU wrongCommunity = request(PDU.SET, SnmpConstants.version2c, "public",
                new VariableBinding(new OID(ALARM + "10." + id), new Integer32(6)));
        assertEquals(PDU.noAccess, wrongCommunity.getErrorStatus());
    }

    @Test
    public void aHostNameIsKeptAsDnsAndAnUpdatedReceiverGetsVersion1Traps() throws Exception
    {
        String port = String.valueOf(receiverPort);
        assertTrue(post("OPERATION", "ADD", "HOSTNAME", "localhost", "TRAPPORT", port, "VERSION", "2"));
        Object[] row = forwardingRow("localhost");
        try {
            assertEquals(3, row[1]);
            // A second ADD for the same host and port must be refused.
            assertFalse("the same receiver twice", post("OPERATION", "ADD", "HOSTNAME", "localhost", "TRAPPORT", port));
            assertTrue(post("OPERATION", "UPDATE", "TRAPFORWARDID", String.valueOf(row[0]), "HOSTNAME", "127.0.0.1",
                    "TRAPPORT", port, "VERSION", "1", "TIMEOUT", "5"));
            assertNull(forwardingRow("localhost"));
            assertEquals(1, forwardingRow("127.0.0.1")[1]);
            // One row flattened gives HOSTTYPE 1, VERSION 1 and TIMEOUT 5.
            assertEquals("[1, 1, 5]", query("SELECT HOSTTYPE, VERSION, TIMEOUT FROM SNMPV1V2TrapForwarding WHERE TRAPFORWARDID = "
                    + row[0]).toString());
            TRAPS.clear();
            raiseAlarm(3, "to a version 1 receiver");
            PDU trap = TRAPS.poll(5, TimeUnit.SECONDS);
            assertTrue("not a version 1 trap: " + trap, trap instanceof PDUv1);
            assertEquals(new OID(BASE), ((PDUv1) trap).getEnterprise());
            // Version 1 traps carry BASE as their enterprise and the alarm's severity, 3 here, as
            // the specific trap number.
            assertEquals(3, ((PDUv1) trap).getSpecificTrap());
        } finally {
            // Removes the receiver even when an assertion fails, so later tests do not get extra
            // traps at this port.
            post("OPERATION", "DELETE", "TRAPFORWARDID", String.valueOf(row[0]), "HOSTNAME", "127.0.0.1", "TRAPPORT", port);
        }
    }
}
