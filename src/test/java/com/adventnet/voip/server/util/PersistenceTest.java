/*
 * Checks the data path from the server's stores to the database. Rows queued in a VQDataStore are
 * written by store(). The tests treat a write as finished only once VQPersistence reports
 * isCompleted, and then read the tables back with plain SQL over a connection from the relational
 * API. The other tests drive the persistence API directly (generated keys, cached reads after
 * updates, criteria comparators), round-trip a server property, and check the MOS grades and
 * R-factor values that VoIPCommonUtil computes from the seed rows. The helpers keep no state, so
 * each test stands on its own apart from what it leaves in the database.
 */
package com.adventnet.voip.server.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.junit.Test;

/**
 * The data path on the MariaDB that the test command starts: the bulk store, the upserts, the
 * persistence API as the code uses it, and the values VoIPCommonUtil derives from the seed rows.
 */
public class PersistenceTest
{
    /**
     * Returns a time in epoch milliseconds that lies daysBack whole days before now. The literal
     * is a long, so the product is computed in long arithmetic; for example, day(3) is now minus
     * 259200000.
     */
    private static long day(int daysBack)
    {
        return System.currentTimeMillis() - daysBack * 86400000L;
    }

    /**
     * Runs sql on a fresh connection and copies every result row into an Object array sized to the
     * column count. Connection, statement and result set are all closed by the try block, even
     * when the query fails.
     */
    private static List<Object[]> query(String sql) throws Exception
    {
        List<Object[]> rows = new ArrayList<Object[]>();
        try (Connection conn = VoIPCommonUtil.RELATIONALAPI.getConnection(); Statement st = conn.createStatement();
             ResultSet rs = st.executeQuery(sql)) {
            int n = rs.getMetaData().getColumnCount();
            while (rs.next()) {
                Object[] row = new Object[n];
                for (int i = 0; i < n; i++) {
                    // JDBC columns are numbered from 1, so array slot i holds column i + 1.
                    row[i] = rs.getObject(i + 1);
                }
                rows.add(row);
            }
        }
        return rows;
    }

    private static void awaitPersisted() throws InterruptedException
    {
        // Polls at most 200 times at 50 ms intervals, which is about ten seconds, and stops as
        // soon as the store reports completion.
        for (int i = 0; i < 200 && !VQPersistence.getInstance().isCompleted(); i++) {
            Thread.sleep(50);
        }
        // Asserting after the loop turns a timeout into a test failure, instead of letting the
        // test go on to read a table that is only half written.
        assertTrue("the store was not loaded", VQPersistence.getInstance().isCompleted());
    }

    @Test
    public void dataStoreLoadsRowsIntoTheDayTableThenUpdatesAndDeletesThem() throws Exception
    {
        // Three days back, so the row lands in a day table whose name is the base name plus the
        // suffix that getAppendTableName gives for that time.
        long time = day(3);
        String dayTable = DateBasedTablesUtil.createDateBasedTable("CallDetails", time);
        assertEquals("CallDetails" + DateBasedTablesUtil.getAppendTableName(time), dayTable);

        VQDataStore store = new VQDataStore("PersistenceTestStore");
        VqmRow row = new VqmRow("CallDetails", time);
        // The same row object is reused for the update and the delete, so the CALLID read from it
        // after the first store keeps pointing at the one stored record.
        VoIPCommonUtil.fillGeneratedValues(row);
        row.set("CALLIDENTIFIER", "call-one@127.0.0.1");
        row.set("CALLINITTIME", time);
        row.set("CALLSTATUS", 200);
        store.addRow(row);
        store.store();
        awaitPersisted();
        Object id = row.get("CALLID");
        List<Object[]> found = query("SELECT CALLIDENTIFIER, CALLSTATUS FROM " + dayTable + " WHERE CALLID = " + id);
        assertEquals(1, found.size());
        assertEquals("call-one@127.0.0.1", found.get(0)[0]);
        assertEquals(200, ((Number) found.get(0)[1]).intValue());

        // Status moves from 200 to 486. updateRow only queues the change, and the next store()
        // call writes it.
        row.set("CALLSTATUS", 486);
        store.updateRow(row);
        store.store();
        awaitPersisted();
        assertEquals(486, ((Number) query("SELECT CALLSTATUS FROM " + dayTable + " WHERE CALLID = " + id).get(0)[0]).intValue());

        store.deleteRow(row);
        store.store();
        awaitPersisted();
        // After the delete is stored, looking up the same CALLID must find no rows.
        assertTrue(query("SELECT * FROM " + dayTable + " WHERE CALLID = " + id).isEmpty());
    }

    @Test
    public void loadWhoseDayTablesCannotBeMadeStillCompletes() throws Exception
    {
        // a day table name longer than the database allows
        VQDataStore store = new VQDataStore("PersistenceTestFailing");
        // The suffix is an underscore followed by 70 nines.
        store.add("SELECT 1", "CallDetails", "CallDetails", "_" + "9".repeat(70));
        store.store();
        // The only check is the one inside awaitPersisted: a day table that cannot be created must
        // still let the store reach the completed state.
        awaitPersisted();
    }

    @Test
    public void upsertsAggregateTwoBatchesForTheSameKey() throws Exception
    {
        long time = day(2);
        String statTable = DateBasedTablesUtil.createDateBasedTable("CallStat", time);
        VQDataStore store = new VQDataStore("PersistenceTestUpsert");
        InsertOrUpdateDO upserts = new InsertOrUpdateDO(store, 1000);
        // The assertions below expect INITCALLS to sum to 2 + 3 = 5, TOTALDURATION to 30 + 45 =
        // 75, and POORCALLS to 1 + 0 = 1.
        upserts.addTableDetails("CallStat", null, new String[] {"POORCALLS"}, new String[] {"INITCALLS", "TOTALDURATION"}, null, null);
        // Rounds the time down to a whole minute; for example, 125000 ms becomes 120000.
        long slot = (time / 60000) * 60000;
        // Clears any row left in this minute slot, so a rerun starts its sums from zero.
        try (Connection conn = VoIPCommonUtil.RELATIONALAPI.getConnection();
             java.sql.PreparedStatement ps = conn.prepareStatement("DELETE FROM " + statTable + " WHERE CALLSTATTIME = ?")) {
            ps.setLong(1, slot);
            ps.executeUpdate();
        }
        // Each batch is {INITCALLS, TOTALDURATION, POORCALLS}.
        int[][] batches = {{2, 30, 1}, {3, 45, 0}};
        for (int[] b : batches) {
            VqmRow stat = new VqmRow(statTable, "CallStat");
            stat.set("CALLSTATTIME", slot);
            stat.set("INITCALLS", b[0]);
            stat.set("TOTALDURATION", b[1]);
            stat.set("POORCALLS", b[2]);
            upserts.addOrUpdateRow(stat);
            // Each batch is synced, stored and awaited before the next one. This way the second
            // batch meets a row already in the table and has to update it rather than insert a
            // second row.
            upserts.syncDO();
            store.store();
            awaitPersisted();
        }
        // Only the first row is read, so the check relies on the upsert having kept a single row
        // for the slot.
        Object[] sums = query("SELECT INITCALLS, TOTALDURATION, POORCALLS FROM " + statTable + " WHERE CALLSTATTIME = " + slot).get(0);
        assertEquals(5, ((Number) sums[0]).intValue());
        assertEquals(75, ((Number) sums[1]).longValue());
        assertEquals(1, ((Number) sums[2]).intValue());
    }

    @Test
    public void generatedKeyIsSharedWithTheRowThatRefersToIt() throws Exception
    {
        DataObject dobj = new WritableDataObject();
        Row query = new Row("SelectQuery");
        Row table = new Row("SelectTable");
        // The child row takes whatever QUERYID the new query row holds before the add. The test
        // then expects add to give both rows the same generated Long.
        table.set("QUERYID", query.get("QUERYID"));
        table.set("TABLEALIAS", "Participant");
        table.set("TABLENAME", "Participant");
        table.set("TABLEINDEX", 1);
        dobj.addRow(query);
        dobj.addRow(table);
        VoIPCommonUtil.PERSISTENCE.add(dobj);
        Long id = (Long) query.get("QUERYID");
        assertNotNull(id);
        assertEquals(id, table.get("QUERYID"));

        Criteria byQuery = new Criteria(new Column("SelectTable", "QUERYID"), id, QueryConstants.EQUAL);
        // The read goes through the cached persistence, so the later re-read shows whether an
        // update made through PERSISTENCE is visible there.
        DataObject read = VoIPCommonUtil.CACHEDPERSISTENCE.get("SelectTable", byQuery);
        Row stored = read.getRow("SelectTable");
        assertEquals("Participant", stored.get("TABLENAME"));
        stored.set("TABLENAME", "CallPartSummary");
        read.updateRow(stored);
        VoIPCommonUtil.PERSISTENCE.update(read);
        assertEquals("CallPartSummary", VoIPCommonUtil.CACHEDPERSISTENCE.get("SelectTable", byQuery).getFirstValue("SelectTable", "TABLENAME"));

        // The delete targets the SelectQuery key, yet the SelectTable row that refers to it is
        // expected to be gone as well.
        VoIPCommonUtil.PERSISTENCE.delete(new Criteria(new Column("SelectQuery", "QUERYID"), id, QueryConstants.EQUAL));
        assertFalse(VoIPCommonUtil.CACHEDPERSISTENCE.get("SelectTable", byQuery).containsTable("SelectTable"));
    }

    @Test
    public void criteriaComparatorsSelectTheRightRows() throws Exception
    {
        String[] keys = {"CLEANUP_DUR", "CLEANUP_DUR_UNITS", "REGIS_CLEANUP_DUR", "SIGNALING_UNMON_TIME"};
        Column key = new Column("ServerProps", "SERVERPROPKEY");
        Column value = new Column("ServerProps", "SERVERPROPVALUE");
        // The counts rest on the seed keys. CLEANUP_DUR and CLEANUP_DUR_UNITS match the * pattern
        // and the prefix, only the latter ends in _DUR_UNITS, and REGIS_CLEANUP_DUR also contains
        // CLEANUP, which makes three.
        assertEquals(2, count(new Criteria(key, "CLEANUP_DUR*", QueryConstants.LIKE)));
        assertEquals(2, count(new Criteria(key, "CLEANUP_DUR", QueryConstants.STARTS_WITH)));
        assertEquals(1, count(new Criteria(key, "_DUR_UNITS", QueryConstants.ENDS_WITH)));
        assertEquals(3, count(new Criteria(key, "CLEANUP", QueryConstants.CONTAINS)));
        assertEquals(4, count(new Criteria(key, keys, QueryConstants.IN)));
        assertEquals(1, count(new Criteria(key, "CLEANUP_DUR", QueryConstants.EQUAL)));
        // A null criteria fetches every ServerProps row. Since NOT_EQUAL null matches all of them
        // and EQUAL null matches none, no seed row has a null value.
        int all = count(null);
        assertEquals(all, count(new Criteria(value, null, QueryConstants.NOT_EQUAL)));
        assertEquals(0, count(new Criteria(value, null, QueryConstants.EQUAL)));
        assertEquals(all - 1, count(new Criteria(key, "CLEANUP_DUR", QueryConstants.NOT_EQUAL)));
        DataObject props = VoIPCommonUtil.CACHEDPERSISTENCE.get("ServerProps", (Row) null);
        Row first = props.getRow("ServerProps");
        long id = ((Number) first.get("SERVERPROPSID")).longValue();
        // BETWEEN with the same id as both bounds matches exactly one row, so both bounds are
        // inclusive.
        assertEquals(1, count(new Criteria(new Column("ServerProps", "SERVERPROPSID"), new Long[] {id, id}, QueryConstants.BETWEEN)));
        // the same comparators over rows held in memory
        assertEquals(2, size(props.getRows("ServerProps", new Criteria(key, "CLEANUP_DUR", QueryConstants.STARTS_WITH))));
        // assertSame requires the in-memory lookup to return the very Row object held by the
        // DataObject, not a copy.
        assertSame(first, props.getRow("ServerProps", new Criteria(key, first.get("SERVERPROPKEY"), QueryConstants.EQUAL)));
        assertNull(props.getRow("ServerProps", new Criteria(key, "NO_SUCH_KEY", QueryConstants.EQUAL)));
    }

    /**
     * Counts the ServerProps rows that match c, read through the cached persistence; a null c
     * counts all of them.
     */
    private static int count(Criteria c) throws Exception
    {
        return size(VoIPCommonUtil.CACHEDPERSISTENCE.get("ServerProps", c).getRows("ServerProps"));
    }

    /**
     * Counts by advancing the iterator to its end, which leaves the iterator used up.
     */
    private static int size(Iterator it)
    {
        int n = 0;
        for (; it.hasNext(); it.next()) {
            n++;
        }
        return n;
    }

    @Test
    public void serverPropsRoundTrip() throws Exception
    {
        String before = VoIPCommonUtil.getServerPropsValue("CLEANUP_DUR");
        assertNotNull(before);
        try {
            VoIPCommonUtil.setServerPropsValue("CLEANUP_DUR", "17");
            assertEquals("17", VoIPCommonUtil.getServerPropsValue("CLEANUP_DUR"));
        } finally {
            // Restores the seed value even when an assertion fails, so later reads of CLEANUP_DUR
            // still see the original.
            VoIPCommonUtil.setServerPropsValue("CLEANUP_DUR", before);
        }
        assertNull(VoIPCommonUtil.getServerPropsValue("NO_SUCH_KEY"));
    }

    @Test
    public void mosAndGradeFollowTheQoSMetricsSeedRows() throws Exception
    {
        // The assertion pins down the order: the value from getTolerableMOSMin is the higher, good
        // threshold and the value from getTolerableMOSMax is the lower, poor one.
        float good = VoIPCommonUtil.getTolerableMOSMin();
        float poor = VoIPCommonUtil.getTolerableMOSMax();
        assertTrue("MOS thresholds come from the seed rows", good > poor && poor > 1);
        assertEquals(VoIPCommonUtil.MOS_GRADE_GOOD, VoIPCommonUtil.getCallQualityGrade(good + 0.1f));
        // Both thresholds grade as tolerable, so the tolerable band includes its two ends. Just
        // above good is graded good and just below poor is graded poor.
        assertEquals(VoIPCommonUtil.MOS_GRADE_TOLERABLE, VoIPCommonUtil.getCallQualityGrade(good));
        assertEquals(VoIPCommonUtil.MOS_GRADE_TOLERABLE, VoIPCommonUtil.getCallQualityGrade(poor));
        assertEquals(VoIPCommonUtil.MOS_GRADE_POOR, VoIPCommonUtil.getCallQualityGrade(poor - 0.1f));
        // 0.5 lies below 1.0, the MOS that calculateMos returns for an R of -1, and it grades as
        // nil.
        assertEquals(VoIPCommonUtil.MOS_GRADE_NIL, VoIPCommonUtil.getCallQualityGrade(0.5f));

        java.util.Properties pcmu = new java.util.Properties();
        // RTP payload type 0 is the static type for G.711 PCMU.
        pcmu.put("PAYLOADTYPE", 0);
        pcmu.put("SPECIFICATION", "RTP");
        VqmRow g711 = CommonCache.constructCodecRow(pcmu);
        double clean = VoIPCommonUtil.calculateRFactor(g711, 0f, 0, 0f);
        // The lossy case changes only the fourth argument, to 5, and the late case changes only
        // the third, to 300.
        double lossy = VoIPCommonUtil.calculateRFactor(g711, 0f, 0, 5f);
        double late = VoIPCommonUtil.calculateRFactor(g711, 0f, 300, 0f);
        assertTrue(clean > 90 && clean <= 94);
        assertTrue(lossy < clean - 20);
        assertTrue("a 300 ms delay lowers R by more than 20", late < clean - 20);
        assertTrue(VoIPCommonUtil.calculateMos(clean) > 4.3);
        // An R of -1 must map to a MOS of exactly 1.0, with zero tolerance.
        assertEquals(1.0, VoIPCommonUtil.calculateMos(-1), 0.0);
    }
}
