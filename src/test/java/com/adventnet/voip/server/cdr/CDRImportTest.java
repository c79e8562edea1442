/*
 * Tests the import of CDR files into call records through each route: posting a file to the CDR
 * screen, registering a pushed directory, and fetching files from an FTP server that the class
 * starts on the loopback address. Every test waits through CDRTestSupport.await until the calls,
 * QoS rows or import statuses appear, because imports run in the background. Call identifiers are
 * built from RUN with a different last digit per test, so runs and tests do not collide. The class
 * snapshots the phones and imports that exist at start and, at the end, removes only what was
 * added since, deleting the imports through the same screen.
 */
package com.adventnet.voip.server.cdr;

import static com.adventnet.voip.server.cdr.CDRTestSupport.RUN;
import static com.adventnet.voip.server.cdr.CDRTestSupport.await;
import static com.adventnet.voip.server.cdr.CDRTestSupport.callRows;
import static com.adventnet.voip.server.cdr.CDRTestSupport.column;
import static com.adventnet.voip.server.cdr.CDRTestSupport.form;
import static com.adventnet.voip.server.cdr.CDRTestSupport.post;
import static com.adventnet.voip.server.cdr.CDRTestSupport.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.adventnet.voip.server.admin.LocalDirImportCleanUpTask;
import com.adventnet.voip.server.lucene.DocumentIndexer;
import com.adventnet.voip.server.lucene.DocumentIndexing;
import com.adventnet.voip.server.lucene.IndexSearch;
import com.adventnet.voip.server.util.VoIPCommonUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * CDR files become calls: uploaded through the CDR screen (one file per format), pushed into a
 * directory of the server, or fetched from an FTP server on this machine. Every party is 2001 or
 * 2002, so that the free edition's ten phones suffice.
 */
public class CDRImportTest
{
    /**
     * The tests' remote locations are written against this fixed port, so it must match the
     * listener started in start.
     */
    private static final int FTP_PORT = 27121;
    private static FtpServer ftpServer;
    private static File ftpHome;

    /**
     * Snapshots taken before any test, so stop can tell which phones and imports these tests
     * added.
     */
    private static List<Object> phonesBefore, importsBefore;

    @BeforeClass
    public static void start() throws Exception
    {
        CDRTestSupport.startServices();
        phonesBefore = column("URL", "Sieve");
        importsBefore = column("IL_ID", "ImportedLogs");
        // Files are written straight into the FTP user's home directory, so they become visible to
        // the server's remote imports without any upload.
        ftpHome = Files.createTempDirectory("cdrftp").toFile();
        new File(ftpHome, "cdrs").mkdir();
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        listener.setPort(FTP_PORT);
        factory.addListener("default", listener.createListener());
        BaseUser user = new BaseUser();
        user.setName("cdr");
        user.setPassword("secret");
        user.setHomeDirectory(ftpHome.getPath());
        // The user gets write permission only; the tests fetch files that they put on disk
        // themselves.
        user.setAuthorities(Collections.<Authority>singletonList(new WritePermission()));
        factory.getUserManager().save(user);
        ftpServer = factory.createServer();
        ftpServer.start();
    }

    @AfterClass
    public static void stop() throws Exception
    {
        // the imports of these tests are deleted on the CDR screen, so that none runs on
        List<Object> imports = column("IL_ID", "ImportedLogs");
        imports.removeAll(importsBefore);
        // Each import added by the tests is deleted by posting the same request that the screen
        // sends.
        for (Object id : imports) {
            post(form("REQUEST_TYPE", "DELETE_CDR_LOG", "LOG_ID", id.toString()), null, null);
        }
        CDRTestSupport.freePhonesAddedSince(phonesBefore);
        if (ftpServer != null) {
            ftpServer.stop();
        }
    }

    /** status, times, then per party URL, name and address (caller first). */
    private static List<String> describe(List<List<Object>> rows)
    {
        // Only the first seven columns are kept, which drops generated values such as the call
        // part ID and lets the rows be compared with call.
        List<String> out = new ArrayList<String>();
        for (List<Object> r : rows) {
            out.add(r.subList(0, 7).toString());
        }
        return out;
    }

    /**
     * Builds the two rows that describe expects for one call, one per party, with the caller
     * first; a null start or end is printed as "null".
     */
    private static List<String> call(Object status, long init, Object start, Object end, String caller, String callee)
    {
        return Arrays.asList("[" + status + ", " + init + ", " + start + ", " + end + ", " + caller + "]",
                "[" + status + ", " + init + ", " + start + ", " + end + ", " + callee + "]");
    }

    private static List<String> awaitCall(String day, String column, Object value) throws Exception
    {
        // Waits up to 20 s for both party rows of the call to appear in that day's table.
        await("call " + value + " of " + day, 20000, () -> callRows(day, column, value).size() >= 2);
        return describe(callRows(day, column, value));
    }

    private static void awaitImported(String fileName) throws Exception
    {
        // Waits up to 20 s for the file's ImportedLogs entry to reach status 1007.
        await(fileName + " imported", 20000,
                () -> !rows("select 1 from ImportedLogs where FILE_NAME = ? and STATUS = 1007", fileName).isEmpty());
    }

    @Test
    public void uploadedFilesOfEachFormatBecomeCalls() throws Exception
    {
        long cisco = RUN * 10 + 1;
        post(form("importType", "file", "logImportType", "LOCAL_IMPORT"), "cisco" + RUN + ".csv",
                cisco + ",04/01/2008 10:20:00,04/01/2008 10:20:05,125,2001,2002,Alice,Bob,10.1.1.10,10.1.1.20\n");

        // Asterisk local times; one line fits no format: it is counted and skipped
        SimpleDateFormat local = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Offsetting by (RUN % 3000) s moves each run's calls to a different second, never past 50
        // minutes, so the second call ten minutes later still falls on the same day.
        long answered = local.parse("2008-04-02 10:00:00").getTime() + (RUN % 3000) * 1000;
        String asterisk = "\"\",\"2001\",\"2002\",\"default\",\"\"\"Alice\"\" <2001>\",\"SIP/2001-1\",\"SIP/2002-2\",\"Dial\",\"SIP/2002,30\",\""
                + local.format(answered) + "\",\"" + local.format(answered + 4000) + "\",\"" + local.format(answered + 124000)
                + "\",124,120,\"ANSWERED\",\"DOCUMENTATION\",\"1.1\",\"\"\n"
                + "no CDR format fits this line\n"
                + "\"\",\"2002\",\"2001\",\"default\",\"\",\"SIP/2002-3\",\"SIP/2001-4\",\"Dial\",\"SIP/2001,30\",\""
                + local.format(answered + 600000) + "\",\"\",\"" + local.format(answered + 630000)
                + "\",30,0,\"NO ANSWER\",\"DOCUMENTATION\",\"1.2\",\"\"\n";
        post(form("importType", "file", "logImportType", "LOCAL_IMPORT"), "Master" + RUN + ".csv", asterisk);

        // Vocal: only CALL_BILL records count; a caller equal to the callee is dropped
        String vocal = "CALL_BILL,v" + RUN + "@h,1207216800,250,1207216920,0,3,500,2001,2002,sip:2001@10.0.0.5,sip:2002@10.0.0.6,Alice,Bob,10.0.0.5,10.0.0.6,5060,5062\n"
                + "CALL_ATTEMPT,a" + RUN + "@h,1207216800,250,1207216920,0,3,500,2001,2002,sip:2001@10.0.0.5,sip:2002@10.0.0.6,Alice,Bob,10.0.0.5,10.0.0.6,5060,5062\n"
                + "CALL_BILL,e" + RUN + "@h,1207217000,0,1207217100,0,1,0,2001,2001,sip:2001@10.0.0.5,sip:2001@10.0.0.5,Alice,Alice,10.0.0.5,10.0.0.5,5060,5060\n";
        // a callee URL without a scheme whose host is followed by a port
        vocal += "CALL_BILL,p" + RUN + "@h,1207216800,250,1207216920,0,3,500,2001,2002,sip:2001@10.0.0.5,2002@sipgw:5060,Alice,Bob,10.0.0.5,10.0.0.6,5060,5062\n";
        post(form("importType", "file", "logImportType", "LOCAL_IMPORT"), "vocal" + RUN + ".log", vocal);

        // The Cisco call is found by its identifier; the Asterisk calls carry no usable
        // identifier, so they are found by their init time.
        assertEquals(call(1000, 1207045200000L, 1207045205000L, 1207045330000L, "2001, Alice, 167837962", "2002, Bob, 167837972"),
                awaitCall("080401", "CALLIDENTIFIER", String.valueOf(cisco)));

        assertEquals(call(1000, answered, answered + 4000, answered + 124000, "2001, Alice, 0", "2002, 2002, 0"),
                awaitCall("080402", "CALLINITTIME", answered));
        // The unanswered call has status 480 and no start or end, and a party without a name is
        // shown with its number in the name column.
        assertEquals(call(480, answered + 600000, null, null, "2002, 2002, 0", "2001, 2001, 0"),
                awaitCall("080402", "CALLINITTIME", answered + 600000));
        awaitImported("Master" + RUN + ".csv");
        // The count of 3 includes the line that matches no format, alongside the two calls.
        assertEquals(Arrays.asList(Arrays.asList((Object) 3L)),
                rows("select RECORDS from ImportedLogs where FILE_NAME = ?", "Master" + RUN + ".csv"));

        assertEquals(call(1000, 1207216796750L, 1207216800250L, 1207216920000L,
                "sip:2001@10.0.0.5, Alice, 167772165", "sip:2002@10.0.0.6, Bob, 167772166"),
                awaitCall("080403", "CALLIDENTIFIER", "v" + RUN + "@h"));
        awaitImported("vocal" + RUN + ".log");
        // Neither the CALL_ATTEMPT record nor the call to itself may produce a row.
        assertEquals(0, rows("select 1 from CallDetails_080403 where CALLIDENTIFIER in (?, ?)", "a" + RUN + "@h", "e" + RUN + "@h").size());
        assertEquals(call(1000, 1207216796750L, 1207216800250L, 1207216920000L,
                "sip:2001@10.0.0.5, Alice, 167772165", "2002@sipgw:5060, Bob, 167772166"),
                awaitCall("080403", "CALLIDENTIFIER", "p" + RUN + "@h"));
    }

    private static String pushDirectory(File dir) throws Exception
    {
        // Pushes with the clean-up duration set to "0".
        return pushDirectory(dir, "0");
    }

    private static String pushDirectory(File dir, String cleanUpDays) throws Exception
    {
        // The location has the form user@server followed by the directory path, and the directory
        // is listed at an interval of 1.
        return post(form("importType", "local_dir_import", "ftpPushLocation", "cdr@vqm" + dir.getPath() + "/",
                "VQMServerName", "vqm", "CMName", "cm1", "ftpPushUserName", "cdr", "ftpPushPassword", "x",
                "ftpPushTimeInterval", "1", "fileCleanUpDur", cleanUpDays), null, null);
    }

    /** 2001's completed outgoing and unanswered incoming calls of the day 080404 (its endpoint statistics). */
    private static List<List<Object>> stats2001() throws Exception
    {
        return rows("select SUCCESSOUTCALLS, UNANSWEREDINCALLS from TZS_PHONEID_080404 where PHONEID = '2001'");
    }

    @Test
    public void pushedCdrAndCmrPairBecomeCallWithQoS() throws Exception
    {
        File dir = Files.createTempDirectory("cdrpush").toFile();
        List<List<Object>> before = stats2001();
        // The day's counters may already hold calls from other tests or runs, so the check later
        // expects exactly one more of each.
        long out = before.isEmpty() ? 0 : ((Number) before.get(0).get(0)).longValue();
        long unanswered = before.isEmpty() ? 0 : ((Number) before.get(0).get(1)).longValue();
        // cause 16 (normal call clearing), and a call that 2001 does not take: cause 17 (user busy)
        Files.write(new File(dir, "cdr_" + RUN).toPath(), (RUN + ",16777217,16777218,1207303200,1207303203,1207303323,120,"
                + "2001,2002,2001,2002,Alice,Bob,50462986,67240202,4,4,0,16\n"
                + (RUN * 10 + 9) + ",16777219,16777220,1207303400,0,1207303420,0,"
                + "2002,2001,2002,2001,Bob,Alice,67240202,50462986,4,4,0,17\n").getBytes(StandardCharsets.US_ASCII));
        // The CMR line names the call by RUN, the same identifier as the first CDR line, which is
        // what joins the quality data to that call.
        Files.write(new File(dir, "cmr_" + RUN).toPath(), (RUN + "," + RUN + "-1,16777217,12,40,0.5,1207303323,6000,960000,5990,958400\n")
                .getBytes(StandardCharsets.US_ASCII));
        pushDirectory(dir);

        assertEquals(call(16, 1207303200000L, 1207303203000L, 1207303323000L, "2001, Alice, 167838211", "2002, Bob, 167838212"),
                awaitCall("080404", "CALLIDENTIFIER", String.valueOf(RUN)));
        List<List<Object>> parties = callRows("080404", "CALLIDENTIFIER", String.valueOf(RUN));
        // Column 8 holds each party's ID, which the QoS and bandwidth tables use to refer to the
        // parties.
        Object caller = parties.get(0).get(8);
        Object callee = parties.get(1).get(8);
        await("QoS of the CMR", 20000, () -> !rows("select 1 from CallQoS_080404 where SENDERID = ?", caller).isEmpty());
        List<List<Object>> qos = rows("select RECEIVERID, STATISTICSTIME, FRACTIONLOSS, JITTER, DELAY, MOS > 1 from CallQoS_080404 where SENDERID = ?", caller);
        // One QoS row is expected, from caller to callee, stamped with the CMR's time of
        // 1207303323 s and carrying its loss, jitter and delay; its MOS must be above 1.
        assertEquals("[[" + callee + ", 1207303323000, 0.5, 12, 40, 1]]", qos.toString());
        assertEquals("[[" + caller + ", 6000, 960000], [" + callee + ", 5990, 958400]]",
                rows("select CALLPARTID, PCOUNT, OCOUNT from PartBWInfo_080404 where CALLPARTID in (?, ?) order by CALLPARTID", caller, callee).toString());

        // the day's statistics count the calls by the group of their cause: completed, unanswered
        String counted = "[[" + (out + 1) + ", " + (unanswered + 1) + "]]";
        // The first call, with cause 16, adds a completed outgoing call for 2001, and the second,
        // with cause 17 and 2001 as callee, adds an unanswered incoming call.
        await("statistics of " + counted + " from " + before, 20000, () -> counted.equals(stats2001().toString()));

        // the search box finds the call once the stored directory is indexed, as DocumentIndexing does it
        await("the call in the search index", 20000, () -> {
            // Every stored directory in the queue is drained and indexed here, so the search does
            // not depend on the background indexer having run.
            for (Object stored; (stored = DocumentIndexing.fileDirQueue.poll()) != null;) {
                DocumentIndexer.getInstance().createActiveIndex(stored.toString());
            }
            // The search window runs from the call's init time to one hour later.
            Hashtable<?, ?> hits = IndexSearch.search("2001", "Calls", 1207303200000L, 1207306800000L);
            return hits != null && String.valueOf(hits.get("Calls")).contains(String.valueOf(RUN));
        });
    }

    @Test
    public void endpointIndexedAgainKeepsOneEntry() throws Exception
    {
        // a phone ID that the analyzer splits in two, stored with one address and later with another
        StringBuilder phone = new StringBuilder("desk-");
        for (char digit : String.valueOf(RUN).toCharArray()) {
            // Each digit of RUN becomes a letter from a to j, so the ID contains no digits and is
            // unique to the run.
            phone.append((char) ('a' + digit - '0'));
        }
        // The same endpoint is indexed twice from two stored directories, first with address
        // 167772167 and then with 167772168.
        for (long address : new long[] {167772167L, 167772168L}) {
            File stored = Files.createTempDirectory("stored").toFile();
            Files.write(new File(stored, "EndpointsList.csv").toPath(),
                    ("'" + phone + "','sip:" + phone + "@pbx'," + address + ",'Desk',0\n").getBytes(StandardCharsets.US_ASCII));
            DocumentIndexer.getInstance().createEndpointActiveIndex(stored.getPath());
        }
        Hashtable<?, ?> hits = IndexSearch.search(phone.toString(), "Endpoints", 0, 0);
        // A single entry must remain, showing the later address: 167772168 is 167772160 + 8, that
        // is 10.0.0.8.
        assertEquals("[[" + phone + ", sip:" + phone + "@pbx, 10.0.0.8, Desk]]", String.valueOf(hits.get("Endpoints")));
    }

    @Test
    public void pushDirectoryGivenAsAPlainPathIsImported() throws Exception
    {
        File dir = Files.createTempDirectory("cdrpush").toFile();
        Files.write(new File(dir, "q" + RUN + ".csv").toPath(), ((RUN * 10)
                + ",04/11/2008 10:00:00,04/11/2008 10:00:02,30,2001,2002,Alice,Bob,10.1.1.10,10.1.1.20\n").getBytes(StandardCharsets.US_ASCII));
        // Unlike pushDirectory, the location is a bare path without the user@server prefix.
        post(form("importType", "local_dir_import", "ftpPushLocation", dir.getPath() + "/",
                "VQMServerName", "vqm", "CMName", "cm1", "ftpPushUserName", "cdr", "ftpPushPassword", "x",
                "ftpPushTimeInterval", "1", "fileCleanUpDur", "0"), null, null);
        awaitCall("080411", "CALLIDENTIFIER", String.valueOf(RUN * 10));
    }

    @Test
    public void changedFileIsImportedAgainFromAfterItsRecordMarker() throws Exception
    {
        File dir = Files.createTempDirectory("cdrpush").toFile();
        File file = new File(dir, "r" + RUN + ".csv");
        String first = (RUN * 10 + 6) + ",04/05/2008 10:00:00,04/05/2008 10:00:02,30,2001,2002,Alice,Bob,10.1.1.10,10.1.1.20";
        String second = (RUN * 10 + 7) + ",04/05/2008 11:00:00,04/05/2008 11:00:02,30,2002,2001,Bob,Alice,10.1.1.20,10.1.1.10";
        Files.write(file.toPath(), (first + "\n").getBytes(StandardCharsets.US_ASCII));
        pushDirectory(dir);
        awaitCall("080405", "CALLIDENTIFIER", String.valueOf(RUN * 10 + 6));

        // Moving the modification time 5 s ahead ensures the appended file is seen as changed even
        // when the rewrite happens within the same second.
        long modified = file.lastModified();
        Files.write(file.toPath(), (second + "\n").getBytes(StandardCharsets.US_ASCII), StandardOpenOption.APPEND);
        file.setLastModified(modified + 5000);
        // disabling and enabling the import lists the directory again at once
        Object ilId = rows("select IL_ID from ImportedLogs where LOCATION = ?", dir.getPath() + "/").get(0).get(0);
        post(form("REQUEST_TYPE", "DISABLE_CDR_IMPORT", "LOG_ID", ilId.toString()), null, null);
        // After the disable request, the import's status is 1011.
        assertEquals(1011, rows("select STATUS from ImportedLogs where IL_ID = ?", ilId).get(0).get(0));
        post(form("REQUEST_TYPE", "ENABLE_CDR_IMPORT", "LOG_ID", ilId.toString()), null, null);

        awaitCall("080405", "CALLIDENTIFIER", String.valueOf(RUN * 10 + 7));
        // The record marker moves to the last record imported, which is now the second line.
        await("marker of the second run", 20000, () -> second.equals(
                rows("select RECORD_MARKER from Imported_DirLogs where IL_ID = ?", ilId).get(0).get(0)));
        // The first call is still present only once, so the second run imported only what follows
        // the marker rather than the whole file.
        assertEquals(1, rows("select 1 from CallDetails_080405 where CALLIDENTIFIER = ?", String.valueOf(RUN * 10 + 6)).size());
    }

    @Test
    public void cleanUpTaskDeletesTheImportedFilesOfAPushDirectoryWithCleanUpDays() throws Exception
    {
        File dir = Files.createTempDirectory("cdrpush").toFile();
        File file = new File(dir, "k" + RUN + ".csv");
        Files.write(file.toPath(), ((RUN * 10 + 8) + ",04/09/2008 10:00:00,04/09/2008 10:00:02,30,2001,2002,Alice,Bob,10.1.1.10,10.1.1.20\n")
                .getBytes(StandardCharsets.US_ASCII));
        pushDirectory(dir, "2");
        // The extra condition on CLEANUP_DURATION picks the import whose clean-up duration is 2
        // days.
        Object ilId = rows("select IL_ID from ImportedLogs where LOCATION = ? and CLEANUP_DURATION = 2", dir.getPath() + "/").get(0).get(0);
        await("the pushed file imported", 20000,
                () -> !rows("select 1 from Imported_DirLogs where IL_ID = ? and STATUS = 1007", ilId).isEmpty());

        new LocalDirImportCleanUpTask().executeTask(null);
        // The file's import time is now, which is within the 2 days, so the first clean-up leaves
        // it in place.
        assertTrue("a file imported today is kept for its two days", file.exists());

        try (Connection c = VoIPCommonUtil.RELATIONALAPI.getConnection();
             PreparedStatement ps = c.prepareStatement("update Imported_DirLogs set IMPORTED_TIME = ? where IL_ID = ?")) {
            // Moving the import time back three days puts it past the 2-day duration, so the next
            // clean-up deletes the file.
            ps.setLong(1, System.currentTimeMillis() - 3 * 24 * 3600 * 1000L);
            ps.setObject(2, ilId);
            ps.executeUpdate();
        }
        new LocalDirImportCleanUpTask().executeTask(null);
        assertTrue(!file.exists());
        // The directory's per-file record is removed while the import itself stays in
        // ImportedLogs.
        assertEquals(0, rows("select 1 from Imported_DirLogs where IL_ID = ?", ilId).size());
        assertEquals(1, rows("select 1 from ImportedLogs where IL_ID = ?", ilId).size());
    }

    @Test
    public void ftpDirectoryIsImportedAndAFileAddedLaterIsPickedUpAtTheNextInterval() throws Exception
    {
        File cdrs = new File(ftpHome, "cdrs");
        Files.write(new File(cdrs, "a" + RUN + ".csv").toPath(), ((RUN * 10 + 3)
                + ",04/06/2008 10:00:00,04/06/2008 10:00:02,30,2001,2002,Alice,Bob,10.1.1.10,10.1.1.20\n").getBytes(StandardCharsets.US_ASCII));
        // Registers the FTP directory, which is listed again at an interval of 1.
        post(form("importType", "directory", "logImportType", "REMOTE_IMPORT", "remoteHostName", "127.0.0.1:" + FTP_PORT,
                "remoteUserName", "cdr", "remotePassword", "secret", "timeInterval", "1",
                "remoteLocation", "cdr@127.0.0.1:" + FTP_PORT + "/cdrs/"), null, null);
        awaitCall("080406", "CALLIDENTIFIER", String.valueOf(RUN * 10 + 3));

        Files.write(new File(cdrs, "b" + RUN + ".csv").toPath(), ((RUN * 10 + 4)
                + ",04/06/2008 11:00:00,04/06/2008 11:00:02,30,2002,2001,Bob,Alice,10.1.1.20,10.1.1.10\n").getBytes(StandardCharsets.US_ASCII));
        // The file added later appears only at a following listing, so this wait allows 100 s
        // instead of 20 s.
        await("the file added later", 100000, () -> callRows("080406", "CALLIDENTIFIER", String.valueOf(RUN * 10 + 4)).size() == 2);
        // The first file still has one call, so the relisting did not import it again.
        assertEquals(1, rows("select 1 from CallDetails_080406 where CALLIDENTIFIER = ?", String.valueOf(RUN * 10 + 3)).size());
    }

    /** Imports one file from the FTP server on this machine, as the CDR screen's remote file import does. */
    private static void importRemoteFile(String location) throws Exception
    {
        // An interval of "0" asks for a single fetch of one file rather than a repeated listing.
        post(form("importType", "file", "logImportType", "REMOTE_IMPORT", "remoteHostName", "127.0.0.1:" + FTP_PORT,
                "remoteUserName", "cdr", "remotePassword", "secret", "timeInterval", "0",
                "remoteLocation", location), null, null);
    }

    @Test
    public void remoteIndexFileImportsThePairsItNames() throws Exception
    {
        String id = String.valueOf(RUN * 10 + 2);
        // The cdr_ and cmr_ files are named after the ID, and the index file lists only that ID,
        // so the pair is reached only through the index.
        Files.write(new File(ftpHome, "cdrs/cdr_" + id).toPath(), (id + ",16777217,16777218,1207821600,1207821603,1207821723,120,"
                + "2001,2002,2001,2002,Alice,Bob,50462986,67240202,4,4,0,16\n").getBytes(StandardCharsets.US_ASCII));
        Files.write(new File(ftpHome, "cdrs/cmr_" + id).toPath(), (id + "," + id + "-1,16777217,12,40,0.5,1207821723,6000,960000,5990,958400\n")
                .getBytes(StandardCharsets.US_ASCII));
        Files.write(new File(ftpHome, "cdrs/i" + RUN + ".idx").toPath(), (id + "\n").getBytes(StandardCharsets.US_ASCII));
        importRemoteFile("cdr@127.0.0.1:" + FTP_PORT + "/cdrs/i" + RUN + ".idx");

        awaitImported("i" + RUN + ".idx");
        awaitCall("080410", "CALLIDENTIFIER", id);
        Object caller = callRows("080410", "CALLIDENTIFIER", id).get(0).get(8);
        await("QoS of the CMR", 20000, () -> !rows("select 1 from CallQoS_080410 where SENDERID = ?", caller).isEmpty());
    }

    @Test
    public void remoteFileIsFetchedByFtpOnce() throws Exception
    {
        Files.write(new File(ftpHome, "cdrs/one" + RUN + ".csv").toPath(), ((RUN * 10 + 5)
                + ",04/07/2008 10:00:00,04/07/2008 10:00:02,30,2001,2002,Alice,Bob,10.1.1.10,10.1.1.20\n").getBytes(StandardCharsets.US_ASCII));
        importRemoteFile("cdr@127.0.0.1:" + FTP_PORT + "/cdrs/one" + RUN + ".csv");
        assertEquals(call(1000, 1207562400000L, 1207562402000L, 1207562432000L, "2001, Alice, 167837962", "2002, Bob, 167837972"),
                awaitCall("080407", "CALLIDENTIFIER", String.valueOf(RUN * 10 + 5)));
        awaitImported("one" + RUN + ".csv");
        // The size recorded for the fetched file ends with "Bytes".
        assertTrue(rows("select SIZE from ImportedLogs where FILE_NAME = ?", "one" + RUN + ".csv").get(0).get(0).toString().endsWith("Bytes"));

        // a location given relative to the FTP user's login directory
        Files.write(new File(ftpHome, "cdrs/two" + RUN + ".csv").toPath(), ((RUN * 10 + 6)
                + ",04/07/2008 11:00:00,04/07/2008 11:00:02,30,2001,2002,Alice,Bob,10.1.1.10,10.1.1.20\n").getBytes(StandardCharsets.US_ASCII));
        // No user@host prefix here: the path is resolved against the FTP user's login directory.
        importRemoteFile("cdrs/two" + RUN + ".csv");
        awaitCall("080407", "CALLIDENTIFIER", String.valueOf(RUN * 10 + 6));
    }
}
