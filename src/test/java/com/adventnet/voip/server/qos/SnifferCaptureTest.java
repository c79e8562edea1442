/*
 * Runs one capture end to end in a single class-level setup, and the tests afterwards only read
 * what it left behind. The setup empties the phone list and writes a pcap with CallPcap. It points
 * the only SnifferConf row at that file and starts monitoring, then waits for the ringing c5 and
 * takes the live list and its CSV export. It then marks c5 unmonitored and waits for five stored
 * calls. Static fields carry the time base, the id suffix, the sniffer row and those snapshots to
 * the tests, which read the date-based tables through rows() and the search index through
 * findCall().
 */
package com.adventnet.voip.server.qos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Range;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.voip.server.lucene.DocumentIndexing;
import com.adventnet.voip.server.lucene.IndexSearch;
import com.adventnet.voip.server.util.CallHandler;
import com.adventnet.voip.server.util.DateBasedTablesUtil;
import com.adventnet.voip.server.util.VQMQueryProperties;
import com.adventnet.voip.server.util.VoIPCacheQueryHandler;
import com.adventnet.voip.server.util.VoIPCommonUtil;
import com.adventnet.voip.server.util.VqmRow;
import com.adventnet.voip.webclient.WebConsole;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Capture as the program runs it: a SnifferConf row whose interface is a pcap file the test
 * writes, QoSMonitor.startAllProcess joining Sniffer, SnifferHandler, the native stand-in and the
 * registrations thread, the live call list, marking a call unmonitored (which syncs the cache to
 * the database), and the search index. One capture holds every scenario, in this order:
 * a REGISTER of alice; c1 alice-bob talks 10 s (every 20th packet from bob lost, every other one
 * 10 ms late) and ends by BYE; c2 carol-dave is refused with 486; c3 erin-frank talks 5 s and
 * then goes silent; c4 grace-heidi is answered but never sends media nor BYE; OPTIONS pings run
 * the capture clock 2 minutes on; c5 ivan-judy rings (phones 9 and 10 of the free licence);
 * c6 mallory-oscar comes after the limit.
 */
public class SnifferCaptureTest
{
    /**
     * Capture start in microseconds, 150 s before now, so the whole capture, whose clock runs to
     * 125 s past it, lies in the past. Divided by 1000 it is the millisecond time that the tables
     * and assertions use.
     */
    private static long base;
    /**
     * Base-36 form of base in whole seconds. It is appended to every call identifier so that this
     * run's calls stay apart from earlier runs stored in the same day's tables.
     */
    private static String tag;
    /**
     * The SnifferConf row that monitoring was started with. The registrations test and the
     * teardown change it and push it back through updateSnifferProps.
     */
    private static Row conf;
    /**
     * Live call rows taken while c5 still rang, before it was marked unmonitored. Each row holds
     * the five columns liveCalls asks for, in that order.
     */
    private static List<List<Object>> waitingCalls;
    /**
     * Body and content type of the Live Calls CSV export, fetched during setup while c5 was
     * waiting.
     */
    private static String liveExport, liveExportType;

    /**
     * For example "c1" becomes "c1-" plus the tag. callCount relies on every call of this run
     * ending in "-" plus the tag.
     */
    private static String id(String call)
    {
        return call + "-" + tag;
    }

    @BeforeClass
    public static void capture() throws Exception
    {
        // bin/start.sh sets this cap on search rows
        if (System.getProperty("luceneSearch") == null) {
            // Set only when the JVM was given no value, so a value passed on the command line
            // wins.
            System.setProperty("luceneSearch", "1000");
        }
        VoIPCommonUtil.serverStarttimeMillis = System.currentTimeMillis();
        // Loads DateBasedTablesUtil so that its static initialisation has run before the cache and
        // the capture use date-based tables.
        Class.forName(DateBasedTablesUtil.class.getName());
        CallHandler.initVoIPCache();
        // an empty monitored-phone list with auto-discovery, as after deleting every phone
        List<String> phones = new ArrayList<String>();
        // Collects every phone now in Sieve so that unsieve drops them all and frees the licence
        // places for the ten phones of this capture.
        DataObject sieve = VoIPCommonUtil.PERSISTENCE.get("Sieve", (Criteria) null);
        for (Iterator<Row> it = sieve.getRows("Sieve"); it.hasNext();) {
            phones.add((String) it.next().get("URL"));
        }
        // unsieve turns auto-discovery back on once the list is empty, so it needs one name
        phones.add("none");
        CallHandler.unsieve(phones);

        // For example, with now at 1,000,000,000 ms, base is 999,850,000 ms (999,850,000,000 µs).
        // Whole seconds are then 999,850, so the tag is "lfhm" (21·36³ + 15·36² + 17·36 + 22).
        base = (System.currentTimeMillis() - 150000) * 1000;
        tag = Long.toString(base / 1000000, 36);
        // Every time passed below is base plus an offset in microseconds, so base + 1000000 is one
        // second in.
        CallPcap p = new CallPcap();
        p.register(base, "alice", "127.0.0.1", "127.0.0.3");
        // The calls start at 1, 2, 4, 5, 110 and 115 s, each on its own pair of RTP ports, so
        // their media streams never share a port.
        p.call(base + 1000000, id("c1"), "alice", "127.0.0.1", 26000, "bob", "127.0.0.2", 26100, 10, 20, 10,
                CallPcap.End.BYE);
        p.call(base + 2000000, id("c2"), "carol", "127.0.0.4", 26010, "dave", "127.0.0.5", 26110, 0, 0, 0,
                CallPcap.End.BUSY);
        p.call(base + 4000000, id("c3"), "erin", "127.0.0.6", 26200, "frank", "127.0.0.7", 26300, 5, 0, 0,
                CallPcap.End.MEDIA_STOPS);
        p.call(base + 5000000, id("c4"), "grace", "127.0.0.8", 26400, "heidi", "127.0.0.9", 26500, 0, 0, 0,
                CallPcap.End.SILENT);
        // Pings at 15, 20, …, 125 s, 23 in all, move the capture clock on with no call traffic
        // between c4 and c5.
        for (int s = 15; s <= 125; s += 5) {
            p.options(base + s * 1000000L, "127.0.0.20", "127.0.0.3");
        }
        p.call(base + 110000000, id("c5"), "ivan", "127.0.0.10", 26600, "judy", "127.0.0.11", 26700, 0, 0, 0,
                CallPcap.End.RINGING);
        p.call(base + 115000000, id("c6"), "mallory", "127.0.0.12", 26800, "oscar", "127.0.0.13", 26900, 0, 0, 0,
                CallPcap.End.RINGING);
        // The capture goes to a temp file that is removed when the JVM exits; its path becomes the
        // sniffer's interface.
        File pcap = File.createTempFile("capture", ".pcap");
        pcap.deleteOnExit();
        p.write(pcap);

        // Deletes every SnifferConf row with a non-null SNIFFERID, so getSnifferRow below can only
        // find the row added here.
        VoIPCommonUtil.PERSISTENCE.delete(new Criteria(new Column("SnifferConf", "SNIFFERID"), null,
                com.adventnet.ds.query.QueryConstants.NOT_EQUAL));
        DataObject dobj = new WritableDataObject();
        Row row = new Row("SnifferConf");
        row.set("INTERFACE", pcap.getAbsolutePath());
        dobj.addRow(row);
        VoIPCommonUtil.PERSISTENCE.add(dobj);
        // Read back from persistence, not taken from row, because the next call needs the
        // SNIFFERID stored with it.
        conf = QoSMonitor.getSnifferRow();
        QoSMonitor.startAllProcess(conf, (Long) conf.get("SNIFFERID"), "false");

        VqmRow ringing = null;
        // Polls every 100 ms for up to 60 s until the ringing c5 shows up in the call cache. If it
        // never does, setup fails at the assertion below.
        for (int i = 0; i < 600 && ringing == null; i++) {
            Thread.sleep(100);
            ringing = CallHandler.getCallDetailsFromCallIdentifier(id("c5"));
        }
        assertNotNull("the ringing call reached the cache", ringing);
        // The extra second lets the packets after c5 be handled before the live list is
        // snapshotted.
        Thread.sleep(1000);
        waitingCalls = liveCalls(100);
        // the Live Calls page's export of the waiting calls
        WebConsole.start();
        // The console runs only for this one export. It is stopped in finally even if the login or
        // the request throws.
        try {
            WebConsole.Browser b = new WebConsole.Browser();
            b.login("admin", "admin");
            // callstatus=Waiting limits the export to waiting calls, which at this point is c5
            // alone.
            liveExport = b.get("/view.do?viewName=LiveCalls&callstatus=Waiting&expType=csv&fileName=LiveCalls&layout=false");
            liveExportType = b.contentType;
        } finally {
            WebConsole.stop();
        }
        // MarkAsUnmonitorAction
        QoSMonitor.unMonitorCalls(new long[] { (Long) ringing.get("CALLID") });
        // Marking c5 unmonitored (the line above) ends it in the cache. This loop then waits up to
        // 60 s for c1 to c5 to reach CallDetails. c6 is never stored, so the target is five, not
        // six.
        for (int i = 0; i < 600 && callCount() < 5; i++) {
            Thread.sleep(100);
        }
    }

    @AfterClass
    public static void stopCapture() throws Exception
    {
        // conf is null when setup failed before reading it. Otherwise monitoring is switched off
        // so the sniffer stops reading the file.
        if (conf != null) {
            conf.set("ISENABLED", Boolean.FALSE);
            QoSMonitor.updateSnifferProps(conf);
        }
        // the ten phones give their licence places back, as the monitored-phones screen's delete does
        List<String> phones = new ArrayList<String>();
        // Lists whatever Sieve holds now, so that unsieve frees every place the capture's phones
        // took.
        for (Object[] r : rows("SELECT URL FROM Sieve")) {
            phones.add((String) r[0]);
        }
        CallHandler.unsieve(phones);
    }

    /**
     * Reads the in-memory call list filtered on CODE, at most 25 rows. Each row follows the column
     * list, so index 1 is the initiator URL and index 2 the receiver URL.
     */
    private static List<List<Object>> liveCalls(int code) throws Exception
    {
        VQMQueryProperties props = new VQMQueryProperties();
        Map<String, Object> condition = new HashMap<String, Object>();
        condition.put("CODE", code);
        props.setConditionMap(condition);
        props.setRange(new Range(1, 25));
        props.setColumnList(Arrays.asList("callid", "init_URL", "recv_URL", "callstatus", "statuscode"));
        new VoIPCacheQueryHandler(props).fetchTableRecords();
        return props.getTableRowList();
    }

    private static String table(String name)
    {
        // Name of the date-based table for the day of base, given in milliseconds.
        return DateBasedTablesUtil.getDateBasedTable(name, base / 1000);
    }

    /**
     * Runs a parameterised query on a fresh connection and copies each row into an Object array.
     * Parameters are bound 1-based in the order given, and all three resources close through
     * try-with-resources.
     */
    private static List<Object[]> rows(String sql, Object... args) throws Exception
    {
        List<Object[]> out = new ArrayList<Object[]>();
        try (Connection c = VoIPCommonUtil.RELATIONALAPI.getConnection();
             PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < args.length; i++) {
                ps.setObject(i + 1, args[i]);
            }
            try (ResultSet rs = ps.executeQuery()) {
                int n = rs.getMetaData().getColumnCount();
                while (rs.next()) {
                    Object[] r = new Object[n];
                    for (int i = 0; i < n; i++) {
                        r[i] = rs.getObject(i + 1);
                    }
                    out.add(r);
                }
            }
        }
        return out;
    }

    private static int callCount() throws Exception
    {
        // Counts only calls whose identifier ends in "-" plus this run's tag.
        return ((Number) rows("SELECT COUNT(*) FROM " + table("CallDetails") + " WHERE CALLIDENTIFIER LIKE ?",
                "%-" + tag).get(0)[0]).intValue();
    }

    /**
     * Returns CALLID, CALLSTATUS, CALLSTARTTIME and CALLENDTIME of the call, or null when it was
     * never stored, as for c6.
     */
    private static Object[] call(String call) throws Exception
    {
        List<Object[]> r = rows("SELECT CALLID, CALLSTATUS, CALLSTARTTIME, CALLENDTIME FROM " + table("CallDetails")
                + " WHERE CALLIDENTIFIER = ?", id(call));
        return r.isEmpty() ? null : r.get(0);
    }

    private static int status(String call) throws Exception
    {
        // Throws a NullPointerException for a call that was never stored.
        return ((Number) call(call)[1]).intValue();
    }

    @Test
    public void answeredCallEndedByByeIsStoredWithItsParticipantsAndQuality() throws Exception
    {
        Object[] c1 = call("c1");
        assertEquals(1000, ((Number) c1[1]).intValue());
        // c1's INVITE is at base + 1 s; its answer is expected 2 s later, at base + 3000 ms.
        assertEquals(base / 1000 + 3000, ((Number) c1[2]).longValue());
        // Ordering by ISINITIATOR DESC puts the initiator first, so index 0 is the caller and
        // index 1 the callee.
        List<Object[]> parts = rows("SELECT p.URL, p.IPADDRESS, i.ISINITIATOR, i.CALLPARTID FROM "
                + table("CallPartInfo") + " i JOIN " + table("Participant") + " p ON p.PARTICIPANTID = i.PARTICIPANTID"
                + " WHERE i.CALLID = ? ORDER BY i.ISINITIATOR DESC", c1[0]);
        assertEquals(2, parts.size());
        assertEquals("sip:alice@127.0.0.1", parts.get(0)[0]);
        assertEquals(2130706433L, ((Number) parts.get(0)[1]).longValue());
        assertEquals("sip:bob@127.0.0.2", parts.get(1)[0]);
        // bob -> alice: 1 in 20 lost, every other packet 10 ms late (RFC 3550 jitter about 10 ms);
        // alice -> bob is clean
        List<Object[]> qos = rows("SELECT SENDERID, FRACTIONLOSS, JITTER, RFACTOR, MOS FROM " + table("CallQoS")
                + " WHERE CALLID = ?", c1[0]);
        // At least one QoS row must exist. The loop below checks each row by its direction.
        assertFalse(qos.isEmpty());
        // The callee's CALLPARTID. Each QoS row's SENDERID is matched against it to tell the lossy
        // direction from the clean one.
        Object bob = parts.get(1)[3];
        for (Object[] q : qos) {
            float loss = ((Number) q[1]).floatValue(), jitter = ((Number) q[2]).floatValue();
            float r = ((Number) q[3]).floatValue(), mos = ((Number) q[4]).floatValue();
            if (q[0].equals(bob)) {
                // One packet in 20 lost is 5 % nominal loss, accepted anywhere between 2 and 9.
                assertTrue("loss " + loss, loss > 2 && loss < 9);
                // Delays alternating between 0 and 10 ms, accepted as a jitter of 8 to 12 ms.
                assertTrue("jitter " + jitter, jitter >= 8 && jitter <= 12);
                assertTrue("R " + r + " MOS " + mos, r < 80 && mos < 4);
            } else {
                assertEquals(0, loss, 0.01);
                assertTrue("R " + r + " MOS " + mos, r > 90 && mos > 4.3);
            }
        }
        // the five monitored calls: c1 answered, c2 unanswered, c4 (8003) and c5 (8000) unmonitored;
        // other tests may add calls of their own
        Object[] stat = rows("SELECT SUM(INITCALLS), SUM(SUCCESSFULLCALLS), SUM(UNANSWEREDCALLS),"
                + " SUM(UNMONITOREDCALLS) FROM " + table("CallStat") + " WHERE CALLSTATTIME >= ?",
                base / 1000 - 600000).get(0);
        // Lower bounds only, because CallStat rows from 10 minutes (600000 ms) before base onward
        // are summed: 5 initiated (c1 to c5), 1 successful, 1 unanswered, 2 unmonitored.
        int[] least = { 5, 1, 1, 2 };
        for (int i = 0; i < least.length; i++) {
            assertTrue(Arrays.toString(stat), ((Number) stat[i]).intValue() >= least[i]);
        }
    }

    @Test
    public void registerAndItsChallengeAreStored() throws Exception
    {
        List<Object[]> reg = rows("SELECT REGISTRATIONID, FROMURL, EXPIRES FROM " + table("Registrations")
                + " WHERE REGIDENTIFIER = ?", "reg-alice");
        // Registrations are written by their own thread. The lookup is retried every 100 ms for up
        // to 10 s, and each retry accepts only rows at or after base.
        for (int i = 0; i < 100 && reg.isEmpty(); i++) {
            Thread.sleep(100);
            reg = rows("SELECT REGISTRATIONID, FROMURL, EXPIRES FROM " + table("Registrations")
                    + " WHERE REGIDENTIFIER = ? AND REGTIME >= ?", "reg-alice", base / 1000);
        }
        assertFalse(reg.isEmpty());
        assertEquals("sip:alice@127.0.0.3", reg.get(0)[1]);
        assertEquals(3600, ((Number) reg.get(0)[2]).intValue());
        // The one registration must have exactly four RegistrationFlow rows.
        assertEquals(4, rows("SELECT * FROM " + table("RegistrationFlow") + " WHERE REGISTRATIONID = ?",
                reg.get(0)[0]).size());
    }

    @Test
    public void callsEndByBusyByMediaStopAndBySignallingTimeout() throws Exception
    {
        // c2 keeps the 486 refusal as its status and, never answered, has no start time.
        assertEquals(486, status("c2"));
        assertNull("never answered", call("c2")[2]);
        assertEquals(8100, status("c3"));
        assertEquals(8003, status("c4"));
    }

    @Test
    public void ringingCallIsListedLiveAndMarkingItUnmonitoredEndsIt() throws Exception
    {
        // Exactly one waiting call appears in the setup snapshot: c5. c6 was never admitted.
        assertEquals(1, waitingCalls.size());
        assertEquals("sip:ivan@127.0.0.10", waitingCalls.get(0).get(1));
        assertEquals("sip:judy@127.0.0.11", waitingCalls.get(0).get(2));
        assertEquals(8000, status("c5"));
        // After c5 is marked unmonitored, the live list holds nothing.
        assertTrue(liveCalls(100).isEmpty());
    }

    @Test
    public void liveCallExportIsACsvAttachmentOfTheLiveCallsAlone() throws Exception
    {
        assertTrue(liveExportType, liveExportType.startsWith("text/csv"));
        // Splitting on CRLF gives a header line plus one data row.
        assertEquals(liveExport, 2, liveExport.split("\r\n").length);
        // No "<" in the body means no HTML markup came around the CSV.
        assertTrue(liveExport, liveExport.contains("sip:ivan@127.0.0.10") && !liveExport.contains("<"));
    }

    @Test
    public void phonesBeyondTheLicenceLimitAreNotMonitored() throws Exception
    {
        // The free licence allows 10 phones. c5's two phones fill the last places, so c6's phones
        // are left out of Sieve and c6 is not stored.
        assertEquals(10, CallHandler.getMAXCLIENTS());
        assertNull(call("c6"));
        assertTrue(CallHandler.isPhoneIDInSieve("judy"));
        assertFalse(CallHandler.isPhoneIDInSieve("mallory"));
        assertEquals(10, rows("SELECT * FROM Sieve").size());
    }

    @Test
    public void searchFindsTheCallByParticipantUrl() throws Exception
    {
        List<?> c1 = findCall("sip:bob@127.0.0.2", id("c1"));
        assertNotNull("c1", c1);
        // The hit is the call's field list; it must hold c1's CALLID from the database.
        assertTrue("c1 " + c1, c1.contains(call("c1")[0]));
    }

    /**
     * Searches the "Calls" index from one minute before base up to now. It retries every 100 ms
     * for up to 30 s until a hit holds the given identifier, then returns that hit's list, or
     * null.
     */
    private static List<?> findCall(String query, String callIdentifier) throws Exception
    {
        long from = base / 1000 - 60000, to = System.currentTimeMillis();
        // the day's index also holds the calls of earlier runs
        for (int i = 0; i < 300; i++) {
            Hashtable<?, ?> hits = IndexSearch.search(query, "Calls", from, to);
            List<?> found = hits == null ? null : (List<?>) hits.get("Calls");
            // found is null when the search returns nothing or has no "Calls" entry, and the loop
            // then just sleeps.
            for (int j = 0; found != null && j < found.size(); j++) {
                if (((List<?>) found.get(j)).contains(callIdentifier)) {
                    return (List<?>) found.get(j);
                }
            }
            Thread.sleep(100);
        }
        return null;
    }

    @Test
    public void registrationsTurnedOffAndOnAgainAreRecorded() throws Exception
    {
        // Runs the registration check first, so the original REGISTER is known to be stored before
        // the thread is switched off.
        registerAndItsChallengeAreStored();
        conf.set("ISREGPROCESSED", Boolean.FALSE);
        QoSMonitor.updateSnifferProps(conf);
        // Waits up to 10 s for the registrations thread to stop once ISREGPROCESSED is false.
        for (int i = 0; i < 100 && RegistrationsHandler.isRegistrationsThreadAlive; i++) {
            Thread.sleep(100);
        }
        assertFalse(RegistrationsHandler.isRegistrationsThreadAlive);
        // a new capture file with a REGISTER of rita; OPTIONS pings run its clock on
        long at = (System.currentTimeMillis() - 70000) * 1000;
        // The second capture starts 70 s back, in microseconds. Its pings at 5 to 65 s, 13 in all,
        // keep it wholly in the past.
        CallPcap p = new CallPcap();
        p.register(at, "rita", "127.0.0.21", "127.0.0.3");
        for (int s = 5; s <= 65; s += 5) {
            p.options(at + s * 1000000L, "127.0.0.20", "127.0.0.3");
        }
        File pcap = File.createTempFile("registrations", ".pcap");
        pcap.deleteOnExit();
        p.write(pcap);
        // The new interface and ISREGPROCESSED = true go in together through one
        // updateSnifferProps call.
        conf.set("INTERFACE", pcap.getAbsolutePath());
        conf.set("ISREGPROCESSED", Boolean.TRUE);
        QoSMonitor.updateSnifferProps(conf);
        // The table comes from the new capture's own day, which can differ from base's day near
        // midnight.
        String sql = "SELECT FROMURL FROM " + DateBasedTablesUtil.getDateBasedTable("Registrations", at / 1000)
                + " WHERE REGIDENTIFIER = ? AND REGTIME >= ?";
        List<Object[]> reg = rows(sql, "reg-rita", at / 1000);
        // Retried every 100 ms for up to 20 s.
        for (int i = 0; i < 200 && reg.isEmpty(); i++) {
            Thread.sleep(100);
            reg = rows(sql, "reg-rita", at / 1000);
        }
        assertEquals(1, reg.size());
    }

    @Test
    public void callsOfADataFileHoldingACallGoingWithOneLegAreIndexed() throws Exception
    {
        // a data directory as VQDataStore writes it (the reader finds a leg's participant under the
        // leg's id): d1 ended with both legs, d2 still going with its caller's leg only
        long t = System.currentTimeMillis() - 20000;
        // t lies 20 s back; each file carries t's yyMMdd day in its name.
        String day = new java.text.SimpleDateFormat("yyMMdd").format(new java.util.Date(t));
        File dir = Files.createTempDirectory("calldata").toFile();
        // d2 has NULL where d1 has t + 6000, so d2 has no end time.
        Files.write(new File(dir, "CallDetails_" + day + ".csv").toPath(), Arrays.asList(
                "900001,'" + id("d1") + "'," + t + "," + (t + 1000) + "," + (t + 6000) + "," + (t + 500) + ",1000,10",
                "900002,'" + id("d2") + "'," + t + "," + (t + 1000) + ",NULL," + (t + 500) + ",1000,10"));
        // d1 has two CallPartInfo rows; d2 has only its caller's.
        Files.write(new File(dir, "CallPartInfo_" + day + ".csv").toPath(), Arrays.asList(
                "900011,900001,900011,1,'sip:uma@127.0.0.31',0,NULL,1,1",
                "900012,900001,900012,0,'sip:vic@127.0.0.32',0,NULL,1,1",
                "900013,900002,900013,1,'sip:walt@127.0.0.33',0,NULL,1,1"));
        Files.write(new File(dir, "Participant_" + day + ".csv").toPath(), Arrays.asList(
                "900011,'uma',sip:uma@127.0.0.31,2130706463,5060,'uma'," + t + ",1",
                "900012,'vic',sip:vic@127.0.0.32,2130706464,5060,'vic'," + t + ",1",
                "900013,'walt',sip:walt@127.0.0.33,2130706465,5060,'walt'," + t + ",1"));
        // Indexes the whole directory; findCall then polls the index for each call.
        DocumentIndexing.put(dir.getAbsolutePath());
        assertNotNull("the call going", findCall("sip:walt@127.0.0.33", id("d2")));
        assertNotNull("the ended call", findCall("sip:vic@127.0.0.32", id("d1")));
    }
}
