package com.adventnet.voip.snmp;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.utilities.common.AgentException;
import com.adventnet.utils.agent.InstrumentHandlerInterface;
import com.adventnet.voip.server.util.DateBasedTablesUtil;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Instrument of the call summary group (1.3.6.1.4.1.2162.100.3.12): today's call counts from the
 * call statistics the server keeps in the day's CallStat table (CallStat_yyMMdd, one row per
 * 30-second interval, written by StatMaintainer):
 * <ul>
 * <li>1 successfulCalls = SUM(SUCCESSFULLCALLS) (status groups 1000 and 999)</li>
 * <li>2 unsuccessfulCalls = SUM(UNANSWEREDCALLS) (status group 486)</li>
 * <li>3 errorCalls = SUM(ERRORCALLS) (status group 300)</li>
 * <li>4 goodQualityCalls = SUM(GOODCALLS)</li>
 * <li>5 poorQualityCalls = SUM(POORCALLS)</li>
 * </ul>
 * The counts cover the local day so far, as far as the statistics have been saved to the database;
 * with no table for today they are 0. Values are read at most once per second. All five objects are
 * read-only.
 */
public class CallsummaryInstrument implements InstrumentHandlerInterface
{
    static final int SUCCESSFULCALLS = 1;
    static final int UNSUCCESSFULCALLS = 2;
    static final int ERRORCALLS = 3;
    static final int GOODQUALITYCALLS = 4;
    static final int POORQUALITYCALLS = 5;

    private static final long CACHE_MILLIS = 1000L;

    private Integer failedSubId = Integer.valueOf(-1);
    private Hashtable cached;
    private long cachedAt;

    public CallsummaryInstrument()
    {
    }

    public Integer getFailedSubId()
    {
        return failedSubId;
    }

    /** The five counts, keyed by Integer sub-id 1 to 5. */
    public synchronized Hashtable getAttributes() throws Exception
    {
        long now = System.currentTimeMillis();
        if (cached == null || now - cachedAt >= CACHE_MILLIS || now < cachedAt) {
            cached = readCounts(now);
            cachedAt = now;
        }
        return (Hashtable) cached.clone();
    }

    /** The counts of the sub-ids enumerated (Integer keys); unknown sub-ids are skipped. */
    public Hashtable getAttributes(Enumeration subIds) throws Exception
    {
        Hashtable all = getAttributes();
        Hashtable toReturn = new Hashtable();
        while (subIds.hasMoreElements()) {
            Integer key = (Integer) subIds.nextElement();
            Object value = all.get(key);
            if (value != null) {
                toReturn.put(key, value);
            }
        }
        return toReturn;
    }

    /** Every object of the group is read-only: the first sub-id listed fails with notWritable (17). */
    public void setAttributes(Hashtable values, Vector subIdList) throws AgentException
    {
        if (subIdList.size() > 0) {
            failedSubId = (Integer) subIdList.elementAt(0);
            throw new AgentException("The call summary objects are read-only", (byte) 17);
        }
    }

    private static Hashtable readCounts(long now) throws Exception
    {
        long[] sums = new long[5];
        String table = DateBasedTablesUtil.getDateBasedTable("CallStat", now);
        if (DateBasedTablesUtil.isDateBasedTableAvailable(table)) {
            // The table name comes from the server's own naming, not from a request.
            String sql = "SELECT SUM(SUCCESSFULLCALLS), SUM(UNANSWEREDCALLS), SUM(ERRORCALLS), SUM(GOODCALLS), SUM(POORCALLS) FROM "
                    + table;
            try (Connection conn = RelationalAPI.getInstance().newConnection();
                    Statement stmt = conn.createStatement();
                    ResultSet rs = stmt.executeQuery(sql)) {
                if (rs.next()) {
                    for (int i = 0; i < sums.length; i++) {
                        sums[i] = rs.getLong(i + 1);
                    }
                }
            }
        }
        Hashtable counts = new Hashtable();
        for (int i = 0; i < sums.length; i++) {
            counts.put(Integer.valueOf(i + 1), Integer.valueOf((int) Math.min(sums[i], Integer.MAX_VALUE)));
        }
        return counts;
    }
}
