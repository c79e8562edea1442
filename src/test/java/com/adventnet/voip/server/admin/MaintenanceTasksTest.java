/*
 * Tests the scheduled maintenance against the database, each test building its own data and then
 * running one task directly. Day tables are made through DateBasedTablesUtil at times computed by
 * daysBack, so every case sits on a known side of a retention limit. Tests that change the
 * retention settings rely on restoreSettings to put them back after each test. The tests for the
 * daily cause-code summary and for data correction poll the database, because their results appear
 * only some time after the call returns.
 */
package com.adventnet.voip.server.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.adventnet.persistence.DataAccess;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.voip.server.util.CannedReportsTask;
import com.adventnet.voip.server.util.DailySchedulerTask;
import com.adventnet.voip.server.util.DBCorrectionHandler;
import com.adventnet.voip.server.util.DateBasedTablesUtil;
import com.adventnet.voip.server.util.StatMaintainer;
import com.adventnet.voip.server.util.VoIPCommonUtil;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.After;
import org.junit.Test;

/**
 * The scheduled maintenance on MariaDB: the database and registration clean-ups, the canned
 * reports and the daily cause-code summary (the screen that schedules the clean-ups: CleanUpScreenTest).
 */
public class MaintenanceTasksTest
{
    /**
     * Runs after every test, so a test that shortens the retention or switches it to weeks cannot
     * leave that setting for the next test.
     */
    @After
    public void restoreSettings() throws Exception
    {
        VoIPCommonUtil.setServerPropsValue("CLEANUP_DUR", "30");
        VoIPCommonUtil.setServerPropsValue("CLEANUP_DUR_UNITS", "days");
        VoIPCommonUtil.setServerPropsValue("REGIS_CLEANUP_DUR", "7");
    }

    /**
     * Returns local time on the day the given number of days back, at hour:minute with zero
     * seconds and milliseconds; daysBack(25, 0, 5), for instance, is five minutes past midnight 25
     * days ago.
     */
    private static long daysBack(int days, int hour, int minute)
    {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, -days);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    /**
     * Runs one statement with positional parameters and returns each result row as its columns
     * joined by single spaces, so a row of 1 and 12 reads "1 12" and a SQL NULL reads "null". A
     * statement without a result set, such as an INSERT, gives an empty list.
     */
    private static List<String> query(String sql, Object... args) throws Exception
    {
        List<String> rows = new ArrayList<String>();
        try (Connection conn = VoIPCommonUtil.RELATIONALAPI.getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
            for (int i = 0; i < args.length; i++) {
                ps.setObject(i + 1, args[i]);
            }
            if (!ps.execute()) {
                return rows;
            }
            try (ResultSet rs = ps.getResultSet()) {
                while (rs.next()) {
                    StringBuilder sb = new StringBuilder(String.valueOf(rs.getObject(1)));
                    for (int i = 2; i <= rs.getMetaData().getColumnCount(); i++) {
                        sb.append(' ').append(rs.getObject(i));
                    }
                    rows.add(sb.toString());
                }
            }
        }
        return rows;
    }

    /**
     * Looks the table up in information_schema for the current database, comparing against the
     * lower-cased name.
     */
    private static boolean exists(String table) throws Exception
    {
        return !query("SELECT 1 FROM information_schema.tables WHERE table_schema = DATABASE() AND table_name = LOWER(?)", table).isEmpty();
    }

    /** A fresh day table of the given type made through DateBasedTablesUtil. */
    private static String dayTable(String type, long time) throws Exception
    {
        // Any table of the same name left by an earlier run is dropped first, so that each test
        // starts from an empty day table and its row counts hold.
        String name = DateBasedTablesUtil.getDateBasedTable(type, time);
        if (exists(name)) {
            DataAccess.dropTable(name);
        }
        return DateBasedTablesUtil.createDateBasedTable(type, time);
    }

    private static String callTable(long time) throws Exception
    {
        // Adds one call row and a summary row for the same day, so a test can check that clean-up
        // removes or keeps both together.
        String table = dayTable("CallDetails", time);
        query("INSERT INTO " + table + " (CALLIDENTIFIER, CALLINITTIME) VALUES (?, ?)", "call@127.0.0.1", time);
        query("REPLACE INTO CallStatDaySummary (CALLSTATTIME, INITCALLS) VALUES (?, 1)", StatMaintainer.getStatisticsTimeForDayTable(time));
        return table;
    }

    private static String regTable(long time) throws Exception
    {
        String table = dayTable("Registrations", time);
        query("INSERT INTO " + table + " (REGIDENTIFIER, REGTIME) VALUES (?, ?)", "reg", time);
        return table;
    }

    /**
     * True if CallStatDaySummary still has the row for the statistics time of the day that holds
     * the given time.
     */
    private static boolean summaryRow(long time) throws Exception
    {
        return !query("SELECT 1 FROM CallStatDaySummary WHERE CALLSTATTIME = ?", StatMaintainer.getStatisticsTimeForDayTable(time)).isEmpty();
    }

    @Test
    public void cleanUpDropsAndDeletesDataOlderThanTheRetentionAndKeepsNewer() throws Exception
    {
        // With a 30-day retention, the tables of 40 days back lie past the limit and those of 20
        // days back inside it.
        long old = daysBack(40, 12, 0), kept = daysBack(20, 12, 0);
        String oldCalls = callTable(old), keptCalls = callTable(kept), oldRegs = regTable(old);
        File calls = new File(System.getProperty("server.home"), "vqindex" + File.separator + "Calls");
        // The index directory of a day is named after the day table's suffix without its first
        // character.
        File oldIndex = new File(calls, DateBasedTablesUtil.getAppendTableName(old).substring(1));
        File keptIndex = new File(calls, DateBasedTablesUtil.getAppendTableName(kept).substring(1));
        assertTrue(oldIndex.mkdirs() && keptIndex.mkdirs());
        VoIPCommonUtil.setServerPropsValue("CLEANUP_DUR", "30");

        new DBCleanUpTask().executeTask(null);
        assertFalse(exists(oldCalls));
        assertFalse(summaryRow(old));
        assertFalse(oldIndex.exists());
        assertTrue(exists(keptCalls));
        // The kept table still holds its single row, so clean-up dropped the old table without
        // deleting the newer rows.
        assertEquals(1, query("SELECT 1 FROM " + keptCalls).size());
        assertTrue(summaryRow(kept));
        assertTrue(keptIndex.exists());
        // the registration tables are left to their own clean-up
        assertTrue(exists(oldRegs));
        // The kept index directory is removed so it is not carried into later runs.
        VoIPCommonUtil.deleteDir(keptIndex.getPath());
    }

    @Test
    public void cleanUpCountsTheRetentionInWeeks() throws Exception
    {
        // Two weeks is 14 days, so the 20-day-old table falls outside the retention and the
        // 10-day-old table stays inside it.
        String old = callTable(daysBack(20, 12, 0)), kept = callTable(daysBack(10, 12, 0));
        VoIPCommonUtil.setServerPropsValue("CLEANUP_DUR", "2");
        VoIPCommonUtil.setServerPropsValue("CLEANUP_DUR_UNITS", "weeks");
        // The call index directory must exist before the task runs.
        new File(System.getProperty("server.home"), "vqindex" + File.separator + "Calls").mkdirs();

        new DBCleanUpTask().executeTask(null);
        assertFalse(exists(old));
        assertTrue(exists(kept));
    }

    @Test
    public void cleanUpKeepsThePacketFilesAfterTheOldestKeptPacket() throws Exception
    {
        // the oldest kept packet is file 450, in directory 2, which holds no file yet
        String packets = dayTable("CallFlowPacket", daysBack(25, 12, 0));
        // The packet table is 25 days old, inside the 30-day retention, so its row at file index
        // 450 is the oldest packet that is kept.
        query("INSERT INTO " + packets + " (CALLFLOWINDEX, FILEINDEX, PACKETPOSITION, PACKETLENGTH) VALUES (1, 450, 0, 10)");
        File dir = new File(System.getProperty("server.home"), "packets");
        File older = new File(dir, "1" + File.separator + "200"), later = new File(dir, "3" + File.separator + "600");
        for (File f : new File[] {older, later}) {
            f.getParentFile().mkdirs();
            f.createNewFile();
        }
        VoIPCommonUtil.setServerPropsValue("CLEANUP_DUR", "30");

        new DBCleanUpTask().executeTask(null);
        // File 200 lies before the oldest kept packet and goes; file 600 lies after it and stays.
        assertFalse(older.exists());
        assertTrue(later.exists());
        VoIPCommonUtil.deleteDir(later.getParent());
        DataAccess.dropTable(packets);
    }

    @Test
    public void registrationCleanUpDropsOnlyRegistrationTablesOlderThanItsRetention() throws Exception
    {
        // With a 2-day retention, registrations from 4 days back are dropped and those from 1 day
        // back are kept; the call table from 4 days back must survive because it falls under the
        // other clean-up.
        String old = regTable(daysBack(4, 12, 0)), kept = regTable(daysBack(1, 12, 0));
        String calls = callTable(daysBack(4, 12, 0));
        VoIPCommonUtil.setServerPropsValue("REGIS_CLEANUP_DUR", "2");

        new RegistrationsCleanUpTask().executeTask(null);
        assertFalse(exists(old));
        assertTrue(exists(kept));
        assertEquals(1, query("SELECT 1 FROM " + kept).size());
        assertTrue(exists(calls));
    }

    @Test
    public void registrationCleanUpWithNoRegistrationTableLeavesTheRest() throws Exception
    {
        // In the Java literal, "\\_" reaches SQL as \_, a literal underscore, so this matches only
        // names with an underscore after "Registration", which covers the registration day tables.
        for (String t : query("SELECT TABLE_NAME FROM TableDetails WHERE TABLE_NAME LIKE 'Registration%\\_%'")) {
            DataAccess.dropTable(t);
        }
        String calls = callTable(daysBack(4, 12, 0));
        VoIPCommonUtil.setServerPropsValue("REGIS_CLEANUP_DUR", "1");

        new RegistrationsCleanUpTask().executeTask(null);
        assertTrue(exists(calls));
        // Neither the call table nor its day summary row may be touched when there is no
        // registration table to clean up.
        assertTrue(summaryRow(daysBack(4, 12, 0)));
    }

    /**
     * Builds 30 phones p1 to p30, where phone i has i incoming calls and a total delay of i * 10,
     * so the rankings by calls and by delay are both known in advance.
     */
    private static String tzsPhones(long time) throws Exception
    {
        String tzs = dayTable("TZS_PHONEID", time);
        for (int i = 1; i <= 30; i++) {
            // more calls and more delay with i
            query("INSERT INTO " + tzs + " (PHONEID, SUCCESSINCALLS, QOSINSTATCOUNT, TOTALINDELAY) VALUES (?, ?, 1, ?)", "p" + i, i, i * 10);
        }
        return tzs;
    }

    private static List<String> flagged(String table, String flag) throws Exception
    {
        // Sorting on the number after the leading "p" makes p10 follow p9 instead of p1, so the
        // lists compare in the same order that phones builds them.
        return query("SELECT PHONEID FROM " + table + " WHERE " + flag + " = 1 ORDER BY CAST(SUBSTRING(PHONEID, 2) AS UNSIGNED)");
    }

    /**
     * Both ends are included, so phones(6, 30) lists 25 phones.
     */
    private static List<String> phones(int from, int to)
    {
        List<String> l = new ArrayList<String>();
        for (int i = from; i <= to; i++) {
            l.add("p" + i);
        }
        return l;
    }

    @Test
    public void hourlyCannedReportKeepsTheTop25OfEachCriterionInItsOrder() throws Exception
    {
        long run = daysBack(25, 10, 0);
        tzsPhones(run);
        String hr = dayTable("HRSTAT_PHONEID", run);

        new CannedReportsTask().executeTask(new TaskContext(1L, run, null)); // CannedReportsURLHourlyTask
        // Of the 30 phones, the 25 with the most calls are p6 to p30, the 25 with the least delay
        // are p1 to p25, and the 25 with the most delay are p6 to p30; every one of the 30 rows is
        // still written at the run time.
        assertEquals(phones(6, 30), flagged(hr, "ISINCALLS"));
        assertEquals(phones(1, 25), flagged(hr, "ISGOODDELAY"));
        assertEquals(phones(6, 30), flagged(hr, "ISPOORDELAY"));
        assertEquals(30, query("SELECT 1 FROM " + hr + " WHERE STATTIME = ?", run).size());
    }

    @Test
    public void cannedReportsJustAfterMidnightRankThePreviousDay() throws Exception
    {
        long day = daysBack(26, 12, 0);
        tzsPhones(day);
        String hr = dayTable("HRSTAT_PHONEID", day), dr = dayTable("DRSTAT_PHONEID", day);
        long afterMidnight = daysBack(25, 0, 5);

        // the daily run keeps up to 1000 per criterion, the hourly one stamps the day's last second
        new CannedReportsTask().executeTask(new TaskContext(3L, afterMidnight, null)); // CannedReportsURLDailyTask
        new CannedReportsTask().executeTask(new TaskContext(1L, afterMidnight, null));
        // The daily run's limit is above 30, so it flags all 30 phones, while the hourly run still
        // keeps only the top 25.
        assertEquals(phones(1, 30), flagged(dr, "ISINCALLS"));
        assertEquals(phones(6, 30), flagged(hr, "ISINCALLS"));
        // The run is at 00:05, so subtracting 5 minutes gives midnight and subtracting 1 more
        // second gives 23:59:59 of the previous day, the stamp expected on every one of the 30
        // rows.
        assertEquals(30, query("SELECT 1 FROM " + hr + " WHERE STATTIME = ?", afterMidnight - 5 * 60000L - 1000L).size());
    }

    @Test
    public void dailyTaskSumsTheCauseCodesOfFinishedDays() throws Exception
    {
        long day = daysBack(2, 0, 0), today = daysBack(0, 0, 0);
        // Emptying the summary first means any row found afterwards was written by this run.
        query("DELETE FROM CallCausecodeStatDaySummary");
        for (long d : new long[] {day, today}) {
            String t = dayTable("CallCausecodeStat", d);
            // Each day gets cause code 1 twice, with counts 5 and 7, and cause code 2 once, with
            // count 3, so the finished day should sum to "1 12" and "2 3".
            query("INSERT INTO " + t + " VALUES (?, 1, 5), (?, 1, 7), (?, 2, 3)", d, d + 3600000L, d);
            query("REPLACE INTO CallStatDaySummary (CALLSTATTIME, INITCALLS) VALUES (?, 15)", d);
        }

        new DailySchedulerTask().executeTask(new TaskContext(5L, System.currentTimeMillis(), null)); // CallCausecodeDailyTask
        List<String> rows = new ArrayList<String>();
        // The summary is written in the background, so the query is polled for up to 200 times 50
        // ms, that is 10 s.
        for (int i = 0; i < 200 && rows.isEmpty(); i++) {
            Thread.sleep(50);
            rows = query("SELECT PROTOCOLCODEINDEX, CALLCOUNT FROM CallCausecodeStatDaySummary WHERE STATISTICSTIME = ? ORDER BY 1", day);
        }
        assertEquals(List.of("1 12", "2 3"), rows);
        // Today has not finished yet, so it must have no summary row even though it has data.
        assertTrue(query("SELECT 1 FROM CallCausecodeStatDaySummary WHERE STATISTICSTIME = ?", today).isEmpty());
    }

    @Test
    public void dataCorrectionRebuildsACallStatRowFromItsCalls() throws Exception
    {
        // two completed calls in one 30 s slot, whose CallStat row counts fewer calls than it sorts
        long slot = daysBack(3, 10, 0);
        String calls = dayTable("CallDetails", slot);
        query("INSERT INTO " + calls + " (CALLIDENTIFIER, CALLINITTIME, CALLSTARTTIME, CALLENDTIME, CALLSTATUS) VALUES (?, ?, ?, ?, 1000), (?, ?, ?, ?, 1000)",
                "a@127.0.0.1", slot + 1000, slot + 2000, slot + 62000, "b@127.0.0.1", slot + 3000, slot + 4000, slot + 34000);
        String stat = dayTable("CallStat", slot);
        query("INSERT INTO " + stat + " (CALLSTATTIME, INITCALLS, SUCCESSFULLCALLS) VALUES (?, 0, 2)", slot);

        // The range from slot to slot + 29999 ms covers exactly one 30 s slot.
        new DBCorrectionHandler(slot, slot + 29999, "CORRUPTION_HANDLING").processNegativeData();
        List<String> rows = new ArrayList<String>();
        // The correction also completes in the background, so the row is polled for up to 10 s.
        for (int i = 0; i < 200 && rows.isEmpty(); i++) {
            Thread.sleep(50);
            rows = query("SELECT INITCALLS, SUCCESSFULLCALLS, TOTALDURATION FROM " + stat + " WHERE CALLSTATTIME = ?", slot);
        }
        // Both calls count as initiated and successful, and their durations add up to 60 s (62000
        // − 2000 ms) plus 30 s (34000 − 4000 ms), which gives 90.
        assertEquals(List.of("2 2 90"), rows);
    }
}
