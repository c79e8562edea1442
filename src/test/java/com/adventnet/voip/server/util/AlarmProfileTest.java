/*
 * Creates alarm profiles through AlarmProfileUtil and stores calls through a VQDataStore. It runs
 * the profiles' schedules by hand and checks the Alarm and AlarmInfo rows and the mails that
 * result. The scheduler bean is registered but never started: a schedule runs only when
 * runTodaysSchedule executes its workflow task directly, or, for incomplete calls, when a test
 * calls IncompleteAlarmTask itself. A daemon thread serves a minimal SMTP dialogue on a loopback
 * port that the default mail server row points to during the class. Each test suffixes its profile
 * names with RUN, filters alarms by its own start time, and has its profiles deleted afterwards.
 */
package com.adventnet.voip.server.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.taskengine.internal.SchedulerBean;
import com.adventnet.voip.server.alarm.IncompleteAlarmTask;
import com.adventnet.workengine.internal.ScheduledWorkFlowTask;
import com.adventnet.workengine.service.WorkEngineService;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Alarm profiles as the alarm screens store them (AlarmProfileUtil), run by the workflow engine on
 * calls stored the way the server stores them, raising Alarm rows and mailing them to an SMTP
 * sink on this machine.
 */
public class AlarmProfileTest
{
    /**
     * Current milliseconds mod 100,000,000, in base 36. This suffix keeps this run's profile names
     * apart from earlier runs.
     */
    private static final String RUN = Long.toString(System.currentTimeMillis() % 100000000L, 36);
    /**
     * Filled by the SMTP thread and read by tests with a timeout. It is unbounded, so the sink
     * never blocks adding.
     */
    private static final BlockingQueue<String> MAILS = new LinkedBlockingQueue<String>();
    private static ServerSocket smtp;
    /**
     * SERVER_NAME and PORT of the default mail server before the class changed them; stop() writes
     * them back.
     */
    private static Object[] mailServerBefore;
    private static VQDataStore store;
    /**
     * JUnit makes one instance per test, so this holds only the current test's profile names,
     * deleted in deleteProfiles.
     */
    private final List<String> profiles = new ArrayList<String>();
    /**
     * Start time of this test, so alarms() skips alarms raised by earlier tests and runs.
     */
    private final long since = System.currentTimeMillis();

    @BeforeClass
    public static void start() throws Exception
    {
        VoIPCommonUtil.serverStarttimeMillis = System.currentTimeMillis();
        WorkEngineService.startService();
        // the scheduler's bean without its timer: the tests run the schedules themselves
        BeanUtil.register("Scheduler", new SchedulerBean());
        store = new VQDataStore("AlarmProfileTest");
        // Port 0 takes any free port, with a backlog of 5, bound to loopback only.
        smtp = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        Thread sink = new Thread(AlarmProfileTest::serveSmtp, "smtp-sink");
        // A daemon thread, so its blocked accept cannot keep the JVM alive.
        sink.setDaemon(true);
        sink.start();
        DataObject mail = VoIPCommonUtil.PERSISTENCE.get("Mail_Server", new Criteria(new Column("Mail_Server", "NAME"), "default-server", 0));
        Row server = mail.getRow("Mail_Server");
        mailServerBefore = new Object[] {server.get("SERVER_NAME"), server.get("PORT")};
        // From here on, mail from alarm rules goes to the sink.
        server.set("SERVER_NAME", "127.0.0.1");
        server.set("PORT", smtp.getLocalPort());
        mail.updateRow(server);
        VoIPCommonUtil.PERSISTENCE.update(mail);
    }

    @AfterClass
    public static void stop() throws Exception
    {
        // the mail settings as they were, and the sink's port free again
        DataObject mail = VoIPCommonUtil.PERSISTENCE.get("Mail_Server", new Criteria(new Column("Mail_Server", "NAME"), "default-server", 0));
        Row server = mail.getRow("Mail_Server");
        server.set("SERVER_NAME", mailServerBefore[0]);
        server.set("PORT", mailServerBefore[1]);
        mail.updateRow(server);
        VoIPCommonUtil.PERSISTENCE.update(mail);
        // Closing makes the pending accept throw, and the loop ends because isClosed is then true.
        smtp.close();
    }

    @After
    public void deleteProfiles()
    {
        for (String p : profiles) {
            try {
                // Throws for a profile the test already deleted; the exception is ignored so the
                // remaining profiles are still deleted.
                AlarmProfileUtil.deleteAlarmProfile(p);
            } catch (Exception ignored) {
                // deleted by the test itself
            }
        }
        // Mails one test did not read must not reach the next.
        MAILS.clear();
    }

    /** A one-connection-at-a-time SMTP server that keeps each mail's text. */
    private static void serveSmtp()
    {
        // Answers 250 to every command except DATA and QUIT, without checking sender or
        // recipients.
        while (!smtp.isClosed()) {
            try (Socket s = smtp.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "ISO-8859-1"));
                Writer out = new OutputStreamWriter(s.getOutputStream(), "ISO-8859-1");
                // Null in command mode; between DATA and the lone "." it collects the message
                // text.
                StringBuilder data = null;
                reply(out, "220 sink");
                for (String line; (line = in.readLine()) != null;) {
                    if (data != null && line.equals(".")) {
                        MAILS.add(data.toString());
                        data = null;
                        reply(out, "250 ok");
                    } else if (data != null) {
                        // Removes the leading dot that SMTP dot-stuffing adds to body lines
                        // beginning with ".".
                        data.append(line.startsWith(".") ? line.substring(1) : line).append("\r\n");
                    } else if (line.toUpperCase().startsWith("DATA")) {
                        data = new StringBuilder();
                        reply(out, "354 go on");
                    } else if (line.toUpperCase().startsWith("QUIT")) {
                        reply(out, "221 bye");
                        break;
                    } else {
                        reply(out, "250 ok");
                    }
                }
            } catch (IOException e) {
                // the next connection
            }
        }
    }

    private static void reply(Writer out, String text) throws IOException
    {
        out.write(text + "\r\n");
        // Flushed at once so the client gets each reply before sending its next line.
        out.flush();
    }

    /**
     * Runs a parameterised query on a fresh connection and returns each row as an Object array,
     * with columns in select order.
     */
    private static List<Object[]> query(String sql, Object... params) throws Exception
    {
        List<Object[]> rows = new ArrayList<Object[]>();
        try (Connection conn = VoIPCommonUtil.RELATIONALAPI.getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    Object[] row = new Object[rs.getMetaData().getColumnCount()];
                    for (int i = 0; i < row.length; i++) {
                        row[i] = rs.getObject(i + 1);
                    }
                    rows.add(row);
                }
            }
        }
        return rows;
    }

    /** Stores calls initiated now with the given status, as the capture stores them; their ids. */
    private static long[] addCalls(int count, int status) throws Exception
    {
        // With no talk time, the calls get no start or end time.
        return addCalls(count, status, 0);
    }

    /** As addCalls, each call answered at once and talking for the given time when it is above 0. */
    private static long[] addCalls(int count, int status, long talkMillis) throws Exception
    {
        long now = System.currentTimeMillis();
        // Creates today's CallDetails table if it does not exist and returns its name.
        String table = DateBasedTablesUtil.createDateBasedTable("CallDetails", now);
        // ids of calls an earlier run stored in today's table stay taken
        long max = ((Number) query("SELECT COALESCE(MAX(CALLID), 0) FROM " + table).get(0)[0]).longValue();
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            VqmRow row = new VqmRow("CallDetails", now);
            VoIPCommonUtil.fillGeneratedValues(row);
            // For example, if 40 is the highest CALLID, three calls get 41, 42 and 43.
            ids[i] = max + 1 + i;
            row.set("CALLID", ids[i]);
            row.set("CALLIDENTIFIER", "alarm-test-" + ids[i] + "@127.0.0.1");
            // Init times step by 1 ms, so the calls keep their order.
            row.set("CALLINITTIME", now + i);
            row.set("CALLSTATUS", status);
            row.set("PROTOCOLINDEX", 10);
            if (talkMillis > 0) {
                row.set("CALLSTARTTIME", now + i);
                // For example, 6,000,000 ms makes each call end 100 minutes after it starts.
                row.set("CALLENDTIME", now + i + talkMillis);
            }
            store.addRow(row);
        }
        // The wait loop allows up to 10 s (200 × 50 ms) for VQPersistence to report completion.
        store.store();
        for (int i = 0; i < 200 && !VQPersistence.getInstance().isCompleted(); i++) {
            Thread.sleep(50);
        }
        // Every new call must be in the table before a schedule runs over it.
        assertEquals(count, query("SELECT CALLID FROM " + table + " WHERE CALLID > ?", max).size());
        return ids;
    }

    /** The profile settings the profile form posts (AlarmProfileAction), checked over the last minute. */
    private HashMap profile(String name, String basedOn, String filter, String startMin, String endMin, boolean noWeekEnds)
    {
        // The name is recorded before the profile exists, so deleteProfiles also removes a profile
        // whose test fails after creating it.
        profiles.add(name);
        HashMap p = new HashMap();
        p.put("alarmProfileName", name);
        p.put("profileBasedOn", basedOn);
        // A null filter leaves out every time field, as for an IncompleteCalls profile.
        if (filter != null) {
            p.put("duration", "1");
            p.put("durationUnit", "minute");
            p.put("timeFilterType", filter);
            // Minutes from midnight: 570 is 09:30 and 1065 is 17:45, as the time filter test reads
            // back.
            p.put("startTime", startMin);
            p.put("endTime", endMin);
            p.put("excludeWeekEnds", String.valueOf(noWeekEnds));
        }
        return p;
    }

    /**
     * Each array holds severity, operator, constant and message, then an optional mail address
     * (null for none) and an optional second value. Rule i is stored under "rule" + i.
     */
    private static HashMap rules(String[]... rules)
    {
        HashMap all = new HashMap();
        for (int i = 0; i < rules.length; i++) {
            HashMap r = new HashMap();
            r.put("isTrapEnabled", Boolean.FALSE);
            r.put("severity", rules[i][0]);
            r.put("operatorValue", rules[i][1]);
            r.put("constantValue", rules[i][2]);
            r.put("message", rules[i][3]);
            if (rules[i].length > 4 && rules[i][4] != null) {
                r.put("mailTo", rules[i][4]);
            }
            if (rules[i].length > 5) {
                r.put("betweenOprSecVal", rules[i][5]);
            }
            r.put("isRepeat", "No");
            all.put("rule" + i, r);
        }
        return all;
    }

    /** Runs the profile's schedule of today as the task scheduler does at its time. */
    private static void runTodaysSchedule(String name, String basedOn) throws Exception
    {
        // Schedule names are profile, base and Java's DAY_OF_WEEK (1 for Sunday to 7 for
        // Saturday), so this picks today's. There must be exactly one.
        String schedule = name + "_" + basedOn + "_" + Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        List<Object[]> ids = query("SELECT SCHEDULE_ID FROM Schedule WHERE SCHEDULE_NAME = ?", schedule);
        assertEquals("schedule " + schedule, 1, ids.size());
        long id = ((Number) ids.get(0)[0]).longValue();
        // Runs that schedule's workflow in the test thread with now as the schedule time, so its
        // alarms exist when this returns.
        new ScheduledWorkFlowTask().executeTask(new com.adventnet.taskengine.TaskContext(id, System.currentTimeMillis(), null));
    }

    /** Severity, message, call count and value of the profile's alarms of this test, oldest first. */
    private List<Object[]> alarms(String name) throws Exception
    {
        // profile ids of deleted profiles come again, their alarms stay
        return query("SELECT a.SEVERITY, a.MESSAGE, i.CALLCOUNT, i.PARAMVAL FROM Alarm a JOIN AlarmInfo i ON i.ALARMID = a.ALARMID"
                + " WHERE a.PROFILEID = ? AND a.CREATEDTIME >= ? ORDER BY a.ALARMID", AlarmProfileUtil.getProfileID(name), since);
    }

    @Test
    public void callVolumeProfileRaisesAnAlarmAtItsScheduledRunAndMailsIt() throws Exception
    {
        String name = "volume" + RUN;
        AlarmProfileUtil.addNewAlarmProfile(profile(name, "CallVolume", "wholeDay", "0", "1440", false),
                rules(new String[] {"3", "12", "2", "Too many calls " + RUN, "ops@example.org"}), null);
        // wholeDay without weekend exclusion gives one scheduled workflow for each of the 7 days.
        assertEquals(7, query("SELECT * FROM Scheduled_WorkFlow WHERE WORKFLOW_TEMPLATE_ID = ?", AlarmProfileUtil.getProfileID(name)).size());
        // Three answered calls against a constant of 2.
        addCalls(3, 200);

        runTodaysSchedule(name, "CallVolume");

        List<Object[]> raised = alarms(name);
        assertEquals(1, raised.size());
        assertEquals(3, ((Number) raised.get(0)[0]).intValue());
        assertEquals("Too many calls " + RUN, raised.get(0)[1]);
        // At least 3, since calls stored today by other tests or runs count too.
        assertTrue(((Number) raised.get(0)[2]).longValue() >= 3);
        String raw = MAILS.poll(10, TimeUnit.SECONDS);
        assertNotNull("no mail reached the SMTP sink", raw);
        // The raw text is parsed as a MIME message in ISO-8859-1, the charset the sink read it
        // with.
        MimeMessage mail = new MimeMessage(Session.getInstance(new Properties()), new ByteArrayInputStream(raw.getBytes("ISO-8859-1")));
        assertEquals("ops@example.org", mail.getAllRecipients()[0].toString());
        assertTrue(mail.getSubject(), mail.getSubject().contains(name));
        assertTrue(String.valueOf(mail.getContent()).contains("Too many calls " + RUN));
    }

    @Test
    public void talkTimeProfileComparesTheMinutesTalked() throws Exception
    {
        String name = "talk" + RUN;
        AlarmProfileUtil.addNewAlarmProfile(profile(name, "TalkTime", "wholeDay", "0", "1440", false),
                rules(new String[] {"3", "12", "150", "Long talks", null}), null);
        // Two calls of 100 minutes each make 200 minutes against a threshold of 150.
        addCalls(2, 1000, 100 * 60000L);

        runTodaysSchedule(name, "TalkTime");

        List<Object[]> raised = alarms(name);
        assertEquals(1, raised.size());
        // PARAMVAL holds the minutes talked: at least 200, since earlier calls today add to it.
        assertTrue(String.valueOf(raised.get(0)[3]), Double.parseDouble(String.valueOf(raised.get(0)[3])) >= 200);
    }

    @Test
    public void updatedProfileTestsItsNewThresholdAndMailsNoMoreWhenMailIsOff() throws Exception
    {
        String name = "update" + RUN;
        AlarmProfileUtil.addNewAlarmProfile(profile(name, "CallVolume", "wholeDay", "0", "1440", false),
                rules(new String[] {"4", "12", "100000", "Far too many", "ops@example.org"}), null);
        addCalls(2, 200);
        runTodaysSchedule(name, "CallVolume");
        // Two calls stay far below 100000, so no alarm is raised.
        assertTrue("a threshold above the count raised an alarm", alarms(name).isEmpty());

        AlarmProfileUtil.updateAlarmProfile(profile(name, "CallVolume", "wholeDay", "0", "1440", false),
                rules(new String[] {"2", "12", "1", "Some calls", null}));
        // After the update, rule 0's stored constant reads back as 1.
        assertEquals(Long.valueOf(1), AlarmProfileUtil.getAlarmProfileInfo(name).get("thresConstVal_0"));
        runTodaysSchedule(name, "CallVolume");

        List<Object[]> raised = alarms(name);
        assertEquals(1, raised.size());
        assertEquals(2, ((Number) raised.get(0)[0]).intValue());
        // The new rule has no mail address, so the sink must get nothing within 2 s.
        assertNull("a rule with mail off sent a mail", MAILS.poll(2, TimeUnit.SECONDS));
    }

    @Test
    public void deletedProfileLeavesNoRowsNorSchedules() throws Exception
    {
        String name = "gone" + RUN;
        AlarmProfileUtil.addNewAlarmProfile(profile(name, "CallVolume", "wholeDay", "0", "1440", false),
                rules(new String[] {"3", "12", "5", "Gone", "ops@example.org"}), null);
        Long id = AlarmProfileUtil.getProfileID(name);

        AlarmProfileUtil.deleteAlarmProfile(name);

        // Checks each table the profile wrote to, by its id or by a name starting with the
        // profile's name.
        assertTrue(query("SELECT * FROM AlarmProfile WHERE ALARMPROFILEID = ?", id).isEmpty());
        assertTrue(query("SELECT * FROM Templates WHERE NAME LIKE ?", name + "%").isEmpty());
        assertTrue(query("SELECT * FROM Expressions WHERE NAME LIKE ?", name + "%").isEmpty());
        assertTrue(query("SELECT * FROM Schedule WHERE SCHEDULE_NAME LIKE ?", name + "%").isEmpty());
        assertTrue(query("SELECT * FROM Scheduled_WorkFlow WHERE WORKFLOW_TEMPLATE_ID = ?", id).isEmpty());
    }

    @Test
    public void runOfIncompleteCallsRaisesAnAlarmAtItsThresholdAndAClearWhenItEnds() throws Exception
    {
        String name = "incomplete" + RUN;
        AlarmProfileUtil.addNewAlarmProfile(profile(name, "IncompleteCalls", null, null, null, false),
                rules(new String[] {"3", "14", "3", "Calls fail"}, new String[] {"4", "14", "50", "Most calls fail"}), null);
        // A single shared periodic schedule named IncompleteCalls, not one per profile.
        assertEquals(1, query("SELECT * FROM Schedule s JOIN Periodic p ON p.SCHEDULE_ID = s.SCHEDULE_ID"
                + " WHERE s.SCHEDULE_NAME = 'IncompleteCalls'").size());
        IncompleteAlarmTask task = new IncompleteAlarmTask();
        // A first run, before any refused call of this test is stored.
        task.executeTask(null);
        addCalls(2, 486);
        task.executeTask(null);
        // Two refused calls stay below the first rule's 3.
        assertTrue("two calls crossed a threshold of three", alarms(name).isEmpty());

        // A third refused call reaches 3. The next run raises one alarm with severity 3, "Calls
        // fail" and a count of 3.
        addCalls(1, 486);
        task.executeTask(null);
        List<Object[]> raised = alarms(name);
        assertEquals(1, raised.size());
        assertEquals(Arrays.asList(3, "Calls fail", 3L), Arrays.asList(((Number) raised.get(0)[0]).intValue(), raised.get(0)[1],
                ((Number) raised.get(0)[2]).longValue()));

        // An answered call follows the failures. A second alarm comes next, with severity 1 and
        // the same count of 3.
        addCalls(1, 200);
        task.executeTask(null);
        raised = alarms(name);
        assertEquals(2, raised.size());
        assertEquals(1, ((Number) raised.get(1)[0]).intValue());
        assertEquals(3L, ((Number) raised.get(1)[2]).longValue());
    }

    @Test
    public void onlyTheRulesWhoseOperatorHoldsRaiseAlarms() throws Exception
    {
        String volume = "ops" + RUN;
        AlarmProfileUtil.addNewAlarmProfile(profile(volume, "CallVolume", "wholeDay", "0", "1440", false),
                rules(new String[] {"4", "12", "100000", "More"}, new String[] {"2", "11", "100000", "Fewer"}), null);
        String rfactor = "between" + RUN;
        AlarmProfileUtil.addNewAlarmProfile(profile(rfactor, "RFactor", "wholeDay", "0", "1440", false),
                rules(new String[] {"4", "9999", "80", "Inside", null, "60"}, new String[] {"3", "9999", "80", "Above", null, "90"}), null);
        // One answered call. Below, one QoS row for it with R-factor 70 and MOS 3.5.
        long call = addCalls(1, 200)[0];
        long now = System.currentTimeMillis();
        String qosTable = DateBasedTablesUtil.createDateBasedTable("CallQoS", now);
        // QOSID continues from today's highest, as CALLID does in addCalls.
        long maxQoS = ((Number) query("SELECT COALESCE(MAX(QOSID), 0) FROM " + qosTable).get(0)[0]).longValue();
        VqmRow qos = new VqmRow("CallQoS", now);
        VoIPCommonUtil.fillGeneratedValues(qos);
        qos.set("QOSID", maxQoS + 1);
        qos.set("CALLID", call);
        qos.set("STATISTICSTIME", now);
        qos.set("RFACTOR", 70f);
        qos.set("MOS", 3.5f);
        store.addRow(qos);
        store.store();
        for (int i = 0; i < 200 && !VQPersistence.getInstance().isCompleted(); i++) {
            Thread.sleep(50);
        }

        runTodaysSchedule(volume, "CallVolume");
        runTodaysSchedule(rfactor, "RFactor");

        List<Object[]> raised = alarms(volume);
        // With one new call against 100000, only the "Fewer" rule holds.
        assertEquals(1, raised.size());
        assertEquals("Fewer", raised.get(0)[1]);
        // The R-factor of 70 lies in the first rule's range, 60 to 80, not in the second's, 80 to
        // 90. The alarm's value is that 70.
        raised = alarms(rfactor);
        assertEquals(1, raised.size());
        assertEquals("Inside", raised.get(0)[1]);
        assertEquals("70", String.valueOf(raised.get(0)[3]));
    }

    @Test
    public void timeFilterSchedulesTheChosenHoursOfTheChosenDays() throws Exception
    {
        String custom = "hours" + RUN;
        AlarmProfileUtil.addNewAlarmProfile(profile(custom, "Jitter", "custom", "570", "1065", true),
                rules(new String[] {"2", "12", "40", "Jitter"}), null);
        List<Object[]> days = query("SELECT c.DAY_OF_WEEK, c.TIME_OF_DAY, w.START_TIME, w.END_TIME FROM Schedule s"
                + " JOIN Calendar c ON c.SCHEDULE_ID = s.SCHEDULE_ID JOIN Calendar_Periodicity p ON p.SCHEDULE_ID = s.SCHEDULE_ID"
                + " JOIN Working_Hours w ON w.WORKING_HOURS_ID = p.WORKING_HOURS_ID WHERE s.SCHEDULE_NAME LIKE ? ORDER BY 1", custom + "%");
        // excludeWeekEnds leaves five schedules, for DAY_OF_WEEK 2 to 6, Monday to Friday.
        assertEquals(5, days.size());
        for (int i = 0; i < 5; i++) {
            assertEquals(Arrays.asList(i + 2, 570, 570, 1065), Arrays.asList(((Number) days.get(i)[0]).intValue(),
                    ((Number) days.get(i)[1]).intValue(), ((Number) days.get(i)[2]).intValue(), ((Number) days.get(i)[3]).intValue()));
        }
        HashMap info = AlarmProfileUtil.getAlarmProfileInfo(custom);
        // 570 and 1065 minutes come back split into hours and minutes: 09:30 and 17:45.
        assertEquals(Arrays.asList("09", "30", "17", "45", "true"), Arrays.asList(info.get("startTimeHr"), info.get("startTimeMin"),
                info.get("endTimeHr"), info.get("endTimeMin"), info.get("excludeWeekEnds")));

        String night = "night" + RUN;
        AlarmProfileUtil.addNewAlarmProfile(profile(night, "Jitter", "nonworkHour", "540", "1080", false),
                rules(new String[] {"2", "12", "40", "Jitter"}), null);
        List<Object[]> sets = query("SELECT w.WORKING_HOURS_NAME, COUNT(*) FROM Schedule s"
                + " JOIN Calendar_Periodicity p ON p.SCHEDULE_ID = s.SCHEDULE_ID JOIN Working_Hours w ON w.WORKING_HOURS_ID = p.WORKING_HOURS_ID"
                + " WHERE s.SCHEDULE_NAME LIKE ? GROUP BY 1 ORDER BY 1", night + "%");
        // nonworkHour builds two working-hour sets, each used by 7 schedules, one per day.
        assertEquals(2, sets.size());
        assertEquals(Arrays.asList("NONWHRS_END", 7L, "NONWHRS_START", 7L), Arrays.asList(sets.get(0)[0],
                ((Number) sets.get(0)[1]).longValue(), sets.get(1)[0], ((Number) sets.get(1)[1]).longValue()));
    }
}
