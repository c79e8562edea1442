/*
 * Drives a syslog collector through the CDR action handler end to end. The class setup clears
 * collectors left on the test port. The test adds a collector and sends 50 calls, each as two UDP
 * call-history messages to the loopback port. It waits for the joined rows in the day's call
 * tables. It then stops, restarts and deletes the collector, probing each time whether the port is
 * bound. After the class, the phones monitored since its start are freed.
 */
package com.adventnet.voip.server.cdr;

import static com.adventnet.voip.server.cdr.CDRTestSupport.RUN;
import static com.adventnet.voip.server.cdr.CDRTestSupport.await;
import static com.adventnet.voip.server.cdr.CDRTestSupport.callRows;
import static com.adventnet.voip.server.cdr.CDRTestSupport.form;
import static com.adventnet.voip.server.cdr.CDRTestSupport.post;
import static com.adventnet.voip.server.cdr.CDRTestSupport.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A syslog collector added on the CDR screen receives the gateway's call-history messages: the
 * caller's and the callee's halves of a call become one call. The collector syncs every 100
 * messages, so 50 calls are sent.
 */
public class CDRSyslogTest
{
    private static final int PORT = 27514;

    /**
     * URLs of the monitored phones before the class ran, so that stop frees only the phones added
     * by these calls.
     */
    private static List<Object> phonesBefore;

    @BeforeClass
    public static void start() throws Exception
    {
        CDRTestSupport.startServices();
        phonesBefore = CDRTestSupport.column("URL", "Sieve");
        // Deletes collectors left on this port by an earlier run, so the lookup by port in the
        // test sees only the collector it adds.
        for (List<Object> old : rows("select SYSLOG_ID from SyslogCollectors where PORT = ?", PORT)) {
            post(form("REQUEST_TYPE", "DELETE_SYSLOG_SERVER", "SYSLOG_ID", old.get(0).toString()), null, null);
        }
    }

    @AfterClass
    public static void stop() throws Exception
    {
        CDRTestSupport.freePhonesAddedSince(phonesBefore);
    }

    /**
     * Builds one half of a call as a call-history syslog line. The call number sets the minute of
     * the setup, connect and disconnect times and the last word of the connection id. The id also
     * carries RUN, so both halves of a call share an id that no other run uses. Origin sets
     * CallOrigin and scales the receive counters: origin 2 gives 2000 packets and 320000 bytes.
     */
    private static String half(int call, int origin, String peer)
    {
        // Appended to every time, so the times read as UTC on one fixed day, the day whose tables
        // the test reads.
        String day = " UTC Tue Apr 8 2008";
        return String.format("<189>%d: gw1: *Apr  8 10:%02d:45.900: %%VOIPAAA-5-VOIP_CALL_HISTORY: CallLegType %d, ConnectionId"
                + " 1A2B3C4D %08X 0C5F11DC %08X, SetupTime 10:%02d:00.123%s, PeerAddress %s, PeerSubAddress , DisconnectCause 10  ,"
                + " DisconnectText normal call clearing (16)., ConnectTime *10:%02d:05.456%s, DisconnectTime 10:%02d:45.789%s,"
                + " CallOrigin %d, ChargedUnits 0, InfoType 2, TransmitPackets 10, TransmitBytes 1600, ReceivePackets %d,"
                + " ReceiveBytes %d", call, call, origin, RUN, call, call, day, peer, call, day, call, day, origin,
                1000 * origin, 160000 * origin);
    }

    /**
     * Binding succeeds only when nothing holds the port, and the socket closes at once, so the
     * probe itself leaves the port free.
     */
    private static boolean portIsFree() throws Exception
    {
        try (DatagramSocket s = new DatagramSocket(PORT)) {
            return true;
        } catch (java.net.BindException e) {
            return false;
        }
    }

    @Test
    public void collectorJoinsTheTwoHalvesOfEachCallAndAStoppedOneListensNoMore() throws Exception
    {
        post(form("REQUEST_TYPE", "ADD_SYSLOG_SERVER", "SYSLOG_NAME", "gw" + RUN, "SYSLOG_PORT", String.valueOf(PORT)), null, null);
        List<List<Object>> collector = rows("select SYSLOG_ID, STATUS from SyslogCollectors where PORT = ?", PORT);
        assertEquals("UP", collector.get(0).get(1));
        String id = collector.get(0).get(0).toString();

        // For each of the 50 calls, sends the origin 2 half first and then the origin 1 half: 100
        // datagrams in all.
        try (DatagramSocket out = new DatagramSocket()) {
            for (int call = 0; call < 50; call++) {
                for (int origin = 2; origin >= 1; origin--) {
                    byte[] data = half(call, origin, origin == 2 ? "2001" : "2002").getBytes(StandardCharsets.US_ASCII);
                    out.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), PORT));
                    // Pauses between datagrams, since UDP may drop datagrams that arrive faster
                    // than the collector reads them.
                    Thread.sleep(3);
                }
            }
        }
        // Call 7's connection id, which both of its halves carry and which the joined call stores
        // as CALLIDENTIFIER.
        String identifier = String.format("1A2B3C4D %08X 0C5F11DC %08X", RUN, 7);
        // Two rows means one call with both parties, as callRows gives one row per party.
        await("the syslog calls", 30000, () -> callRows("080408", "CALLIDENTIFIER", identifier).size() == 2);
        // Call 7's setup time in epoch milliseconds: 10:00:00.000 UTC on the messages' day, plus 7
        // minutes and 123 ms. Connect at 10:07:05.456 is init + 5333, and disconnect at
        // 10:07:45.789 is init + 45666.
        long init = 1207648800000L + 7 * 60000L + 123;
        // Status 16 matches the code in the disconnect text. Peer 2001, from the origin 2 half, is
        // the initiator and 2002 is not, each with address -1; subList drops CALLPARTID.
        assertEquals(Arrays.asList(
                Arrays.asList(16, init, init + 5333, init + 45666, "2001", "2001", -1L, true),
                Arrays.asList(16, init, init + 5333, init + 45666, "2002", "2002", -1L, false)).toString(),
                Arrays.asList(callRows("080408", "CALLIDENTIFIER", identifier).get(0).subList(0, 8),
                        callRows("080408", "CALLIDENTIFIER", identifier).get(1).subList(0, 8)).toString());
        // Counts the day's calls whose id has this run's prefix; 50 rows means one call per pair
        // of halves sent.
        await("all 50 calls", 30000, () -> rows("select 1 from CallDetails_080408 where CALLIDENTIFIER like ?",
                String.format("1A2B3C4D %08X %%", RUN)).size() == 50);

        // Stopping keeps the collector's row as STOPPED and must release the port. Starting binds
        // the port again, and deleting removes the row and frees the port.
        post(form("REQUEST_TYPE", "STOP_SYSLOG_SERVER", "SYSLOG_ID", id), null, null);
        assertEquals("STOPPED", rows("select STATUS from SyslogCollectors where SYSLOG_ID = ?", id).get(0).get(0));
        assertTrue("nothing listens on the port of a stopped collector", portIsFree());
        post(form("REQUEST_TYPE", "START_SYSLOG_SERVER", "SYSLOG_ID", id), null, null);
        assertEquals("UP", rows("select STATUS from SyslogCollectors where SYSLOG_ID = ?", id).get(0).get(0));
        assertTrue(!portIsFree());
        post(form("REQUEST_TYPE", "DELETE_SYSLOG_SERVER", "SYSLOG_ID", id), null, null);
        assertEquals(0, rows("select 1 from SyslogCollectors where SYSLOG_ID = ?", id).size());
        assertTrue(portIsFree());
    }
}
